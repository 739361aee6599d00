package tube.free.downloader.appsetting;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

/**
 * Loads one banner ad for a screen and places it in the screen's ad container. Events go to the
 * listener as (TYPE_BANNER, the banner View) or (TYPE_ERROR, the error message).
 */
public class AdManager {
    public static final int TYPE_BANNER = 1;
    public static final int TYPE_ERROR = 2;

    private static final String BANNER_PLACEMENT_ID = "YOUR_FACEBOOK_BANNER_ID";

    /**
     * Receives the ad events of this manager.
     */
    public interface AdListener {
        void onAdEvent(int type, Object data);
    }

    /** True once the banner has loaded. */
    public boolean loaded;
    /** Set by a screen whose native ad took the list's ad slot. */
    public boolean nativeLoaded;

    private final Activity activity;
    private final RelativeLayout container;
    private AdListener listener;
    private boolean autoShow;
    private AdView adView;

    public AdManager(Activity activity, RelativeLayout container) {
        this.activity = activity;
        this.container = container;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * With autoShow the banner goes into the container given to the constructor as soon as it
     * loads.
     */
    public void setAutoShow(boolean autoShow) {
        this.autoShow = autoShow;
    }

    /**
     * Loads a banner of about heightDp (50, 90 or 250 dp, the largest that fits). Nothing loads
     * in review or with ads removed.
     */
    public void loadAd(int heightDp) {
        AppController controller = AppController.getInstance();
        if (controller.inReview || controller.adsRemoved) {
            return;
        }
        if (adView != null) {
            adView.destroy();
        }
        loaded = false;
        final AdView banner = new AdView(activity, BANNER_PLACEMENT_ID, sizeFor(heightDp));
        banner.setAdListener(new com.facebook.ads.AdListener() {
            @Override
            public void onAdLoaded(Ad ad) {
                loaded = true;
                if (autoShow) {
                    showAd(TYPE_BANNER, banner, container);
                }
                if (listener != null) {
                    listener.onAdEvent(TYPE_BANNER, banner);
                }
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                loaded = false;
                if (listener != null) {
                    listener.onAdEvent(TYPE_ERROR, adError.getErrorMessage());
                }
            }
        });
        adView = banner;
        banner.loadAd();
    }

    /**
     * For TYPE_BANNER puts the banner view (data) alone into the container; other types show
     * nothing.
     */
    public void showAd(int type, Object data, RelativeLayout container) {
        if (type != TYPE_BANNER || !(data instanceof View) || container == null) {
            return;
        }
        View view = (View) data;
        if (view.getParent() == container && container.getChildCount() == 1) {
            return;
        }
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        container.removeAllViews();
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        container.addView(view, params);
        container.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the loaded banner again in the container.
     */
    public void refreshAd(RelativeLayout container) {
        if (loaded && adView != null) {
            showAd(TYPE_BANNER, adView, container);
        }
    }

    public void release() {
        if (adView != null) {
            if (adView.getParent() instanceof ViewGroup) {
                ((ViewGroup) adView.getParent()).removeView(adView);
            }
            adView.destroy();
            adView = null;
        }
        loaded = false;
        listener = null;
    }

    private static AdSize sizeFor(int heightDp) {
        if (heightDp >= 250) {
            return AdSize.RECTANGLE_HEIGHT_250;
        } else if (heightDp >= 90) {
            return AdSize.BANNER_HEIGHT_90;
        }
        return AdSize.BANNER_HEIGHT_50;
    }
}
