/*
 * Plain stand-in for the Facebook Audience Network SDK interface com.facebook.ads.AdListener;
 * only the members this project calls.
 */
package com.facebook.ads;

/**
 * Load result of an ad unit.
 */
public interface AdListener {
    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);
}
