package tube.free.downloader.util;

import android.net.Uri;

public class UrlUtils {
    public static String toHttpUrl(String url) {
        url = url.trim();
        String cleanedUrl = url.replaceAll(" ", "");
        if (cleanedUrl.startsWith("http://") || cleanedUrl.startsWith("https://")) {
            return cleanedUrl;
        }
        return "http://" + cleanedUrl;
    }

    /**
     * Shrinks runs of spaces, URL-encodes every other character that needs it and turns the
     * spaces into "+".
     */
    public static String toSearchUrl(String url) {
        url = url.trim();
        url = url.replaceAll("   ", " ");
        url = url.replaceAll("  ", " ");
        url = Uri.encode(url, " ");
        url = url.replaceAll(" ", "+");
        return "https://google.com/search?q=" + url;
    }

}
