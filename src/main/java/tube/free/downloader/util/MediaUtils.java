/*
 * Small static helpers for file names, deletion, modification dates, and turning a video's stored
 * duration into clock text. Both name helpers split at the last dot.
 */
package tube.free.downloader.util;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class MediaUtils {
    public static boolean deleteFile(String filePath) {
        // Returns false when the file is missing or cannot be removed.
        return new File(filePath).delete();
    }

    public static String removeExtension(String name) {
        // "a.b.mp4" gives "a.b". A name with no dot gives index -1, and substring throws.
        return name.substring(0, name.lastIndexOf("."));
    }

    public static String getExtension(String name) {
        // "a.b.mp4" gives "mp4". With no dot, -1 + 1 = 0, so the whole name is returned.
        return name.substring(name.lastIndexOf(".") + 1, name.length());
    }

    public static Date getLastModified(String path) {
        // A missing file reports 0, which gives the epoch date.
        return new Date(new File(path).lastModified());
    }

    /**
     * Builds "hh:mm:ss", or "mm:ss" when under an hour, from a millisecond duration. 3725000 ms
     * gives 1 h, 2 min, 5 s, so "01:02:05"; 65000 ms gives "01:05". Without a readable duration
     * the text is empty.
     */
    public static String getDurationText(Context context, Uri video) {
        String durationText = "";
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        try {
            try {
                mediaMetadataRetriever.setDataSource(context, video);
                durationText = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            } finally {
                // The retriever is released whether or not reading succeeded, before any error is
                // caught.
                mediaMetadataRetriever.release();
            }
        } catch (RuntimeException | IOException e) {
            // duration stays empty when the metadata cannot be read
        }
        if (TextUtils.isEmpty(durationText)) {
            return "";
        }
        long duration = Long.parseLong(durationText);
        long seconds = (duration / 1000) % 60;
        long minutes = (duration / 60000) % 60;
        long hours = duration / 3600000;
        // Hours appear only when non-zero and are padded to two digits: 3 gives "03:" and 12 gives
        // "12:".
        durationText = hours == 0 ? "" : hours < 10 ? "0" + hours + ":" : String.valueOf(hours) + ":";
        if (minutes == 0) {
            durationText += "00:";
        } else if (minutes < 10) {
            durationText += "0" + minutes + ":";
        } else {
            durationText += minutes + ":";
        }
        // Seconds are always two digits: 5 becomes "05" and 0 becomes "00".
        if (seconds == 0) {
            durationText += "00";
        } else if (seconds < 10) {
            durationText += "0" + seconds;
        } else {
            durationText += seconds;
        }
        return durationText;
    }
}
