/*
 * Plain stand-in for the Facebook Audience Network SDK interface
 * com.facebook.ads.NativeAdListener; only the members this project implements.
 */
package com.facebook.ads;

/**
 * Load result and interaction events of a native ad.
 */
public interface NativeAdListener extends AdListener {
    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);

    void onMediaDownloaded(Ad ad);
}
