/*
 * Holds a fixed pair of a string key and a string value, readable through getters only.
 */
package tube.free.downloader.model;

public class KeyValue {
    private String key;
    private String value;

    public KeyValue(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
