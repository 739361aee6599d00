package tube.free.downloader.appsetting;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAd;

import tube.free.downloader.R;
import tube.free.downloader.RootApp;

/**
 * Shared native ad: one ad is loaded and kept until release(), and every screen that wants it
 * places it in its own container or list row. The index given to the listener names the ad's
 * source, which picks the row's sub-layout.
 */
public class NativeAdManager {
    /** Index of an ad from the Facebook source, the only source loaded here. */
    public static final int INDEX_FACEBOOK = 1;

    private static final String NATIVE_PLACEMENT_ID = "YOUR_FACEBOOK_NATIVE_ID";

    private static NativeAdManager instance;

    /**
     * Told when a native ad is ready to place.
     */
    public interface Listener {
        void onAdReady(int index);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Activity activity;
    private Listener listener;
    private NativeAd nativeAd;
    private boolean notifyWhenLoaded;

    public static synchronized NativeAdManager getInstance() {
        if (instance == null) {
            instance = new NativeAdManager();
        }
        return instance;
    }

    public void attach(Activity activity) {
        this.activity = activity;
    }

    public void setAdListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Preloads an ad with no listener waiting for it.
     */
    public void load() {
        loadAd(false);
    }

    /**
     * Loads an ad unless one is loaded or loading. With notify the listener hears onAdReady once
     * the ad is there (on the main looper, also for an ad loaded before). Nothing loads in
     * review or with ads removed.
     */
    public void loadAd(boolean notify) {
        AppController controller = AppController.getInstance();
        if (controller.inReview || controller.adsRemoved) {
            return;
        }
        if (nativeAd != null && nativeAd.isAdLoaded()) {
            if (notify) {
                handler.post(this::notifyReady);
            }
            return;
        }
        notifyWhenLoaded |= notify;
        if (nativeAd != null) {
            return;
        }
        Context context = activity != null ? activity : RootApp.getInstance();
        final NativeAd ad = new NativeAd(context, NATIVE_PLACEMENT_ID);
        ad.setAdListener(new AdListenerAdapter() {
            @Override
            public void onAdLoaded(Ad loadedAd) {
                if (nativeAd == ad && notifyWhenLoaded) {
                    notifyWhenLoaded = false;
                    notifyReady();
                }
            }

            @Override
            public void onError(Ad failedAd, AdError adError) {
                if (nativeAd == ad) {
                    nativeAd = null;
                    notifyWhenLoaded = false;
                }
                failedAd.destroy();
            }
        });
        nativeAd = ad;
        ad.loadAd();
    }

    /**
     * Inflates R.layout.native_ads into the container (replacing what it held) and fills it.
     */
    public void placeAd(Activity activity, RelativeLayout container, int index) {
        if (activity == null || container == null || !isReady()) {
            return;
        }
        View view = LayoutInflater.from(activity).inflate(R.layout.native_ads, container, false);
        NativeAdViewHolder holder = new NativeAdViewHolder(view);
        if (fill(holder, index)) {
            container.removeAllViews();
            container.addView(view);
            container.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fills an ad row that already exists, e.g. the search list's ad cell.
     */
    public void placeAdInHolder(Activity activity, NativeAdViewHolder holder, int index) {
        if (holder != null && isReady()) {
            fill(holder, index);
        }
    }

    /**
     * Drops the ad, the activity and the listener.
     */
    public void release() {
        handler.removeCallbacksAndMessages(null);
        if (nativeAd != null) {
            nativeAd.destroy();
            nativeAd = null;
        }
        notifyWhenLoaded = false;
        activity = null;
        listener = null;
    }

    private boolean isReady() {
        return nativeAd != null && nativeAd.isAdLoaded();
    }

    private void notifyReady() {
        if (listener != null && isReady()) {
            listener.onAdReady(INDEX_FACEBOOK);
        }
    }

    /**
     * Shows the sub-layout of the ad's source and its texts; false for an unknown source.
     */
    private boolean fill(NativeAdViewHolder holder, int index) {
        if (index != INDEX_FACEBOOK) {
            return false;
        }
        showWithParents(holder.facebookLayout, holder.itemView);
        setText(holder, holder.appName, nativeAd.getAdvertiserName());
        setText(holder, holder.desc, nativeAd.getAdBodyText());
        setText(holder, holder.cta, nativeAd.getAdCallToAction());
        setText(holder, holder.sponsored, nativeAd.getSponsoredTranslation());
        return true;
    }

    private static void setText(NativeAdViewHolder holder, TextView view, String text) {
        if (view != null) {
            view.setText(text);
            showWithParents(view, holder.itemView);
        }
    }

    /**
     * Makes the view and every parent up to the row's root visible, whichever sub-layout holds it.
     */
    private static void showWithParents(View view, View root) {
        View current = view;
        while (current != null) {
            current.setVisibility(View.VISIBLE);
            if (current == root) {
                break;
            }
            ViewParent parent = current.getParent();
            current = parent instanceof View ? (View) parent : null;
        }
    }
}
