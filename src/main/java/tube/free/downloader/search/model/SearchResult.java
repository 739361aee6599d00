package tube.free.downloader.search.model;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import java.io.IOException;
import java.io.Serializable;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tube.free.downloader.search.exception.ExtractionException;
import tube.free.downloader.search.web.PageFetcher;
import tube.free.downloader.search.web.UrlDecoder;

/**
 * One video of the search results, and the reader of a result page (fetchResults). It travels to
 * DetailActivity as an intent extra, so every field is serializable.
 */
public class SearchResult implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final String SEARCH_URL = "https://www.youtube.com/results?search_query=";
    private static final Pattern VIDEO_ID = Pattern.compile("[?&]v=([^&#]+)");

    private String url;
    private String streamUrl;
    private String title;
    private String thumbnailUrl;
    private String description;
    private String duration;
    private boolean ageRestricted;
    private long viewCount;

    public SearchResult() {
    }

    /**
     * @param url the watch page address, https://www.youtube.com/watch?v=ID
     * @param streamUrl the decoded watch address
     * @param duration a display string such as "04:30" or "01:15:08"
     */
    public SearchResult(String url, String streamUrl, String title, String thumbnailUrl,
                        String description, String duration, boolean ageRestricted, long viewCount) {
        this.url = url;
        this.streamUrl = streamUrl;
        this.title = title;
        this.thumbnailUrl = thumbnailUrl;
        this.description = description;
        this.duration = duration;
        this.ageRestricted = ageRestricted;
        this.viewCount = viewCount;
    }

    /**
     * Reads one page of results for the query (page numbers start at 1). A page past the last one
     * gives an empty list. Each entry of the #results list is an li.video-entry holding
     * a.video-link, img.video-thumb, .video-title, .video-time ("4:30"), .video-views and
     * .video-description.
     */
    public List<SearchResult> fetchResults(String query, int page) throws IOException, ExtractionException {
        String address = SEARCH_URL + URLEncoder.encode(query, "UTF-8") + "&page=" + page;
        Document doc = Jsoup.connect(address).userAgent(PageFetcher.USER_AGENT).get();
        Element list = doc.getElementById("results");
        if (list == null) {
            throw new ExtractionException("no result list in " + address);
        }
        List<SearchResult> results = new ArrayList<>();
        for (Element entry : list.getElementsByClass("video-entry")) {
            String watchUrl = child(entry, "a.video-link").attr("href");
            results.add(new SearchResult(
                    watchUrl,
                    UrlDecoder.decode(watchUrl),
                    child(entry, ".video-title").text(),
                    child(entry, "img.video-thumb").attr("src"),
                    child(entry, ".video-description").text(),
                    padClock(child(entry, ".video-time").text()),
                    digits(entry.attr("data-age-limit")) > 0,
                    digits(child(entry, ".video-views").text())));
        }
        return results;
    }

    private static Element child(Element entry, String cssQuery) throws ExtractionException {
        Element found = entry.selectFirst(cssQuery);
        if (found == null) {
            throw new ExtractionException("result entry without " + cssQuery);
        }
        return found;
    }

    /** Pads each part to two digits: "4:30" gives "04:30", "1:15:08" gives "01:15:08". */
    private static String padClock(String clock) {
        StringBuilder padded = new StringBuilder();
        for (String part : clock.trim().split(":")) {
            if (padded.length() > 0) padded.append(':');
            padded.append(part.length() < 2 ? "0" + part : part);
        }
        return padded.toString();
    }

    /** "15,230 views" gives 15230; no digits give 0. */
    private static long digits(String text) {
        String number = text.replaceAll("[^0-9]", "");
        return number.isEmpty() || number.length() > 18 ? 0L : Long.parseLong(number);
    }

    /** The v= parameter of the watch address, or null when it has none. */
    public String getId() {
        if (url == null) return null;
        Matcher matcher = VIDEO_ID.matcher(url);
        return matcher.find() ? matcher.group(1) : null;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getDuration() {
        return duration;
    }
}
