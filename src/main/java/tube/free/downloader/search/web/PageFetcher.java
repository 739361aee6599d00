package tube.free.downloader.search.web;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import tube.free.downloader.search.exception.ExtractionException;

/**
 * Downloads a page as text with a plain GET.
 */
public class PageFetcher {
    /** The user agent sent with every page request. */
    public static final String USER_AGENT = "Mozilla/5.0 (Linux; Android 10) AppleWebKit/537.36 (KHTML, like Gecko)";
    private static final int TIMEOUT_MS = 15000;

    /**
     * Returns the body read as UTF-8. Network failures throw IOException; a status outside 2xx
     * throws ExtractionException.
     */
    public String download(String url) throws IOException, ExtractionException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new ExtractionException("HTTP " + code + " for " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                return readText(in);
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The whole stream as UTF-8 text.
     */
    public static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
