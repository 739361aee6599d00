/*
 * Part of the plain stand-in for the Facebook Audience Network SDK (not an SDK class): what the
 * stand-in ad units share. Loading reports onAdLoaded on the main looper.
 */
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

/**
 * An ad unit that loads once, reports to its listener, and is dropped by destroy.
 */
abstract class PlainAd<L extends AdListener> implements Ad {
    L listener;
    private boolean loaded;
    private boolean destroyed;

    public void setAdListener(L listener) {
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

    /** Takes the loaded ad for showing: true once per load. */
    boolean takeLoaded() {
        boolean was = loaded && !destroyed;
        loaded = false;
        return was;
    }

    @Override
    public void destroy() {
        destroyed = true;
        loaded = false;
        listener = null;
    }

    /** The plain ad: a box saying "Ad". */
    static TextView label(Context context) {
        TextView label = new TextView(context);
        label.setText("Ad");
        label.setGravity(Gravity.CENTER);
        label.setTextColor(Color.BLACK);
        label.setBackgroundColor(Color.rgb(255, 193, 7));
        return label;
    }
}
