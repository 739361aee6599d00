/*
 * Holds the views of one native ad row in a RecyclerView list. The constructor looks up each
 * layout, image and text view once from the item view and keeps them in public fields for whatever
 * binds the ad. It also turns off full screen on the media view and hides four of the layouts, so
 * each of them starts out hidden until it is made visible.
 */
package tube.free.downloader.appsetting;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mintegral.msdk.nativex.view.MTGMediaView;

import tube.free.downloader.R;

public class NativeAdViewHolder extends RecyclerView.ViewHolder {
    public LinearLayout superLayout,mainLayout,admobLayout,facebookLayout,bannerLayout,imageLayout;
    public ImageView icon,image,adChoice;
    public TextView appName, desc, cta, sponsored;
    public MTGMediaView mediaView;

    public NativeAdViewHolder(View itemView) {
        super(itemView);
        superLayout=itemView.findViewById(R.id.super_layout);
        mainLayout=itemView.findViewById(R.id.native_main_layout);
        admobLayout=itemView.findViewById(R.id.native_admob_layout);
        facebookLayout=itemView.findViewById(R.id.native_facebook_layout);
        bannerLayout=itemView.findViewById(R.id.admob_Banner_layout);
        imageLayout=itemView.findViewById(R.id.native_image_layout);
        icon = itemView.findViewById(R.id.native_icon);
        image = itemView.findViewById(R.id.native_image);
        adChoice=itemView.findViewById(R.id.adChoice);
        appName = itemView.findViewById(R.id.native_app_name);
        desc = itemView.findViewById(R.id.native_desc);
        cta = itemView.findViewById(R.id.native_cta);
        sponsored = itemView.findViewById(R.id.sponsored);
        mediaView = itemView.findViewById(R.id.mintegral_mediaview);
        // The media view is read straight after lookup, so the item layout must contain the
        // mintegral_mediaview id or this line throws a NullPointerException.
        mediaView.setIsAllowFullScreen(false);
        // Only these four layouts start hidden; superLayout and imageLayout keep whatever
        // visibility the layout file gives them.
        mainLayout.setVisibility(View.GONE);
        admobLayout.setVisibility(View.GONE);
        facebookLayout.setVisibility(View.GONE);
        bannerLayout.setVisibility(View.GONE);
    }
}
