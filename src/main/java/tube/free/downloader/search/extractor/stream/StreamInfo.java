package tube.free.downloader.search.extractor.stream;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import tube.free.downloader.search.exception.ExtractionException;
import tube.free.downloader.search.extractor.MediaFormat;
import tube.free.downloader.search.web.PageFetcher;

/**
 * The name, age limit and streams of one video, read from its watch page. Each stream row of the
 * page's #stream-data table gives data-format (a MediaFormat name), data-kind ("video" for video
 * with sound, "video-only" or "audio"), data-label ("720p" or "128k") and data-url.
 */
public class StreamInfo implements Serializable {
    private String name;
    private final int ageLimit;
    private final List<FormatDescriptor> videoStreams = new ArrayList<>();
    private final List<FormatDescriptor> videoOnlyStreams = new ArrayList<>();
    private final List<AudioStream> audioStreams = new ArrayList<>();

    private StreamInfo(String name, int ageLimit) {
        this.name = name;
        this.ageLimit = ageLimit;
    }

    /**
     * Downloads and reads the watch page. Rows with an unknown format or kind are skipped.
     */
    public static StreamInfo getInfo(String watchUrl) throws IOException, ExtractionException {
        String html = new PageFetcher().download(watchUrl);
        Document doc = Jsoup.parse(html, watchUrl);

        Element title = doc.getElementById("eow-title");
        if (doc.getElementById("watch7-content") == null || title == null) {
            throw new ExtractionException("not a watch page: " + watchUrl);
        }
        StreamInfo info = new StreamInfo(title.attr("title"), readAgeLimit(doc));

        Element table = doc.getElementById("stream-data");
        Elements rows = table == null ? new Elements() : table.getElementsByClass("stream");
        for (Element row : rows) {
            MediaFormat format = MediaFormat.getByName(row.attr("data-format"));
            String label = row.attr("data-label");
            String url = row.attr("data-url");
            if (format == null || url.isEmpty()) {
                continue;
            }
            switch (row.attr("data-kind")) {
                case "video":
                    info.videoStreams.add(new FormatDescriptor(url, format, label, false));
                    break;
                case "video-only":
                    info.videoOnlyStreams.add(new FormatDescriptor(url, format, label, true));
                    break;
                case "audio":
                    info.audioStreams.add(new AudioStream(url, format, leadingNumber(label)));
                    break;
                default:
                    break;
            }
        }
        return info;
    }

    /** "18+" in og:restrictions:age gives 18; no such tag gives 0. */
    private static int readAgeLimit(Document doc) {
        Elements tags = doc.getElementsByAttributeValue("property", "og:restrictions:age");
        return tags.isEmpty() ? 0 : leadingNumber(tags.first().attr("content"));
    }

    /** The digits at the start of text: "128k" gives 128, "18+" gives 18, no digits give 0. */
    public static int leadingNumber(String text) {
        int end = 0;
        while (end < text.length() && end < 9 && Character.isDigit(text.charAt(end))) {
            end++;
        }
        return end == 0 ? 0 : Integer.parseInt(text.substring(0, end));
    }

    public String getName() {
        return name;
    }

    /** Replaces the name, which the download dialog uses as the file name. */
    public void setTitle(String title) {
        this.name = title;
    }

    public int getAgeLimit() {
        return ageLimit;
    }

    /** Video streams that carry sound. */
    public List<FormatDescriptor> getVideoStreams() {
        return videoStreams;
    }

    public List<FormatDescriptor> getVideoOnlyStreams() {
        return videoOnlyStreams;
    }

    public List<AudioStream> getAudioStreams() {
        return audioStreams;
    }
}
