package tube.free.downloader.util;

/**
 * One cell of the home suggestion grid: the shown title and the address it opens (empty for
 * entries that open a screen instead of a page).
 */
public class SuggestionItem {
    private final String title;
    private final String url;

    public SuggestionItem(String title, String url) {
        this.title = title;
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }
}
