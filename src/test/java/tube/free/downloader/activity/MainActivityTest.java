/*
 * Tests MainActivity's browser home screen under Robolectric against the StubSites pages. It
 * covers the suggestion grid, the address box, format lookup on video pages, the download and play
 * dialogs, the drawer routes and back navigation. Helpers stand in for the real web view: page()
 * pushes a history entry and calls the client callbacks in load order with a chosen title.
 * confirm() and press() walk the download dialogs, and next() reads the intent each action starts.
 * The review flag, the download id and the stored history outlive a test, so they are reset after
 * each one.
 */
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
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import org.jsoup.Jsoup;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
    /**
     * Both storage permissions, granted in the tests that download and reported back as the
     * permission result in drawerItems.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private MainActivity activity;

    @Before
    public void startSites() throws Exception {
        // The stub sites must be up before any test, since page() fetches a page's title from them
        // with Jsoup.
        StubSites.start();
    }

    @After
    public void reset() {
        // These are static, so without resetting them a later test would start in review mode or
        // with a left-over download id.
        AppController.getInstance().inReview = false;
        AppHelper.downloadId = 0;
        HistoryDatabase.getInstance(RuntimeEnvironment.getApplication()).clearHistory();
    }

    private MainActivity open() {
        // setup() creates, starts and resumes the activity; the field is kept for the helpers
        // below.
        return activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
    }

    private String next() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Explicit intents are compared by class name, and implicit ones, such as the chooser or
        // the permission request, by action.
        return intent.getComponent() == null ? intent.getAction() : intent.getComponent().getClassName();
    }

    private void loaded(String url) {
        // A load can follow a background lookup, so this waits until the shadow web view has
        // recorded the address.
        StubSites.await(() -> url.equals(shadowOf(activity.homeWebView).getLastLoadedUrl()));
    }

    private void enter(String text) {
        activity.urlInput.setText(text);
        // The editor action submits the text; the looper is then idled so toasts and started
        // activities are in place before asserting.
        activity.urlInput.onEditorAction(6);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The web view's callbacks as a page of the stub server drives them, with its title. */
    private void page(String url) throws Exception {
        // Fetching the stub page gives the title the real page would have.
        page(url, Jsoup.connect(url).get().title());
    }

    /** The web view's callbacks as a page with that title drives them. */
    private void page(String url, String title) {
        // A throwaway WebView with a fixed title, so the client reads the given title rather than
        // anything the shadow would report.
        WebView view = new WebView(activity) {
            @Override
            public String getTitle() {
                return title;
            }
        };
        // Pushing the address onto the shadow's history gives back navigation a page to return to.
        shadowOf(activity.homeWebView).pushEntryToHistory(url);
        WebViewClient client = shadowOf(activity.homeWebView).getWebViewClient();
        // The callbacks come in the order a real load fires them: started, history updated,
        // committed, finished.
        client.onPageStarted(view, url, null);
        client.doUpdateVisitedHistory(view, url, false);
        client.onPageCommitVisible(view, url);
        client.onPageFinished(view, url);
    }

    /** The download button, then (pick >= 0) that entry of the pick list: the confirm dialog. */
    private AlertDialog confirm(int pick) {
        // With several formats the button shows a pick list whose custom area holds a ListView;
        // with a single format it goes straight to the confirm dialog, hence pick -1.
        activity.findViewById(R.id.fabDownload).performClick();
        if (pick >= 0) {
            ViewGroup custom = ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.custom);
            ((ListView) custom.getChildAt(0)).performItemClick(null, pick, pick);
        }
        // Whichever dialog was shown last is the confirm dialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling runs what the button posts, such as enqueuing the download or showing a toast.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean inHistory(String url) {
        return HistoryDatabase.getInstance(activity).getHistory().stream().anyMatch(entry -> entry.getUrl().equals(url));
    }

    @Test
    public void startShowsTheFiveSuggestions() {
        open();
        GridView grid = activity.findViewById(R.id.gv_suggestion);
        // The order matters to later tests: 0 opens FacebookWebActivity, 2 and 3 load the two
        // video sites, and 4 opens SearchActivity.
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
        // An empty entry only warns.
        enter("");
        assertEquals(activity.getString(R.string.error_empty), ShadowToast.getTextOfLatestToast());
        // Plain words outside review mode open SearchActivity with the text as the query extra.
        enter("guitar");
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("guitar", search.getStringExtra("query_text"));
        // In review mode, a social-site address opens FacebookWebActivity, and plain words are
        // searched in the web view on the video site instead, hiding the suggestion grid.
        AppController.getInstance().inReview = true;
        enter("m.facebook.com/watch");
        assertEquals(FacebookWebActivity.class.getName(), next());
        enter("guitar");
        loaded("https://vimeo.com/search?q=guitar");
        assertEquals(View.GONE, activity.suggestionGrid.getVisibility());
    }

    @Test
    public void suggestionTaps() {
        open();
        activity.suggestionGrid.performItemClick(null, 0, 0);
        assertEquals(FacebookWebActivity.class.getName(), next());
        activity.suggestionGrid.performItemClick(null, 4, 4);
        assertEquals(SearchActivity.class.getName(), next());
    }

    @Test
    public void vimeoPageFormatsFromStubAreDownloaded() throws Exception {
        grant();
        open();
        activity.suggestionGrid.performItemClick(null, 2, 2);
        loaded("https://vimeo.com/search");
        String url = "https://vimeo.com/301000001";
        page(url);
        // Four formats come back from the lookup, listed highest resolution first.
        StubSites.await(() -> activity.formats.size() == 4);
        assertEquals("1080p 720p 540p 360p", activity.formats.stream().map(format -> format.getValue()).collect(Collectors.joining(" ")));
        assertTrue(inHistory(url));
        // the same page loaded again is looked up again
        page(url);
        StubSites.await(() -> activity.formats.size() == 4);
        // Entry 0 (1080p) and entry 1 (720p) each enqueue one request.
        press(confirm(0), BUTTON_POSITIVE);
        press(confirm(1), BUTTON_POSITIVE);
        ShadowDownloadManager manager = shadowOf((DownloadManager) activity.getSystemService(Activity.DOWNLOAD_SERVICE));
        assertEquals(2, manager.getRequestCount());
        // The file name is the page title, a dash and the format value, placed in the app's
        // download directory, while the request fetches the format's media address.
        File file = new File(AppHelper.getDownloadDirectory(activity), "Guitar Lesson for Beginners - 720p.mp4");
        assertEquals(Uri.fromFile(file), shadowOf(manager.getRequest(1)).getDestination());
        assertEquals("https://media.videosite.test/gtrLesson01/720p.mp4", shadowOf(manager.getRequest(1)).getUri().toString());
        Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // Exactly one receiver listens for download completion.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(done).size());
        // Completion of download id 1 is answered with a toast.
        activity.sendBroadcast(done.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 1L));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Thumbnail downloaded successfully", ShadowToast.getTextOfLatestToast());
        // Once the target file exists, confirming the same format shows msg_exists and enqueues
        // nothing, so the count stays at 2.
        assertTrue(file.createNewFile());
        press(confirm(1), BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.msg_exists), ShadowToast.getTextOfLatestToast());
        assertEquals(2, manager.getRequestCount());

        // a title that ends at "status" or right after it
        for (String title : new String[] {"Server status", "Server status:"}) {
            // Each address ends in its title's length: 13 for "Server status" and 14 for the colon
            // variant; only the first is checked to be in history.
            page("https://twitter.com/i/" + title.length(), title);
        }
        assertTrue(inHistory("https://twitter.com/i/13"));
    }

    @Test
    public void dailymotionPageThroughFormatLookup() throws Exception {
        grant();
        open();
        activity.suggestionGrid.performItemClick(null, 3, 3);
        loaded("https://dailymotion.com");
        String url = "https://www.dailymotion.com/video/gtrFinger07";
        page(url);
        // This site's lookup yields one format, keyed by its media address.
        StubSites.await(() -> activity.formats.size() == 1);
        String media = "https://media.videosite.test/gtrFinger07/720p.mp4";
        assertEquals(media, activity.formats.get(0).getKey());
        // One format means no pick list; the negative button opens the media in a video viewer
        // instead of downloading it.
        press(confirm(-1), BUTTON_NEGATIVE);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("video/*", view.getType());
        assertEquals(media, view.getDataString());
    }

    @Test
    public void drawerItems() {
        open();
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        activity.onNavigationItemSelected(menu.findItem(R.id.history));
        ShadowActivity.IntentForResult history = shadowOf(activity).getNextStartedActivityForResult();
        // History opens for a result under request code 2, which main needs in order to receive
        // the chosen address.
        assertEquals(2, history.requestCode);
        assertEquals(HistoryActivity.class.getName(), history.intent.getComponent().getClassName());
        activity.onNavigationItemSelected(menu.findItem(R.id.downloads));
        // Without storage permission the downloads item asks for it under request code 771, and
        // Robolectric records that request as a started activity.
        assertEquals(771, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", next());
        grant();
        // Reporting both permissions as granted for the same request code makes main go on to
        // DownloadActivity.
        activity.onRequestPermissionsResult(771, STORAGE, new int[]{0, 0});
        assertEquals(DownloadActivity.class.getName(), next());
        activity.onNavigationItemSelected(menu.findItem(R.id.settings));
        assertEquals(SettingsActivity.class.getName(), next());
        activity.onNavigationItemSelected(menu.findItem(R.id.share));
        assertEquals(Intent.ACTION_CHOOSER, next());
        activity.onNavigationItemSelected(menu.findItem(R.id.Privacy));
        // The policy item opens its link string, and the rate item opens the market details page
        // for the app's own package.
        assertEquals(activity.getString(R.string.privacy_policy_link), shadowOf(activity).getNextStartedActivity().getDataString());
        activity.onNavigationItemSelected(menu.findItem(R.id.rateapp));
        assertEquals("market://details?id=" + activity.getPackageName(), shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void backWalksWebHistoryThenHomeAndYoutubeWarns() throws Exception {
        open();
        activity.suggestionGrid.performItemClick(null, 2, 2);
        loaded("https://vimeo.com/search");
        page("https://vimeo.com/search");
        page("https://vimeo.com/301000009");
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout1);
        drawer.openDrawer(GravityCompat.START, false);
        activity.onBackPressed(); // the open drawer takes this press alone
        assertEquals(0, shadowOf(activity.homeWebView).getGoBackInvocations());
        assertFalse(MainActivity.homeVisible);
        drawer.closeDrawer(GravityCompat.START, false); // the closing animation never ends here
        // With the drawer shut, back takes one step in web history and the home screen stays
        // hidden.
        activity.onBackPressed();
        assertEquals(1, shadowOf(activity.homeWebView).getGoBackInvocations());
        assertFalse(MainActivity.homeVisible);
        // With no earlier page left, back returns home and shows the suggestion grid; homeVisible
        // is a static flag.
        activity.onBackPressed();
        assertTrue(MainActivity.homeVisible);
        assertEquals(View.VISIBLE, activity.suggestionGrid.getVisibility());
        // A page starting at the mobile YouTube address raises a warning dialog.
        shadowOf(activity.homeWebView).getWebViewClient().onPageStarted(activity.homeWebView, "https://m.youtube.com/", null);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.war_youtube), message.getText().toString());
    }
}
