package tube.free.downloader.extractor;

import java.util.Map;

/**
 * The files found for one video page: quality label (for example "720p") to file URL, in the
 * order the player config lists them.
 */
public class ExtractionResult {
    private final Map<String, String> formats;

    public ExtractionResult(Map<String, String> formats) {
        this.formats = formats;
    }

    public Map<String, String> getFormats() {
        return formats;
    }
}
