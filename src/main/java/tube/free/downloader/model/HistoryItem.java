/*
 * Holds one history record's title, channel, thumbnail, description and timestamp, all set by the
 * constructor, with only the title and thumbnail changeable afterwards.
 */
package tube.free.downloader.model;

import java.text.SimpleDateFormat;
import java.util.Date;

public class HistoryItem {
    private String title;
    private String channel;
    private String thumbnail;
    private String description;
    private Date date;

    public HistoryItem(String title, String channel, String thumbnail, String description, Date date) {
        this.title = title;
        this.channel = channel;
        this.thumbnail = thumbnail;
        this.description = description;
        this.date = date;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getChannel() {
        return channel;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Builds a new formatter on every call and renders the stored date in the default time zone as
     * year/month/day followed by 24-hour hours and minutes.
     */
    public String getFormattedDate(){
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        return simpleDateFormat.format(this.date);
    }
}
