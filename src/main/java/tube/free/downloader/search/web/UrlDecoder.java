package tube.free.downloader.search.web;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * URL-decodes text as UTF-8: "%20" and "+" become spaces.
 */
public final class UrlDecoder {
    private UrlDecoder() {
    }

    /**
     * Throws IllegalArgumentException for a malformed escape such as "%G1".
     */
    public static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported.
            throw new IllegalStateException(e);
        }
    }
}
