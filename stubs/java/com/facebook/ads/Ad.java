/*
 * Plain stand-in for the Facebook Audience Network SDK class com.facebook.ads.Ad; only the
 * members this project calls.
 */
package com.facebook.ads;

/**
 * Common face of every ad unit: it loads once and is destroyed when its screen goes away.
 */
public interface Ad {
    void loadAd();

    void destroy();
}
