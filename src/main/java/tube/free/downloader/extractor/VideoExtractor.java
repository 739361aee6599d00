package tube.free.downloader.extractor;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import tube.free.downloader.search.exception.ExtractionException;
import tube.free.downloader.search.web.PageFetcher;

/**
 * Finds the downloadable files of a vimeo.com video page. The page address
 * https://vimeo.com/ID gives the player config https://player.vimeo.com/video/ID/config, whose
 * progressive entries map quality labels to file URLs.
 */
public class VideoExtractor {
    private static final String CONFIG_URL = "https://player.vimeo.com/video/%s/config";
    private static VideoExtractor instance;

    private VideoExtractor() {
    }

    public static synchronized VideoExtractor getInstance() {
        if (instance == null) {
            instance = new VideoExtractor();
        }
        return instance;
    }

    /**
     * Reads the player config on a background thread. The result or the failure is delivered to
     * the callback on the main thread. headers are not sent.
     */
    public void extract(final String pageUrl, final Map<String, String> headers, final ExtractionCallback callback) {
        Thread thread = new Thread(() -> {
            try {
                ExtractionResult result = new ExtractionResult(readFormats(pageUrl));
                deliver(() -> callback.onExtractionResult(result));
            } catch (Exception e) {
                deliver(() -> callback.onExtractionError(e));
            }
        }, "VideoExtractor");
        thread.setDaemon(true);
        thread.start();
    }

    private static void deliver(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static Map<String, String> readFormats(String pageUrl)
            throws IOException, ExtractionException, JSONException {
        String configUrl = String.format(CONFIG_URL, getVideoId(pageUrl));
        return parseConfig(new PageFetcher().download(configUrl));
    }

    /**
     * The id is the last non-empty path segment of the page address; the query and fragment are
     * ignored.
     */
    static String getVideoId(String pageUrl) throws MalformedURLException {
        String path = new URL(pageUrl).getPath();
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        String id = path.substring(path.lastIndexOf('/') + 1);
        if (id.isEmpty()) {
            throw new MalformedURLException("No video id in " + pageUrl);
        }
        return id;
    }

    /**
     * request.files.progressive holds {quality, url} entries. Entries missing either part are
     * skipped; a config without any usable entry is an error.
     */
    static Map<String, String> parseConfig(String json) throws JSONException {
        JSONArray progressive = new JSONObject(json)
                .getJSONObject("request")
                .getJSONObject("files")
                .getJSONArray("progressive");
        Map<String, String> formats = new LinkedHashMap<>();
        for (int i = 0; i < progressive.length(); i++) {
            JSONObject file = progressive.optJSONObject(i);
            if (file == null) {
                continue;
            }
            String quality = file.optString("quality", "");
            String url = file.optString("url", "");
            if (!quality.isEmpty() && !url.isEmpty()) {
                formats.put(quality, url);
            }
        }
        if (formats.isEmpty()) {
            throw new JSONException("No progressive files in the player config");
        }
        return formats;
    }
}
