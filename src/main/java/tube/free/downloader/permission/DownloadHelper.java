package tube.free.downloader.permission;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import tube.free.downloader.search.extractor.stream.AudioStream;
import tube.free.downloader.search.extractor.stream.FormatDescriptor;
import tube.free.downloader.search.extractor.stream.StreamInfo;

/**
 * Orders the streams offered for download and picks the default choices.
 */
public final class DownloadHelper {
    /** The resolution chosen by default when a video has it. */
    private static final int DEFAULT_RESOLUTION = 720;

    private DownloadHelper() {
    }

    /**
     * Both lists in one, by resolution, highest first unless ascendingOrder. Either list may be
     * null. The sort is stable, so at equal resolution streams with sound stay before video-only
     * ones.
     */
    public static List<FormatDescriptor> getSortedVideoStreams(Context context, List<FormatDescriptor> videoStreams,
                                                               List<FormatDescriptor> videoOnlyStreams,
                                                               boolean ascendingOrder) {
        List<FormatDescriptor> sorted = new ArrayList<>();
        if (videoStreams != null) sorted.addAll(videoStreams);
        if (videoOnlyStreams != null) sorted.addAll(videoOnlyStreams);
        Comparator<FormatDescriptor> byResolution =
                (a, b) -> Integer.compare(resolutionOf(a), resolutionOf(b));
        Collections.sort(sorted, ascendingOrder ? byResolution : Collections.reverseOrder(byResolution));
        return sorted;
    }

    /**
     * The first 720p stream; else the highest resolution below 720p; else 0 (also for an empty
     * list).
     */
    public static int getDefaultVideoIndex(Context context, List<FormatDescriptor> videoStreams) {
        int best = 0;
        int bestResolution = -1;
        for (int i = 0; i < videoStreams.size(); i++) {
            int resolution = resolutionOf(videoStreams.get(i));
            if (resolution == DEFAULT_RESOLUTION) {
                return i;
            }
            if (resolution < DEFAULT_RESOLUTION && resolution > bestResolution) {
                best = i;
                bestResolution = resolution;
            }
        }
        return best;
    }

    /** The index of the highest bitrate, the first of equals; 0 for an empty list. */
    public static int getDefaultAudioIndex(Context context, List<AudioStream> audioStreams) {
        int best = 0;
        for (int i = 1; i < audioStreams.size(); i++) {
            if (audioStreams.get(i).getBitrate() > audioStreams.get(best).getBitrate()) {
                best = i;
            }
        }
        return best;
    }

    /** The number in front of the label: "1080p" gives 1080; a label without digits gives 0. */
    private static int resolutionOf(FormatDescriptor stream) {
        return StreamInfo.leadingNumber(stream.getResolution());
    }
}
