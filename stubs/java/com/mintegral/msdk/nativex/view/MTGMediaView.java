/*
 * Plain stand-in for the Mintegral SDK view com.mintegral.msdk.nativex.view.MTGMediaView; only
 * the members this project calls. It is an empty frame (a stand-in has no media to play).
 */
package com.mintegral.msdk.nativex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Media area of a native ad row; layouts inflate it.
 */
public class MTGMediaView extends FrameLayout {
    public MTGMediaView(Context context) {
        super(context);
    }

    public MTGMediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Whether a tap on the media may open it full screen; a stand-in has nothing to open.
     */
    public void setIsAllowFullScreen(boolean allowFullScreen) {
    }
}
