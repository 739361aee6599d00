package tube.free.downloader.search.extractor.stream;

import tube.free.downloader.search.extractor.MediaFormat;

/**
 * An audio-only stream with its bitrate in kbit/s.
 */
public class AudioStream extends Stream {
    private final int bitrate;

    public AudioStream(String url, MediaFormat format, int bitrate) {
        super(url, format);
        this.bitrate = bitrate;
    }

    /** Bitrate in kbit/s, e.g. 128. */
    public int getBitrate() {
        return bitrate;
    }
}
