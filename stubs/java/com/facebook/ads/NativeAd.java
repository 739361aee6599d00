/*
 * Plain stand-in for the Facebook Audience Network SDK class com.facebook.ads.NativeAd; only the
 * members this project calls. Its plain ad is a fixed set of texts.
 */
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * A native ad: the app draws its texts itself. loadAd reports onAdLoaded on the main looper.
 */
public class NativeAd implements Ad {
    private NativeAdListener listener;
    private boolean loaded;
    private boolean destroyed;

    public NativeAd(Context context, String placementId) {
    }

    public void setAdListener(NativeAdListener listener) {
        this.listener = listener;
    }

    @Override
    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(this::onLoaded);
    }

    private void onLoaded() {
        if (destroyed) {
            return;
        }
        loaded = true;
        if (listener != null) {
            listener.onAdLoaded(this);
        }
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public String getAdvertiserName() {
        return "Sample Advertiser";
    }

    public String getAdBodyText() {
        return "A plain ad shown in place of a real one.";
    }

    public String getAdCallToAction() {
        return "Learn More";
    }

    public String getSponsoredTranslation() {
        return "Sponsored";
    }

    @Override
    public void destroy() {
        destroyed = true;
        loaded = false;
        listener = null;
    }
}
