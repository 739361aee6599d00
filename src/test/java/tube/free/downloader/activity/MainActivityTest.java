package tube.free.downloader.activity;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;

import org.jsoup.Jsoup;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.stream.Collectors;

import tube.free.downloader.AppHelper;
import tube.free.downloader.R;
import tube.free.downloader.StubSites;
import tube.free.downloader.appsetting.AppController;
import tube.free.downloader.database.HistoryDatabase;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private MainActivity a;

    @Before
    public void startSites() throws Exception {
        StubSites.start();
    }

    @After
    public void reset() {
        AppController.getInstance().inReview = false;
        AppHelper.downloadId = 0;
        HistoryDatabase.getInstance(RuntimeEnvironment.getApplication()).clearHistory();
    }

    private MainActivity open() {
        return a = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
    }

    private String next() {
        Intent intent = shadowOf(a).getNextStartedActivity();
        return intent.getComponent() == null ? intent.getAction() : intent.getComponent().getClassName();
    }

    private void loaded(String url) {
        StubSites.await(() -> url.equals(shadowOf(a.homeWebView).getLastLoadedUrl()));
    }

    private void enter(String text) {
        a.urlInput.setText(text);
        a.urlInput.onEditorAction(6);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The web view's callbacks as a page of the stub server drives them, with its title. */
    private void page(String url) throws Exception {
        String title = Jsoup.connect(url).get().title();
        WebView view = new WebView(a) {
            @Override
            public String getTitle() {
                return title;
            }
        };
        shadowOf(a.homeWebView).pushEntryToHistory(url);
        WebViewClient client = shadowOf(a.homeWebView).getWebViewClient();
        client.onPageStarted(view, url, null);
        client.doUpdateVisitedHistory(view, url, false);
        client.onPageFinished(view, url);
    }

    /** The download button, then (pick >= 0) that entry of the pick list: the confirm dialog. */
    private AlertDialog confirm(int pick) {
        a.findViewById(R.id.fabDownload).performClick();
        if (pick >= 0) {
            ViewGroup custom = ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.custom);
            ((ListView) custom.getChildAt(0)).performItemClick(null, pick, pick);
        }
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean inHistory(String url) {
        return HistoryDatabase.getInstance(a).getHistory().stream().anyMatch(e -> e.getUrl().equals(url));
    }

    @Test
    public void startShowsTheFiveSuggestions() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        GridView grid = activity.findViewById(R.id.gv_suggestion);
        assertEquals(5, grid.getAdapter().getCount());
        String[] titles = {"Facebook", "Instagram", "Vimeo", "Dailymotion", "Search Video"};
        for (int i = 0; i < titles.length; i++) {
            TextView title = grid.getAdapter().getView(i, null, grid).findViewById(R.id.tv_name_web_suggestions);
            assertEquals(titles[i], title.getText().toString());
        }
    }

    @Test
    public void addressBoxEnter() {
        open();
        enter("");
        assertEquals(a.getString(R.string.error_empty), ShadowToast.getTextOfLatestToast());
        enter("guitar");
        Intent search = shadowOf(a).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("guitar", search.getStringExtra("query_text"));
        AppController.getInstance().inReview = true;
        enter("m.facebook.com/watch");
        assertEquals(FacebookWebActivity.class.getName(), next());
        enter("guitar");
        loaded("https://vimeo.com/search?q=guitar");
        assertEquals(View.GONE, a.suggestionGrid.getVisibility());
    }

    @Test
    public void suggestionTaps() {
        open();
        a.suggestionGrid.performItemClick(null, 0, 0);
        assertEquals(FacebookWebActivity.class.getName(), next());
        a.suggestionGrid.performItemClick(null, 4, 4);
        assertEquals(SearchActivity.class.getName(), next());
    }

    @Test
    public void vimeoPageFormatsFromStubAreDownloaded() throws Exception {
        grant();
        open();
        a.suggestionGrid.performItemClick(null, 2, 2);
        loaded("https://vimeo.com/search");
        String url = "https://vimeo.com/301000001";
        page(url);
        StubSites.await(() -> a.formats.size() == 4);
        assertEquals("1080p 720p 540p 360p", a.formats.stream().map(f -> f.getValue()).collect(Collectors.joining(" ")));
        assertTrue(inHistory(url));
        press(confirm(0), BUTTON_POSITIVE);
        press(confirm(1), BUTTON_POSITIVE);
        ShadowDownloadManager manager = shadowOf((DownloadManager) a.getSystemService(Activity.DOWNLOAD_SERVICE));
        assertEquals(2, manager.getRequestCount());
        File file = new File(AppHelper.getDownloadDirectory(a), "Guitar Lesson for Beginners - 720p.mp4");
        assertEquals(Uri.fromFile(file), shadowOf(manager.getRequest(1)).getDestination());
        assertEquals("https://media.videosite.test/gtrLesson01/720p.mp4", shadowOf(manager.getRequest(1)).getUri().toString());
        Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(done).size());
        a.sendBroadcast(done.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 1L));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Thumbnail downloaded successfully", ShadowToast.getTextOfLatestToast());
        assertTrue(file.createNewFile());
        press(confirm(1), BUTTON_POSITIVE);
        assertEquals(a.getString(R.string.msg_exists), ShadowToast.getTextOfLatestToast());
        assertEquals(2, manager.getRequestCount());
    }

    @Test
    public void dailymotionPageThroughFormatLookup() throws Exception {
        grant();
        RuntimeEnvironment.getApplication().getSharedPreferences("video_downloader_settings", 0).edit()
                .putInt("settings_save_history", 0).commit();
        open();
        a.suggestionGrid.performItemClick(null, 3, 3);
        loaded("https://dailymotion.com");
        String url = "https://www.dailymotion.com/video/gtrFinger07";
        page(url);
        StubSites.await(() -> a.formats.size() == 1);
        String media = "https://media.videosite.test/gtrFinger07/720p.mp4";
        assertEquals(media, a.formats.get(0).getKey());
        assertFalse(inHistory(url));
        press(confirm(-1), BUTTON_NEGATIVE);
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("video/*", view.getType());
        assertEquals(media, view.getDataString());
    }

    @Test
    public void drawerItems() {
        open();
        Menu menu = ((NavigationView) a.findViewById(R.id.nav_view)).getMenu();
        a.onNavigationItemSelected(menu.findItem(R.id.history));
        ShadowActivity.IntentForResult history = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(2, history.requestCode);
        assertEquals(HistoryActivity.class.getName(), history.intent.getComponent().getClassName());
        shadowOf(a).receiveResult(history.intent, Activity.RESULT_OK, new Intent().putExtra("resultUrlHistory", "https://vimeo.com/301000006"));
        loaded("https://vimeo.com/301000006");
        a.onNavigationItemSelected(menu.findItem(R.id.downloads));
        assertEquals(771, shadowOf(a).getLastRequestedPermission().requestCode);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", next());
        grant();
        a.onRequestPermissionsResult(771, STORAGE, new int[]{0, 0});
        assertEquals(DownloadActivity.class.getName(), next());
        a.onNavigationItemSelected(menu.findItem(R.id.settings));
        assertEquals(SettingsActivity.class.getName(), next());
        a.onNavigationItemSelected(menu.findItem(R.id.share));
        assertEquals(Intent.ACTION_CHOOSER, next());
        a.onNavigationItemSelected(menu.findItem(R.id.Privacy));
        assertEquals(a.getString(R.string.privacy_policy_link), shadowOf(a).getNextStartedActivity().getDataString());
        a.onNavigationItemSelected(menu.findItem(R.id.rateapp));
        assertEquals("market://details?id=" + a.getPackageName(), shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void backWalksWebHistoryThenHomeAndYoutubeWarns() throws Exception {
        open();
        a.suggestionGrid.performItemClick(null, 2, 2);
        loaded("https://vimeo.com/search");
        page("https://vimeo.com/search");
        page("https://vimeo.com/301000009");
        a.onBackPressed();
        assertEquals(1, shadowOf(a.homeWebView).getGoBackInvocations());
        assertFalse(MainActivity.homeVisible);
        a.onBackPressed();
        assertTrue(MainActivity.homeVisible);
        assertEquals(View.VISIBLE, a.suggestionGrid.getVisibility());
        shadowOf(a.homeWebView).getWebViewClient().onPageStarted(a.homeWebView, "https://m.youtube.com/", null);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(a.getString(R.string.war_youtube), message.getText().toString());
    }
}
