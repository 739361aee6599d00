package tube.free.downloader.appsetting;

import android.app.Activity;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

/**
 * Counts the screens the user sees and keeps one interstitial ad ready for MainActivity, which
 * requests and shows it.
 */
public class AppTracker {
    private static final String INTERSTITIAL_PLACEMENT_ID = "YOUR_FACEBOOK_INTERSTITIAL_ID";

    private static AppTracker instance;

    private InterstitialAd interstitialAd;
    private Activity interstitialActivity;
    private int screenCount;

    public static synchronized AppTracker getInstance() {
        if (instance == null) {
            instance = new AppTracker();
        }
        return instance;
    }

    /**
     * Loads an interstitial for the activity, and shows it as soon as it loads when show is true.
     * Nothing loads in review or with ads removed; a loaded one for the same activity is reused.
     */
    public void requestInterstitial(Activity activity, boolean show) {
        AppController controller = AppController.getInstance();
        if (activity == null || controller.inReview || controller.adsRemoved) {
            return;
        }
        if (interstitialAd != null && interstitialActivity == activity && interstitialAd.isAdLoaded()) {
            if (show) {
                showInterstitial(activity);
            }
            return;
        }
        dropInterstitial();
        final InterstitialAd ad = new InterstitialAd(activity, INTERSTITIAL_PLACEMENT_ID);
        ad.setAdListener(new InterstitialAdListener() {
            @Override
            public void onAdLoaded(Ad loadedAd) {
                if (show) {
                    showInterstitial(activity);
                }
            }

            @Override
            public void onError(Ad failedAd, AdError adError) {
                if (interstitialAd == ad) {
                    dropInterstitial();
                }
            }

            @Override
            public void onInterstitialDismissed(Ad shownAd) {
                if (interstitialAd == ad) {
                    dropInterstitial();
                }
            }
        });
        interstitialAd = ad;
        interstitialActivity = activity;
        ad.loadAd();
    }

    /**
     * Shows the interstitial loaded for this activity; false when there is none (or the activity
     * is finishing).
     */
    public boolean showInterstitial(Activity activity) {
        if (interstitialAd == null || interstitialActivity != activity || activity.isFinishing()) {
            return false;
        }
        return interstitialAd.show();
    }

    /**
     * Counts one screen; the interstitial is left alone.
     */
    public void track(Activity activity, boolean preload) {
        screenCount++;
    }

    private void dropInterstitial() {
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
        interstitialAd = null;
        interstitialActivity = null;
    }
}
