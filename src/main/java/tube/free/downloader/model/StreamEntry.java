package tube.free.downloader.model;

public class StreamEntry {
    private String name;
    private String url;
    private boolean audio;

    /**
     * A null or empty name falls back to the URL. Any nonzero audio value means audio.
     */
    public StreamEntry(String name, String url, int audio) {
        if (name == null || name.equals("")){
            this.name = url;
        }
        else{
            this.name = name;
        }
        this.url = url;
        if (audio == 0) this.audio = false;
        else this.audio = true;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public boolean isAudio() {
        return audio;
    }
}
