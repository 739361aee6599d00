package tube.free.downloader.extractor;

/**
 * Receives the outcome of VideoExtractor.extract. Both methods are called on the main thread.
 */
public interface ExtractionCallback {
    void onExtractionResult(ExtractionResult extractionResult);

    void onExtractionError(Throwable throwable);
}
