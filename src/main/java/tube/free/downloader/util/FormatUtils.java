package tube.free.downloader.util;

import java.util.ArrayList;

import tube.free.downloader.model.KeyValue;

/**
 * Helpers for the list of downloadable formats, whose entries hold the media URL as key and the
 * quality label as value.
 */
public class FormatUtils {

    /**
     * True when an entry with the same key (media URL) is already in the list. The labels are not
     * compared, so one file found twice under different labels counts once.
     */
    public static boolean containsFormat(ArrayList<KeyValue> formats, KeyValue format) {
        for (KeyValue entry : formats) {
            if (entry.getKey().equals(format.getKey())) {
                return true;
            }
        }
        return false;
    }
}
