/*
 * Lists downloaded .mp4 videos, newest first, in a ListView. Each resume starts a LoadVideosTask,
 * which reads the download folder into the shared videos list off the main thread. Back on the
 * main thread, it hands that list to a new DownloadAdapter or shows the empty view. A progress
 * dialog covers each load, and onDestroy cancels the latest task and dismisses its dialog. The
 * screen also carries the same ad choice and delayed gift icon as DetailActivity, plus an
 * AppTracker call.
 */
package tube.free.downloader.activity;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import tube.free.downloader.AppHelper;
import tube.free.downloader.R;
import tube.free.downloader.appsetting.AdManager;
import tube.free.downloader.appsetting.AppController;
import tube.free.downloader.appsetting.AppData;
import tube.free.downloader.appsetting.AppTracker;
import tube.free.downloader.appsetting.NativeAdManager;
import tube.free.downloader.adapter.DownloadAdapter;
import tube.free.downloader.util.MediaUtils;
import tube.free.downloader.model.HistoryItem;

public class DownloadActivity extends AppCompatActivity {
    /**
     * Each load that finds files replaces this list. When the folder is empty it is left as it
     * was, but the adapter is cleared.
     */
    public ArrayList<HistoryItem> videos;

    public ListView listView;
    public DownloadAdapter adapter;
    AdManager adManager;
    /**
     * Only the most recent task is kept, so onDestroy can cancel only that one.
     */
    private LoadVideosTask loadTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download);
        setupActionBar();
        this.listView = findViewById(R.id.lv_downloaded);
        setupAds();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.gift_menu, menu);
        setupGiftMenu(menu);
        return true;
    }

    private void setupGiftMenu(Menu menu) {
        // Same gating and 2000 ms delayed reveal as in DetailActivity.
        if (AppController.getInstance().inReview || !AppData.getInstance().getShowAd(3)) {
            menu.findItem(R.id.giftDownload).setVisible(false);
            return;
        }
        MenuItem menuItem = menu.findItem(R.id.giftDownload);
        menuItem.setVisible(false);
        ImageView icon = new ImageView(this);
        new Handler().postDelayed(() -> showGift(menuItem, icon), 2000);
        icon.setLayoutParams(new RelativeLayout.LayoutParams(AppController.getInstance().getGiftIconWidth(this), AppController.getInstance().getGiftIconHeight(this)));
        menuItem.setActionView(icon);
        Glide.with(this).load(R.drawable.gift1).into(icon);
        // The listener sits on the action view, since taps on it bypass onOptionsItemSelected.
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
    protected void onResume() {
        super.onResume();
        AppController.getInstance().onActivityResume(this);
    }

    private void setupActionBar() {
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        } else {
            Log.e("json", "actionbar null");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the activity, and the call still falls through to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        // Every resume starts a fresh task, so the list reflects files that changed while the
        // screen was hidden.
        loadFiles();
    }

    private void loadFiles() {
        loadTask = new LoadVideosTask();
        loadTask.execute();
    }

    private void setupAds() {
        if (AppData.getInstance().getShowAd(1)) {
            showBannerAd(findViewById(R.id.adContainer));
        } else if (AppData.getInstance().getShowAd(2)) {
            setupFallbackAd();
        }
        // AppTracker is told about this screen whichever ad branch ran, including neither.
        AppTracker.getInstance().track(this, true);
    }

    private void setupFallbackAd() {
        adManager = new AdManager(this, findViewById(R.id.adContainer));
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
        NativeAdManager.getInstance().release();
        if (adManager != null) {
            adManager.release();
        }
        // A load still running stops here, with its progress dialog, and never reaches this
        // destroyed screen.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask.progressDialog.dismiss();
        }
    }

    private class LoadVideosTask extends AsyncTask<Void, Void, String> {
        /**
         * Created in onPreExecute, which execute() runs synchronously on the main thread, so it
         * already exists when onDestroy can reach it.
         */
        private ProgressDialog progressDialog;

        private LoadVideosTask() {
        }

        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(DownloadActivity.this);
            progressDialog.setMessage(DownloadActivity.this.getString(R.string.loading));
            progressDialog.show();
        }

        // Returns "OK" when there are no files, null once the list is built
        protected String doInBackground(Void... params) {
            // The array is sorted in place by compareByModified before filtering, so the list
            // keeps newest-first order.
            File[] files = AppHelper.listDownloadedFiles(DownloadActivity.this);
            Arrays.sort(files, this::compareByModified);
            // With no files at all "OK" makes onPostExecute empty the list and show the empty
            // view.
            if (files.length <= 0) {
                return "OK";
            }
            // A new list on each run, so entries from an earlier load are not repeated.
            videos = new ArrayList<>();
            for (File file : files) {
                // Directories and non-mp4 files are skipped, and case is ignored: "clip.MP4" gives
                // extension "MP4", which lowercases to "mp4", and the shown name is "clip".
                if (!file.isDirectory()) {
                    String fileName = file.getName();
                    String extension = MediaUtils.getExtension(fileName);
                    if (extension.toLowerCase().equals("mp4")) {
                        String formattedName = MediaUtils.removeExtension(fileName);
                        String videoPath = file.getPath();
                        // Reading each file's metadata for its duration is slow work that belongs
                        // on this background thread. An unreadable file gets empty duration text.
                        String videoDuration = MediaUtils.getDurationText(DownloadActivity.this, Uri.fromFile(new File(videoPath)));
                        Date dateModified = MediaUtils.getLastModified(videoPath);
                        HistoryItem videoItem = new HistoryItem(formattedName, extension, videoPath, videoDuration, dateModified);
                        videos.add(videoItem);
                    } else {
                        Log.e("json", "myLog Do not add");
                    }
                } else
                    Log.e("json", "myLogIs directory");
            }
            // No .mp4 file among them is shown as no files at all.
            return videos.isEmpty() ? "OK" : null;
        }

        // Newest files first
        private int compareByModified(File f1, File f2) {
            // A file modified at 2000 against one at 1000 returns -1, so it sorts first. Equal
            // times return 0.
            if (f1.lastModified() > f2.lastModified()) {
                return -1;
            }
            return f1.lastModified() < f2.lastModified() ? 1 : 0;
        }

        /**
         * Any non-null result means there were no .mp4 files at all.
         */
        protected void onPostExecute(String noFiles) {
            super.onPostExecute(noFiles);
            // The dialog is dismissed only if it is still showing.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            TextView emptyView = findViewById(R.id.empty_view);
            if (noFiles != null) {
                Toast.makeText(DownloadActivity.this, "You do not have any video!", Toast.LENGTH_SHORT).show();
                // A null adapter clears rows left from an earlier load.
                listView.setAdapter(null);
                emptyView.setVisibility(View.VISIBLE);
                return;
            }
            // Each load builds a new adapter over the freshly built list rather than updating the
            // old one.
            adapter = new DownloadAdapter(DownloadActivity.this, DownloadActivity.this.videos);
            listView.setAdapter(adapter);
            emptyView.setVisibility(View.GONE);
        }
    }
}
