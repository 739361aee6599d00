package tube.free.downloader.extractor;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Finds the downloadable files of a vimeo.com video page. The page address
 * https://vimeo.com/ID gives the player config https://player.vimeo.com/video/ID/config, whose
 * progressive entries map quality labels to file URLs.
 */
public class VideoExtractor {
    private static final String CONFIG_URL = "https://player.vimeo.com/video/%s/config";
    private static final int TIMEOUT_MS = 15000;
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
     * the callback on the main thread. headers are extra request headers for the config request
     * and may be null.
     */
    public void extract(final String pageUrl, final Map<String, String> headers, final ExtractionCallback callback) {
        Thread thread = new Thread(() -> {
            try {
                ExtractionResult result = new ExtractionResult(readFormats(pageUrl, headers));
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

    private static Map<String, String> readFormats(String pageUrl, Map<String, String> headers)
            throws IOException, JSONException {
        String configUrl = String.format(CONFIG_URL, getVideoId(pageUrl));
        return parseConfig(download(configUrl, headers));
    }

    /**
     * The id is the last non-empty path segment of a vimeo.com address; the query and fragment
     * are ignored.
     */
    static String getVideoId(String pageUrl) throws MalformedURLException {
        if (pageUrl == null) {
            throw new MalformedURLException("No page address");
        }
        URL url = new URL(pageUrl);
        String host = url.getHost().toLowerCase();
        if (!host.equals("vimeo.com") && !host.endsWith(".vimeo.com")) {
            throw new MalformedURLException("Not a vimeo address: " + pageUrl);
        }
        String path = url.getPath();
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        String id = path.substring(path.lastIndexOf('/') + 1);
        if (id.isEmpty()) {
            throw new MalformedURLException("No video id in " + pageUrl);
        }
        return id;
    }

    private static String download(String address, Map<String, String> headers) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try {
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + address);
            }
            StringBuilder body = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                char[] buffer = new char[8192];
                int read;
                while ((read = reader.read(buffer)) != -1) {
                    body.append(buffer, 0, read);
                }
            }
            return body.toString();
        } finally {
            connection.disconnect();
        }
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
