package tube.free.downloader.search.extractor;

/**
 * Container formats of the streams, each with the file suffix used for downloads.
 */
public enum MediaFormat {
    WEBM("webm"),
    MPEG_4("mp4"),
    M4A("m4a"),
    WEBMA("webm"),
    MP3("mp3"),
    OPUS("opus");

    private final String suffix;

    MediaFormat(String suffix) {
        this.suffix = suffix;
    }

    public String getSuffix() {
        return suffix;
    }

    /**
     * The format with this constant name ("MPEG_4"), or null for an unknown name.
     */
    public static MediaFormat getByName(String name) {
        for (MediaFormat format : values()) {
            if (format.name().equals(name)) {
                return format;
            }
        }
        return null;
    }
}
