package tube.free.downloader.appsetting;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.appcompat.app.AlertDialog;

import java.lang.ref.WeakReference;

import tube.free.downloader.AppHelper;
import tube.free.downloader.R;
import tube.free.downloader.RootApp;

/**
 * App-wide state: the settings flags, the ad consent, the current activity and the rating dialog.
 */
public class AppController {
    private static final int GIFT_ICON_WIDTH_DP = 40;
    private static final int GIFT_ICON_HEIGHT_DP = 40;

    private static AppController instance;

    public boolean consentGranted;
    public boolean inReview;
    public boolean adsRemoved;

    private BackendListener backendListener;
    private WeakReference<Activity> currentActivity = new WeakReference<>(null);

    /**
     * Told when the ad backend may be used.
     */
    public interface BackendListener {
        /** The consent service found the user outside Europe; no consent is needed. */
        void onLeaveEurope();

        /** The user in Europe gave consent. */
        void onBackendLoaded();
    }

    public static synchronized AppController getInstance() {
        if (instance == null) {
            instance = new AppController();
        }
        return instance;
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) RootApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Reads the settings file, records "Backend_Loaded", then asks the consent service. The
     * consent service here is a stand-in that always answers "outside Europe".
     */
    public void start(Activity activity) {
        onActivityResume(activity);
        AppData data = AppData.getInstance();
        data.load(AppData.readSettingsFile());
        inReview = data.isInReview();
        adsRemoved = data.isAdsRemoved();
        RootApp.getInstance().getPreferences().edit().putBoolean("Backend_Loaded", true).apply();

        consentGranted = true;
        if (backendListener != null) {
            backendListener.onLeaveEurope();
        }
    }

    public void setBackendListener(BackendListener listener) {
        backendListener = listener;
    }

    /**
     * Remembers the activity in front, on which the rating dialog shows.
     */
    public void onActivityResume(Activity activity) {
        currentActivity = new WeakReference<>(activity);
    }

    /**
     * Rate opens this app's store page, Exit finishes the current activity, Cancel closes.
     */
    public void showRatingDialog() {
        final Activity activity = currentActivity.get();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.appsetting_rate_title)
                .setMessage(R.string.appsetting_rate_message)
                .setPositiveButton(R.string.appsetting_rate, (dialog, which) -> AppHelper.openInPlayStore(activity, activity.getPackageName()))
                .setNegativeButton(R.string.appsetting_exit, (dialog, which) -> activity.finish())
                .setNeutralButton(R.string.appsetting_cancel, null)
                .show();
    }

    public boolean shouldShowRate() {
        return AppData.getInstance().isRateEnabled();
    }

    /** Width in px of the gift icon in the toolbar. */
    public int getGiftIconWidth(Context context) {
        return dpToPx(context, GIFT_ICON_WIDTH_DP);
    }

    /** Height in px of the gift icon in the toolbar. */
    public int getGiftIconHeight(Context context) {
        return dpToPx(context, GIFT_ICON_HEIGHT_DP);
    }

    private static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
