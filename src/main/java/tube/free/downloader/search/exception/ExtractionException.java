package tube.free.downloader.search.exception;

/**
 * A page was fetched but did not have the shape the extractor reads (missing elements, bad
 * values) or the server answered with an error status.
 */
public class ExtractionException extends Exception {
    private static final long serialVersionUID = 1L;

    public ExtractionException(String message) {
        super(message);
    }
}
