/*
 * Loads an HTML page on a background thread, reads each row of its formats table into a link and
 * label pair, and hands the list to a FormatsListener on the main thread. Run it with
 * execute(url); only the first argument is read. Any parse failure or an empty table ends in
 * onError("no data").
 */
package tube.free.downloader;

import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import tube.free.downloader.model.KeyValue;

public class FormatsTask extends AsyncTask {
    private FormatsListener listener;

    @Override
    public Object doInBackground(Object[] objects) {
        return parseFormats((String[]) objects);
    }

    @Override
    public void onPostExecute(Object o) {
        notifyListener((ArrayList<KeyValue>) o);
    }

    public void setListener(FormatsListener listener) {
        this.listener = listener;
    }

    /**
     * Each KeyValue holds the row's download href as key and its first cell text as value.
     */
    public ArrayList<KeyValue> parseFormats(String... uri) {
        ArrayList<KeyValue> choices = new ArrayList<>();
        try {
            String linkVideo;
            String sizeVideo;
            String idsize;
            Document doc = Jsoup.connect(uri[0]).get();
            // A missing table or tbody makes first() return null, and the NullPointerException is
            // caught below, giving null.
            Elements elements = doc.select("table.formats-table").first().select("tbody").first().getElementsByTag("tr");
            for (int i = 0; i < elements.size(); i++) {
                Element file = elements.get(i).getElementsByTag("tr").first();
                linkVideo = file.select("td").last().getElementsByTag("a").first().attr("href");
                Log.d("linkVideo", linkVideo);
                String name = file.select("td").first().text();
                // Drops the label's last character to form the size cell id: the label "720p"
                // gives "td#format-id-size-720"; the size found is only logged.
                idsize = "td#format-id-size-" + name.substring(0, name.length() - 1);
                Log.d("idsize", idsize);
                sizeVideo = doc.select(idsize).text();
                Log.d("sizeVideo", sizeVideo);
                Log.d("item", name + " - " + sizeVideo + " - " + linkVideo);
                choices.add(new KeyValue(linkVideo, name));
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return choices;

    }

    /**
     * Runs on the main thread via onPostExecute; a null or empty list means failure, and nothing
     * happens when no listener is set.
     */
    public void notifyListener(ArrayList<KeyValue> data) {
        super.onPostExecute(data);
        if (listener != null) {
            if (data == null || data.size() == 0) {
                listener.onError("no data");
            } else {
                listener.onFormatsReady(data);

            }
        }
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
    }

}
