/*
 * Pairs a stream list with the position of the chosen stream, and picks a companion audio stream
 * for a chosen video format. The constructor records the index once, and getSelected and
 * getSelectedSize both read from that position in the wrapped list. pickAudioStream is a static
 * helper that needs no instance.
 */
package tube.free.downloader.permission;

import java.util.List;

import tube.free.downloader.search.extractor.MediaFormat;
import tube.free.downloader.search.extractor.stream.AudioStream;
import tube.free.downloader.search.extractor.stream.FormatDescriptor;
import tube.free.downloader.search.extractor.stream.Stream;

public class SelectedStream<T extends Stream> {
    private final StreamAdapter.StreamList<T> streams;
    private final int selectedIndex;

    public SelectedStream(StreamAdapter.StreamList<T> streams, T selectedStream) {
        this.streams = streams;
        // indexOf compares with equals, and a stream absent from the list makes the constructor
        // throw rather than keep an index of -1.
        this.selectedIndex = streams.getStreams().indexOf(selectedStream);

        if (selectedIndex < 0) {
            throw new RuntimeException("selected stream not found");
        }
    }

    public T getSelected() {
        return streams.getStreams().get(selectedIndex);
    }

    public long getSelectedSize() {
        return streams.getSizeInBytes(selectedIndex);
    }

    /**
     * Pick an audio stream that's most suitable (in the same format if possible) for the video
     * stream that the user selected.
     */
    public static AudioStream pickAudioStream(List<AudioStream> aStreams, FormatDescriptor selectedVideoStream) {
        // MPEG_4 prefers M4A, then MP3, and WEBM prefers WEBMA, then OPUS. For example, an MPEG_4
        // video with a list holding only MP3 audio gets the last MP3 entry.
        switch (selectedVideoStream.getFormat()) {
            case WEBM:
            case MPEG_4:
                final MediaFormat matchFormat;

                if (selectedVideoStream.getFormat() == MediaFormat.MPEG_4) {
                    matchFormat = MediaFormat.M4A;
                } else {
                    matchFormat = MediaFormat.WEBMA;
                }

                // Fallback: an MP3 stream for MPEG-4, an Opus stream otherwise
                final MediaFormat fallbackMatchFormat;

                if (selectedVideoStream.getFormat() == MediaFormat.MPEG_4) {
                    fallbackMatchFormat = MediaFormat.MP3;
                } else {
                    fallbackMatchFormat = MediaFormat.OPUS;
                }

                for (AudioStream s : aStreams) {
                    if (s.getFormat() == matchFormat) {
                        return s;
                    }
                }

                // Unlike the forward scan for the preferred format, the fallback scans from the
                // end, so when several entries match the fallback format the last one in the list
                // wins.
                for (int i = aStreams.size() - 1; i >= 0; i--) {
                    AudioStream s = aStreams.get(i);
                    if (s.getFormat() == fallbackMatchFormat) {
                        return s;
                    }
                }
                return null;
            default:
                // Other formats get no audio stream
                return null;
        }
    }
}
