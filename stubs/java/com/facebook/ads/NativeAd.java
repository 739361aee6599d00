/*
 * Plain stand-in for the Facebook Audience Network SDK class com.facebook.ads.NativeAd; only the
 * members this project calls. Its plain ad is a fixed set of texts.
 */
package com.facebook.ads;

import android.content.Context;

/**
 * A native ad: the app draws its texts itself. loadAd reports onAdLoaded on the main looper.
 */
public class NativeAd extends PlainAd<NativeAdListener> {
    public NativeAd(Context context, String placementId) {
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
}
