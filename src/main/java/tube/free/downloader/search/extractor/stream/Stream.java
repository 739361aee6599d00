package tube.free.downloader.search.extractor.stream;

import java.io.Serializable;

import tube.free.downloader.search.extractor.MediaFormat;

/**
 * One downloadable file of a video: its address and container format. Streams compare by
 * identity, which is what the download dialog's index lookups rely on.
 */
public abstract class Stream implements Serializable {
    private final String url;
    private final MediaFormat format;

    protected Stream(String url, MediaFormat format) {
        this.url = url;
        this.format = format;
    }

    public String getUrl() {
        return url;
    }

    public MediaFormat getFormat() {
        return format;
    }
}
