/*
 * Runs one network job per instance on a background thread and reports the outcome to a listener
 * on the main thread. Each public fetch method stores its URL and starts the task with a numeric
 * code as its only parameter: 101 loads a single video page, 102 a page of search results and 103
 * the stream info. runTask returns that code on success and 0 on a missing URL or a failure,
 * keeping any exception in error. notifyResult then calls onError or posts the matching success
 * callback. A listener must be set before starting, since each reporting path calls it without a
 * null check.
 */
package tube.free.downloader.search;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

import tube.free.downloader.search.exception.ExtractionException;
import tube.free.downloader.search.extractor.stream.StreamInfo;
import tube.free.downloader.search.model.SearchResult;
import tube.free.downloader.search.web.PageFetcher;
import tube.free.downloader.search.web.UrlDecoder;

public class VideoFetchTask extends AsyncTask {
  private int page;
  private List<SearchResult> results = new ArrayList<SearchResult>();
  private SearchResult videoEntry = new SearchResult();
  private StreamInfo videoInfo;

  private Exception error;

  private String pageUrl;
  private String videoUrl;

  private FetchListener listener;

  public VideoFetchTask() {
    page = 0;
    videoUrl = "";
    listener = null;
  }

  public interface FetchListener {
    default void onVideoLoaded(SearchResult entry) {}

    default void onEntriesLoaded(List<SearchResult> entries, int page) {}

    default void onStreamsLoaded(StreamInfo info) {}

    default void onError(Exception error) {}
  }

  @Override
  protected Object doInBackground(Object[] uris) {

    return runTask(Arrays.copyOf(uris, uris.length, String[].class));
  }

  @Override
  protected void onPostExecute(Object result) {
    Integer code = (Integer) result;
    notifyResult(code);
  }

  protected Integer runTask(String... uris) {
    int task = Integer.parseInt(uris[0]);

    switch (task) {
      case 101:
        // A null URL yields 0 without setting error, so no listener callback fires at all.
        if (videoUrl == null) return 0;
        try {
          return loadVideo(videoUrl);
        } catch (Exception e) {
          error = e;
          e.printStackTrace();
        }
        break;
      case 102:
        if (pageUrl == null) return 0;
        try {
          return fetchEntriesPage(pageUrl, page);
        } catch (Exception e) {
          error = e;
          e.printStackTrace();
        }
        break;
      case 103:
        if (videoUrl == null) return 0;
        try {
          return loadStreams(videoUrl);
        } catch (Exception e) {
          error = e;
          e.printStackTrace();
        }
        break;
    }

    return 0;
  }

  protected void notifyResult(Integer code) {
    // onError runs directly inside onPostExecute, already on the main thread, while success
    // callbacks are posted to the main looper and run afterwards.
    if (error != null) {
      listener.onError(error);
      return;
    }

    switch (code) {
      case 101:
        new Handler(Looper.getMainLooper()).post(this::notifyVideoLoaded);
        break;
      case 102:
        new Handler(Looper.getMainLooper()).post(this::notifyEntriesLoaded);
        break;
      case 103:
        new Handler(Looper.getMainLooper()).post(this::notifyVideoInfoLoaded);
        break;
    }
  }

  private void notifyEntriesLoaded() {
    listener.onEntriesLoaded(results, page);
  }

  private void notifyVideoInfoLoaded() {
    listener.onStreamsLoaded(videoInfo);
  }

  private void notifyVideoLoaded() {
    listener.onVideoLoaded(videoEntry);
  }

  public void fetchEntries(String url, int page) {
    this.pageUrl = url;
    this.page = page;

    // The first page starts with execute and later pages explicitly on the serial executor, so
    // queued page tasks run one after another.
    if (page == 1) {
      this.execute(String.valueOf(102));
    } else {
      this.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, String.valueOf(102));
    }
  }

  private int fetchEntriesPage(String url, int page) throws IOException, ExtractionException {

    SearchResult extractor = new SearchResult();
    List<SearchResult> list = extractor.fetchResults(url, page);

    this.results = list;

    return 102;
  }

  public void fetchStreams(String url) {
    this.videoUrl = url;

    this.execute(String.valueOf(103));
  }

  private int loadStreams(String url) throws IOException, ExtractionException {
    videoInfo = StreamInfo.getInfo(url);

    return 103;
  }

  public void fetchVideo(String url) {
    this.videoUrl = url;

    this.execute(String.valueOf(101));
  }

  private int loadVideo(String url) throws IOException {
    // An ExtractionException from this first download is only logged and leaves the flag false,
    // while an IOException propagates to runTask.
    boolean ageRestricted = false;
    try {
      PageFetcher fetcher = new PageFetcher();
      String html = fetchPage(fetcher, url);
      ageRestricted = html.contains("<meta property=\"og:restrictions:age");
    } catch (ExtractionException e) {
      Log.e("json", "ExtractionException " + e.getMessage());
    }

    // The page is fetched a second time with Jsoup and parsed for its fields; a missing element
    // makes a lookup throw, and runTask records that as the error.
    Element doc = Jsoup.connect(url).header("User-Agent", "Mozilla/5.0").get().body();
    Element player = doc.getElementById("watch7-content");
    String watchUrl = player.getElementsByAttributeValue("itemprop", "url").get(0).attr("href");
    String title = doc.getElementById("eow-title").attr("title");

    String description = doc.getElementById("watch-description-text").children().text();
    String thumbnail = doc.getElementsByAttributeValue("itemprop", "thumbnailUrl").get(0).attr("href");
    String duration = player.getElementsByAttributeValue("itemprop", "duration").get(0).attr("content");

    String stream = "";
    // A decode failure is only printed and leaves the stream URL empty.
    try {
      stream = UrlDecoder.decode(watchUrl);
    } catch (Exception e) {
      e.printStackTrace();
    }

    videoEntry =
        new SearchResult(
            watchUrl,
            stream,
            title,
            thumbnail,
            description,
            formatDuration(duration),
            ageRestricted,
            0L);

    return 101;
  }

  private static String padTwoDigits(String t) {
    return t.length() < 2 ? "0" + t : t;
  }

  private String formatDuration(String duration) {
    // Reads an ISO-8601 style value such as PT75M3S, taking seconds from between M and S and
    // minutes from between T and M. Minutes of 60 or more split into hours, so PT75M3S gives
    // 01:15:03 and PT4M9S gives 04:09. The value must contain T, M and S in that order.
    String seconds = duration.substring(duration.indexOf("M") + 1, duration.indexOf("S"));
    String minutes = duration.substring(duration.indexOf("T") + 1, duration.indexOf("M"));
    String time;

    if (Integer.parseInt(minutes) >= 60) {
      String hours = "" + Integer.parseInt(minutes) / 60;
      minutes = "" + Integer.parseInt(minutes) % 60;

      time = padTwoDigits(hours) + ":" + padTwoDigits(minutes) + ":" + padTwoDigits(seconds);
    } else {
      time = padTwoDigits(minutes) + ":" + padTwoDigits(seconds);
    }

    return time;
  }

  private String fetchPage(PageFetcher fetcher, String url)
      throws IOException, ExtractionException {
    // The extra parameters are joined with &, so the given URL is expected to carry a query string
    // already.
    String verifiedUrl = url + "&has_verified=1&bpctr=9999999999";
    return fetcher.download(verifiedUrl);
  }

  public void setListener(FetchListener listener) {
    this.listener = listener;
  }
}
