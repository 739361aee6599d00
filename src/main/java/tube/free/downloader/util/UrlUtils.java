package tube.free.downloader.util;

public class UrlUtils {
    public static String toHttpUrl(String url) {
        url = url.trim();
        String cleanedUrl = url.replaceAll(" ", "");
        if (cleanedUrl.contains("http")) {
            return cleanedUrl;
        }
        return "http://" + cleanedUrl;
    }

    /**
     * Shrinks runs of spaces and turns the rest into "+". No other character is URL-encoded.
     */
    public static String toSearchUrl(String url) {
        url = url.trim();
        url = url.replaceAll("   ", " ");
        url = url.replaceAll("  ", " ");
        url = url.replaceAll(" ", "+");
        return "https://google.com/search?q=" + url;
    }

}
