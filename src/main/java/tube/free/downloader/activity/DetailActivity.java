/*
 * Shows one video's thumbnail, title and description, reached either from a shared link in the
 * "key_url" extra or from a SearchResult in the "key_details" extra. A link is first reduced to
 * its 11-character id and loaded through VideoFetchTask.fetchVideo, and the details come back in
 * onVideoLoaded. Both paths then call fetchVideoDetails, whose fetchStreams result reaches
 * onStreamsLoaded. Only that callback sets selectedStream and reveals the content, so the
 * thumbnail click, playback and the download menu item depend on it having run. The screen also
 * sets up banner or fallback ads and a delayed gift icon, and releases both ad managers on
 * destroy.
 */
package tube.free.downloader.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tube.free.downloader.AppHelper;
import tube.free.downloader.R;
import tube.free.downloader.appsetting.AdManager;
import tube.free.downloader.appsetting.AppController;
import tube.free.downloader.appsetting.AppData;
import tube.free.downloader.appsetting.NativeAdManager;
import tube.free.downloader.permission.DownloadDialogFragment;
import tube.free.downloader.permission.DownloadHelper;
import tube.free.downloader.permission.PermissionHelper;
import tube.free.downloader.search.VideoFetchTask;
import tube.free.downloader.search.extractor.stream.FormatDescriptor;
import tube.free.downloader.search.extractor.stream.StreamInfo;
import tube.free.downloader.search.model.SearchResult;

public class DetailActivity extends AppCompatActivity implements VideoFetchTask.FetchListener {

    private Menu menu;
    private RelativeLayout contentLayout;
    private ProgressBar progressBar;
    /**
     * Comes from the intent extra or from onVideoLoaded, and onStreamsLoaded reads its title, so
     * it must be set before any stream result arrives.
     */
    private SearchResult videoDetails = null;
    /**
     * Stays null until onStreamsLoaded runs, and while it is null the download menu item does
     * nothing.
     */
    private StreamInfo selectedStream = null;
    /**
     * True when the loaded stream's age limit is above 10; such a video keeps its content hidden.
     */
    private Boolean restricted = false;
    private ImageView thumbnailView;
    private TextView titleView;
    private TextView descView;
    /**
     * Set in onDestroy so that a stream result arriving later is dropped instead of touching views
     * that are gone.
     */
    private boolean destroyed = false;
    private String videoId = null;
    AdManager adManager;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_details);
        initViews();
        // When both extras are present, the link path wins.
        if (getIntent() != null && getIntent().hasExtra("key_url")) {
            String path = getIntent().getStringExtra("key_url");
            // Only youtu.be short links and youtube.com watch links go on to the pattern. Anything
            // else, including a null value, closes the screen with a toast.
            if(path!=null && (path.contains("://youtu.be/") || path.contains("youtube.com/watch?v="))) {
                // extracts the 11-character video id from the link
                Pattern pattern = Pattern.compile("(?:[?&]vi?=|\\/embed\\/|\\/\\d\\d?\\/|\\/vi?\\/|https?:\\/\\/(?:www\\.)?youtu\\.be\\/)([A-Za-z0-9_\\-]{11})");
                Matcher matcher = pattern.matcher(path);
                if(matcher.find()) {
                    Log.e("json", "Video ID: " + matcher.group(1));
                } else {
                    Log.e("json"," not matcher.find()");
                    Toast.makeText(this, "Link is not correct, it's not supported yet", Toast.LENGTH_LONG).show();
                    finish();
                    // Returning also skips setupAds, because the screen is already finishing.
                    return;
                }
                videoId = matcher.group(1);
                loadVideoFromId(videoId);
            } else {
                Toast.makeText(this, "Link is not correct, it's not supported yet", Toast.LENGTH_LONG).show();
                finish();
            }
        } else if (getIntent() != null && getIntent().hasExtra("key_details")) {
            Serializable object = getIntent().getSerializableExtra("key_details");
            if (object != null) {
                // The fetch uses only the id, but the title, thumbnail and description shown later
                // come from this object.
                videoDetails = (SearchResult) object;
                fetchVideoDetails(videoDetails.getId());
            }
        }

        setupAds();
    }

    private void initViews() {
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }
        contentLayout = findViewById(R.id.content_layout);
        // Content stays hidden until showDetails runs, so an unloaded or age-restricted video
        // never shows its fields.
        contentLayout.setVisibility(View.INVISIBLE);
        progressBar = findViewById(R.id.progress_bar);
        thumbnailView = findViewById(R.id.thumbnailView);
        titleView = findViewById(R.id.txtTitle);
        descView = findViewById(R.id.txtDesc);
    }

    private void showDetails() {
        contentLayout.setVisibility(View.VISIBLE);

        // Glide loads the thumbnail asynchronously and tied to this activity's lifecycle.
        Glide.with(this).load(videoDetails.getThumbnailUrl()).into(thumbnailView);
        titleView.setText(videoDetails.getTitle());
        descView.setText(videoDetails.getDescription());
        // The click listener is attached only here, so tapping the thumbnail before streams load
        // does nothing.
        findViewById(R.id.thumbnailView).setOnClickListener(this::onThumbnailClick);
    }

    private void onThumbnailClick(View view) {
        downloadVideo();
    }

    private void downloadVideo() {
        // selectedStream is non-null here because this path is wired only by showDetails, which
        // runs after it is set. The formats are sorted by DownloadHelper, and its default index
        // picks one of them.
        List<FormatDescriptor> possibleFormats = new ArrayList<>(DownloadHelper.getSortedVideoStreams(this, selectedStream.getVideoStreams(), null, false));
        int selectedIndex = DownloadHelper.getDefaultVideoIndex(this, possibleFormats);
        // The player receives the title, the watch-page link rebuilt from the id, and the chosen
        // format's direct URL.
        AppHelper.playVideo(this,videoDetails.getTitle(), "https://www.youtube.com/watch?v=" + videoDetails.getId(),possibleFormats.get(selectedIndex).getUrl());
    }

    @Override
    public void onError(Exception e) {
        // Only the progress bar is hidden. The content stays invisible and the screen remains open
        // with no message to the user.
        progressBar.setVisibility(View.INVISIBLE);
        Log.e("json", "onExceptin " + e.getMessage());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.video_detail_menu, menu);
        this.menu = menu;
        setupGiftMenu(menu);
        return true;
    }

    private void setupGiftMenu(Menu menu) {
        // The gift item is hidden while in review or when getShowAd(3) is false.
        if (AppController.getInstance().inReview || !AppData.getInstance().getShowAd(3)) {
            menu.findItem(R.id.giftDownload).setVisible(false);
            return;
        }
        MenuItem menuItem = menu.findItem(R.id.giftDownload);
        // The item starts hidden, and showGift reveals it 2000 ms later through a Handler on the
        // calling main thread. Meanwhile the icon is sized and loaded.
        menuItem.setVisible(false);
        ImageView icon = new ImageView(this);
        new Handler().postDelayed(() -> showGift(menuItem, icon), 2000);
        icon.setLayoutParams(new RelativeLayout.LayoutParams(AppController.getInstance().getGiftIconWidth(this), AppController.getInstance().getGiftIconHeight(this)));
        menuItem.setActionView(icon);
        Glide.with(this).load(R.drawable.gift1).into(icon);
        // The click goes on the action view, because taps on a custom action view are not
        // delivered to onOptionsItemSelected.
        menuItem.getActionView().setOnClickListener(this::onGiftClick);
    }

    private static void showGift(MenuItem menuItem, ImageView icon) {
        menuItem.setVisible(true);
        icon.setPadding(0, 0, 10, 0);
    }

    private void onGiftClick(View view) {
        AppHelper.showAppWall(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Home and download fall through to the final return true, share returns directly, and
        // unknown ids go to the superclass.
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.menu_item_download:
                // Before the streams have loaded, choosing download silently does nothing.
                if (selectedStream != null)
                    showDownloadDialog(selectedStream);
                break;

            case R.id.menu_item_share:
                if (videoDetails != null)
                    AppHelper.shareText(this, videoDetails.getId(), "https://www.youtube.com/watch?v=" + videoDetails.getId());
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A single denied entry makes allGranted false. An empty grantResults array leaves it
        // true.
        boolean allGranted = true;
        for (int i : grantResults) {
            if (i == PackageManager.PERMISSION_DENIED) {
                allGranted = false;
                break;
            }
        }
        switch (requestCode) {
            // 770 is the request code that showDownloadDialog hands to PermissionHelper. On a
            // grant the user is only told to retry, and nothing restarts the download.
            case 770:
                if (allGranted) {
                    AppHelper.showToast(this, "You can download Video now");
                }
                break;
        }
    }

    private void loadVideoFromId(final String id) {
        final String youtubeUrl = "https://www.youtube.com/watch?v=" + id;
        progressBar.setVisibility(View.VISIBLE);
        VideoFetchTask videoFetchTask = new VideoFetchTask();
        videoFetchTask.setListener(this);
        // The task reports back through this activity's FetchListener methods, so a good result
        // lands in onVideoLoaded.
        videoFetchTask.fetchVideo(youtubeUrl);
    }

    /**
     * Stores the details and loads their streams; the content is shown from onStreamsLoaded.
     */
    @Override
    public void onVideoLoaded(SearchResult details) {
        videoDetails = details;
        fetchVideoDetails(details.getId());
    }

    private void fetchVideoDetails(final String videoId) {
        final String youtubeUrl = "https://www.youtube.com/watch?v=" + videoId;
        progressBar.setVisibility(View.VISIBLE);
        VideoFetchTask videoFetchTask = new VideoFetchTask();
        videoFetchTask.setListener(this);
        // Each call makes its own task, and its result comes back in onStreamsLoaded.
        videoFetchTask.fetchStreams(youtubeUrl);
    }


    @Override
    public void onStreamsLoaded(StreamInfo streamInfo) {
        if(destroyed) {
            return;
        }
        progressBar.setVisibility(View.INVISIBLE);
        // Copies the title from videoDetails onto the stream info, which the download dialog later
        // receives.
        streamInfo.setTitle(videoDetails.getTitle());
        selectedStream = streamInfo;
        // A limit of 18 is above 10, so only a toast appears and the content stays hidden.
        // selectedStream is still set, and showDownloadDialog applies its own limit of 16.
        restricted = streamInfo.getAgeLimit() > 10;
        if(restricted) {
            AppHelper.showToast(this,  "Sorry, this video is restricted by Youtube");
        } else {
            showDetails();
        }

    }

    public void showDownloadDialog(StreamInfo streamInfo) {
        // The helper is given request code 770, which onRequestPermissionsResult matches. Here the
        // user only sees a toast and must choose download again.
        if (!PermissionHelper.hasStoragePermission(this, 770)) {
            AppHelper.showToast(this, getString(R.string.need_permission));
            return;
        }
        if(streamInfo.getAgeLimit() >= 16) {
            AppHelper.showToast(this,  "Sorry, this video is restricted by Youtube");
            return;
        }
        // Any failure while creating or showing the dialog is only logged.
        try {
            DownloadDialogFragment dialog = DownloadDialogFragment.newInstance(this, streamInfo);
            dialog.show(getSupportFragmentManager(), "downloadDialog");
        } catch (Exception e) {
            Log.e("json", "error in dialog " + e.getMessage());
        }
    }

    private void setupAds() {
        // getShowAd(1) selects the native banner; otherwise getShowAd(2) selects the fallback
        // AdManager. When both are false, no ad is loaded.
        if (AppData.getInstance().getShowAd(1)) {
            showBannerAd(findViewById(R.id.adContainer));
        } else if (AppData.getInstance().getShowAd(2)) {
            setupFallbackAd();
        }
    }

    private void setupFallbackAd() {
        adManager = new AdManager(this, findViewById(R.id.adContainer));
        // Every ad event is forwarded to showAd with the same container.
        adManager.setAdListener(this::onAdEvent);
        adManager.loadAd(100);
    }


    private void onAdEvent(int type, Object data) {
        adManager.showAd(type, data, findViewById(R.id.adContainer));
    }

    private void showBannerAd(RelativeLayout container) {
        if (AppController.getInstance().inReview || AppController.getInstance().adsRemoved){
            return;
        }
        // NativeAdManager is a shared singleton, so the attach, listener and load steps come
        // before any placement, and onDestroy releases it.
        NativeAdManager.getInstance().attach(this);
        NativeAdManager.getInstance().setAdListener(adStatus -> this.onBannerAd(container, adStatus));
        NativeAdManager.getInstance().loadAd(true);
    }

    private void onBannerAd(RelativeLayout container, int adStatus) {
        NativeAdManager.getInstance().placeAd(this, container, adStatus);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the shared native ad manager, and the fallback manager only if one was made.
        // The flag is set last so that late stream callbacks are ignored.
        NativeAdManager.getInstance().release();
        if (adManager != null) {
            adManager.release();
        }
        destroyed = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume is reported to AppController.
        AppController.getInstance().onActivityResume(this);
    }
}
