/*
 * Drives MainActivity's web view, the history screen and the settings screen together under
 * Robolectric. The tests check that finished pages are recorded, listed, reopened, deleted and
 * cleared, and that the settings change both history recording and download file names. Pages are
 * recorded by calling the web view client's onPageFinished directly. Other screens are opened
 * through the drawer and built from the intent main started. The history database singleton is
 * dropped after each test.
 */
package tube.free.downloader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

import tube.free.downloader.R;
import tube.free.downloader.database.HistoryDatabase;
import tube.free.downloader.model.StreamEntry;

@RunWith(RobolectricTestRunner.class)
public class HistorySettingsTest {
    // Addresses of catalogue videos (gtrLesson01 and oceanWaves9 by their site aliases)
    static final String LESSON = "https://dailymotion.com/video/x8gtr01";
    static final String WAVES = "https://vimeo.com/301000009";

    /**
     * Built per test instance, so every test starts with a fresh MainActivity that setup() has
     * created and resumed.
     */
    final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    final MainActivity main = controller.get();

    @After
    public void dropHistoryHelper() throws Exception {
        // The helper is a static singleton; clearing it makes getInstance build a new one for the
        // next test's application instead of keeping the one made against this test's.
        Field instance = HistoryDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** The browser finishes a page; the shadow WebView's title is the loaded address. */
    void finishPage(String url) {
        WebView webView = main.homeWebView;
        // The shadow WebView does not run its client, so loadUrl only records the address and
        // onPageFinished is called by hand.
        webView.loadUrl(url);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
    }

    <T extends Activity> T openFromDrawer(int item, Class<T> type) {
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(item));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Checking the target class first makes a wrong drawer route fail here with a clear
        // message rather than later.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    View row(HistoryActivity history, int position, int id) {
        ListView list = history.findViewById(R.id.lv_history);
        // A fresh row view is built from the adapter, since Robolectric lays nothing out.
        return list.getAdapter().getView(position, null, list).findViewById(id);
    }

    @Test
    public void pagesAreListedNewestFirstAndATapLoadsTheAddress() {
        finishPage(LESSON);
        finishPage(WAVES);
        // LESSON is visited twice, yet the list holds two rows with WAVES first: the repeat visit
        // adds no row and does not move the earlier one ahead.
        finishPage(LESSON);
        HistoryActivity history = openFromDrawer(R.id.history, HistoryActivity.class);
        assertEquals(2, ((ListView) history.findViewById(R.id.lv_history)).getCount());
        assertEquals(WAVES, ((TextView) row(history, 0, R.id.tv_url)).getText().toString());
        // Because the shadow's title is the address, the title column shows the address too.
        assertEquals(LESSON, ((TextView) row(history, 1, R.id.tv_title)).getText().toString());

        // Tapping a row finishes the history screen with RESULT_OK and the address in the
        // resultUrlHistory extra.
        row(history, 1, R.id.ll_finish).performClick();
        assertTrue(history.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(history).getResultCode());
        Intent result = shadowOf(history).getResultIntent();
        assertEquals(LESSON, result.getStringExtra("resultUrlHistory"));
        // The result is delivered against the intent main started for result, which makes main
        // load that address into currentUrl.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
        assertEquals(LESSON, main.currentUrl);
    }

    @Test
    public void deleteRemovesOneRowAndClearKeepsBookmarks() {
        HistoryDatabase store = HistoryDatabase.getInstance(main);
        // This entry has its bookmark flag set, which is what keeps it through the clear below.
        store.insertItem(new StreamEntry("Ocean Waves at Dawn", WAVES, 1));
        finishPage(LESSON);
        finishPage(WAVES);
        HistoryActivity history = openFromDrawer(R.id.history, HistoryActivity.class);
        // Row 1 is the older page, LESSON, so after deleting it only WAVES remains on screen and
        // in the store.
        row(history, 1, R.id.rl_delete).performClick();
        ListView list = history.findViewById(R.id.lv_history);
        assertEquals(1, list.getCount());
        assertEquals(WAVES, ((TextView) row(history, 0, R.id.tv_url)).getText().toString());
        assertEquals(WAVES, store.getHistory().get(0).getUrl());

        shadowOf(history).clickMenuItem(R.id.action_clear);
        assertEquals(0, list.getCount());
        assertTrue(store.getHistory().isEmpty());
        // History and bookmarks share one table: after clearing, the bookmarked row is still
        // counted there.
        assertEquals(1, DatabaseUtils.queryNumEntries(store.getReadableDatabase(), "tbl_hisbook", "bookmark=1"));
    }

    @Test
    public void settingsTurnHistoryOffAndChangeTheDownloadName() {
        Context context = RuntimeEnvironment.getApplication();
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // A download started before any setting changes becomes request 0, named with the default
        // replacement.
        main.startDownload(LESSON, "AC/DC: Live?", ".mp4");

        SettingsActivity settings = openFromDrawer(R.id.settings, SettingsActivity.class);
        // The switch stores 0 for off as an int; reading with -1 as default makes a missing key
        // fail the check.
        settings.findViewById(R.id.settings_save_history_switch).performClick();
        assertEquals(0, context.getSharedPreferences("video_downloader_settings", 0).getInt("settings_save_history", -1));
        // Selecting the letters charset and typing $ as the replacement; the text reaches the
        // default shared preferences as soon as it changes.
        settings.findViewById(R.id.settings_charset_letters).performClick();
        ((TextView) settings.findViewById(R.id.settings_replacement_char)).setText("$");
        assertEquals("$", PreferenceManager.getDefaultSharedPreferences(context).getString(settings.getString(R.string.settings_file_replacement_character_key), null));

        // Pausing and resuming main makes it read the changed settings before the next page and
        // download.
        controller.pause().resume();
        finishPage(LESSON);
        assertTrue(HistoryDatabase.getInstance(main).getHistory().isEmpty());
        main.startDownload(LESSON, "AC/DC: Live?", ".mp4");
        // With the defaults each of / : ? becomes _ and the space stays, so AC/DC: Live? gives
        // AC_DC_ Live_.mp4; after the change the two-character run ": " yields a single $, giving
        // AC$DC$Live$.mp4.
        assertEquals("AC_DC_ Live_.mp4", shadowOf(shadowOf(manager).getRequest(0)).getDestination().getLastPathSegment());
        assertEquals("AC$DC$Live$.mp4", shadowOf(shadowOf(manager).getRequest(1)).getDestination().getLastPathSegment());
        // Switching again stores 1, turning history back on.
        settings.findViewById(R.id.settings_save_history_switch).performClick();
        assertEquals(1, context.getSharedPreferences("video_downloader_settings", 0).getInt("settings_save_history", -1));
    }
}
