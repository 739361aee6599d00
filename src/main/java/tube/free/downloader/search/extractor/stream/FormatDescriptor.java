package tube.free.downloader.search.extractor.stream;

import tube.free.downloader.search.extractor.MediaFormat;

/**
 * A video stream with its resolution label ("720p"). A video-only stream carries no sound and is
 * paired with an AudioStream for download.
 */
public class FormatDescriptor extends Stream {
    private final String resolution;
    private final boolean videoOnly;

    public FormatDescriptor(String url, MediaFormat format, String resolution, boolean videoOnly) {
        super(url, format);
        this.resolution = resolution;
        this.videoOnly = videoOnly;
    }

    public String getResolution() {
        return resolution;
    }

    public boolean isVideoOnly() {
        return videoOnly;
    }
}
