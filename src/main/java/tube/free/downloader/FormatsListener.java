/*
 * Callback for format lookup: a nonempty list or an error message.
 */
package tube.free.downloader;

import java.util.ArrayList;

import tube.free.downloader.model.KeyValue;

public interface FormatsListener {
    void onFormatsReady(ArrayList<KeyValue> formats);

    void onError(String message);
}
