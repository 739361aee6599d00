/*
 * Plain stand-in for the Facebook Audience Network SDK class com.facebook.ads.AdView; only the
 * members this project calls. It "loads" a plain ad: a coloured box saying "Ad".
 */
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A banner view. loadAd fills it with the plain ad and reports onAdLoaded on the main looper.
 */
public class AdView extends FrameLayout implements Ad {
    private final AdSize adSize;
    private AdListener listener;
    private boolean destroyed;

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        this.adSize = adSize;
    }

    public void setAdListener(AdListener listener) {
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
        TextView label = PlainAd.label(getContext());
        int heightPx = Math.round(adSize.getHeight() * getResources().getDisplayMetrics().density);
        removeAllViews();
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, heightPx));
        if (listener != null) {
            listener.onAdLoaded(this);
        }
    }

    @Override
    public void destroy() {
        destroyed = true;
        listener = null;
        removeAllViews();
    }
}
