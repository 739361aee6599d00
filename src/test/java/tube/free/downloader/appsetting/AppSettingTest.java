/*
 * Checks behaviour driven by the app settings and the shared controllers across several screens:
 * rating dialogs on quit and back, the interstitial on back, the gift menu item and its counter,
 * banner and native ads in ad containers, and the policy and update screens. Helpers start an
 * activity through full setup, run the main looper for a given time and read the store id from the
 * last started view intent. After each test, reset reloads the settings file into AppData, clears
 * the inReview and adsRemoved flags and releases NativeAdManager, since those singletons outlive a
 * single test.
 */
package tube.free.downloader.appsetting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.ads.AdView;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;

import tube.free.downloader.AppHelper;
import tube.free.downloader.R;
import tube.free.downloader.RootApp;
import tube.free.downloader.StubSites;
import tube.free.downloader.activity.DetailActivity;
import tube.free.downloader.activity.DownloadActivity;
import tube.free.downloader.activity.HistoryActivity;
import tube.free.downloader.activity.MainActivity;
import tube.free.downloader.activity.SearchActivity;
import tube.free.downloader.search.VideoAdapter;

@RunWith(RobolectricTestRunner.class)
public class AppSettingTest {

    @After
    public void reset() {
        AppData.getInstance().load(AppData.readSettingsFile());
        AppController.getInstance().inReview = false;
        AppController.getInstance().adsRemoved = false;
        NativeAdManager.getInstance().release();
    }

    private static <T extends Activity> T start(Class<T> screen) {
        return Robolectric.buildActivity(screen).setup().get();
    }

    private static void idle(long millis) {
        // Runs the main-looper tasks due within the given time, which is how delayed ad loads and
        // menu changes are reached.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The id of the store page the activity opened last. */
    private static String storeId(Activity activity) {
        // getNextStartedActivity takes the intent off the queue of started activities, so each
        // call sees the next one.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getData().getQueryParameter("id");
    }

    private static AlertDialog rating() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static MenuItem gift(Activity activity) {
        View bar = activity.findViewById(R.id.toolbar);
        // Screens without R.id.toolbar use the action bar's toolbar for their menu.
        Menu menu = ((Toolbar) (bar != null ? bar : activity.findViewById(R.id.action_bar))).getMenu();
        return menu.findItem(R.id.giftDownload);
    }

    private static View content(Activity activity) {
        // The first child of the content frame is the root view that the screen set as its
        // content.
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void quitShowsRatingDialogWhoseRateOpensStoreAndExitFinishes() {
        MainActivity activity = start(MainActivity.class);
        MenuItem quit = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().findItem(R.id.quit);
        // Selecting the item directly runs the same handler a drawer tap would.
        activity.onNavigationItemSelected(quit);
        rating().getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Runs the tasks already posted, so the store intent is recorded before it is read.
        idle(0);
        assertEquals(activity.getPackageName(), storeId(activity));
        assertFalse(activity.isFinishing());
        activity.onNavigationItemSelected(quit);
        rating().getButton(Dialog.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backOnHomeAlternatesRatingDialogAndInterstitial() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        activity.onBackPressed(); // odd: rating dialog, an interstitial is requested
        rating().dismiss();
        idle(0);
        for (int i = 0; i < 3; i++) { // History opened and left: other screens leave the interstitial alone
            controller.pause();
            start(HistoryActivity.class).finish();
            controller.resume();
        }
        activity.onBackPressed(); // even: the loaded interstitial
        Dialog ad = ShadowDialog.getLatestDialog();
        assertFalse(ad instanceof AlertDialog);
        assertTrue(ad.isShowing());
        ad.dismiss();
        activity.onBackPressed(); // odd: rating dialog, a new request
        rating().dismiss();
        activity.onBackPressed(); // even, nothing loaded yet: rating dialog
        assertTrue(rating().isShowing());
        assertFalse(activity.isFinishing());
        // Every back press counts, including those answered by the interstitial, so four presses
        // give 4.
        assertEquals(4, RootApp.getInstance().getPreferences().getLong("back_count", 0));

        AppController.getInstance().adsRemoved = true;
        // With ads removed neither dialog nor interstitial appears and back finishes the screen at
        // once.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void giftItemOnEveryScreenOpensWallOrStorePageByCounter() {
        int count = 0;
        for (Class<? extends Activity> screen : Arrays.asList(MainActivity.class, SearchActivity.class,
                DetailActivity.class, HistoryActivity.class, DownloadActivity.class)) {
            Activity activity = start(screen);
            MenuItem gift = gift(activity);
            assertFalse(gift.isVisible());
            // The gift item becomes visible only after about two seconds on the main looper.
            idle(2000);
            assertTrue(screen.getSimpleName(), gift.isVisible());
            Dialog before = ShadowDialog.getLatestDialog();
            gift.getActionView().performClick();
            // appwall_count grows by one per tap and keeps counting across the five screens of
            // this test.
            assertEquals(++count, RootApp.getInstance().getPreferences().getLong("appwall_count", 0));
            // With the shipped settings counts 1, 3, 4 open the Mintegral wall, 2 and 5 a store page.
            if (count % 3 == 2) {
                assertTrue(Arrays.asList(AppData.getInstance().getSelfPromotion()).contains(storeId(activity)));
            } else {
                Dialog wall = ShadowDialog.getLatestDialog();
                assertNotSame(before, wall);
                // The wall is a framework AlertDialog, not the appcompat one used for rating.
                assertTrue(wall instanceof android.app.AlertDialog && wall.isShowing());
                assertNull(shadowOf(activity).getNextStartedActivity());
            }
        }
    }

    @Test
    public void giftItemStaysHiddenWithoutItsSwitchOrInReview() {
        // An empty settings object has no switches, so the gift item keeps its default hidden
        // state.
        AppData.getInstance().load("{}");
        Activity noSwitch = start(HistoryActivity.class);
        // The real settings come back before the second screen, so only inReview keeps its item
        // hidden.
        AppData.getInstance().load(AppData.readSettingsFile());
        AppController.getInstance().inReview = true;
        Activity inReview = start(DownloadActivity.class);
        // One wait after both starts covers the two-second delay for both screens.
        idle(2000);
        assertFalse(gift(noSwitch).isVisible());
        assertFalse(gift(inReview).isVisible());
    }

    @Test
    public void mainStartReadsSettingsAndFillsAdContainerWithBanner() {
        AppController.getInstance().inReview = true; // stale: start() reads the settings file again
        MainActivity activity = start(MainActivity.class);
        assertTrue(RootApp.getInstance().getPreferences().getBoolean("Backend_Loaded", false));
        RelativeLayout container = activity.findViewById(R.id.adContainer);
        assertEquals(1, container.getChildCount());
        // The main screen's container holds a single banner view.
        assertTrue(container.getChildAt(0) instanceof AdView);
    }

    @Test
    public void nativeAdFillsAdContainerOfDetailDownloadAndHistory() {
        for (Class<? extends Activity> screen : Arrays.asList(DetailActivity.class, DownloadActivity.class, HistoryActivity.class)) {
            RelativeLayout container = start(screen).findViewById(R.id.adContainer);
            // Lets the posted load callback run, which fills the container.
            idle(0);
            assertEquals(screen.getSimpleName(), 1, container.getChildCount());
            // "Sample Advertiser" is the advertiser name the loaded native ad reports.
            assertEquals("Sample Advertiser", ((TextView) container.findViewById(R.id.native_app_name)).getText().toString());
            assertEquals(View.VISIBLE, container.findViewById(R.id.native_facebook_layout).getVisibility());
        }
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp") // a phone on which the fifth row is on screen
    public void searchListAdRowIsFilledByNativeAd() throws Exception {
        StubSites.start();
        Activity activity = Robolectric.buildActivity(SearchActivity.class, new Intent(RootApp.getInstance(),
                SearchActivity.class).putExtra("query_text", "guitar")).setup().get();
        RecyclerView list = activity.findViewById(R.id.list_recycler_view);
        StubSites.await(() -> list.getAdapter().getItemCount() > 5);
        // Position 4 is the ad slot, bound to a native ad holder.
        NativeAdViewHolder row = (NativeAdViewHolder) list.findViewHolderForAdapterPosition(4);
        // The row is still empty right after binding; it is filled later.
        assertEquals("", row.appName.getText().toString());
        // 800 ms covers the delay before the ad row is filled.
        idle(800);
        assertEquals("Sample Advertiser", row.appName.getText().toString());
        assertEquals(View.VISIBLE, row.facebookLayout.getVisibility());
        // Position 5 holds a search result, one past the ad slot.
        assertTrue(((VideoAdapter) list.getAdapter()).getVideo(5).getTitle().contains("Guitar")); // a result after the ad row
    }

    @Test
    public void policyShowsPrivacyPolicyPage() {
        // The policy is opened from the application context; its intent is then fed to a Policy
        // activity built by hand.
        AppHelper.openPolicy(RootApp.getInstance());
        Intent intent = shadowOf(RootApp.getInstance()).getNextStartedActivity();
        Policy policy = Robolectric.buildActivity(Policy.class, intent).setup().get();
        // The root view of Policy is a WebView, which loaded the privacy-policy link.
        assertEquals(policy.getString(R.string.privacy_policy_link), shadowOf((WebView) content(policy)).getLastLoadedUrl());
    }

    @Test
    public void updateShowsTextAndOpensOwnOrUpdatePackageStorePage() {
        for (boolean samePackage : new boolean[]{true, false}) {
            // Covers both the app's own package and the package named in the settings.
            AppHelper.openUpdate(RootApp.getInstance(), "Version 2 is out", samePackage);
            Intent intent = shadowOf(RootApp.getInstance()).getNextStartedActivity();
            UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class, intent).setup().get();
            ViewGroup layout = (ViewGroup) content(update);
            assertEquals("Version 2 is out", ((TextView) layout.getChildAt(0)).getText().toString());
            // The second child is the control that opens the store page.
            layout.getChildAt(1).performClick();
            assertEquals(samePackage ? update.getPackageName() : AppData.getInstance().getUpdatePackage(), storeId(update));
        }
    }
}
