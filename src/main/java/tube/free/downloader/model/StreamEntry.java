package tube.free.downloader.model;

public class StreamEntry {
    private String name;
    private String url;
    private boolean bookmark;

    /**
     * A null or empty name falls back to the URL. Any nonzero bookmark value means a bookmark.
     */
    public StreamEntry(String name, String url, int bookmark) {
        if (name == null || name.equals("")){
            this.name = url;
        }
        else{
            this.name = name;
        }
        this.url = url;
        if (bookmark == 0) this.bookmark = false;
        else this.bookmark = true;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public boolean isBookmark() {
        return bookmark;
    }
}
