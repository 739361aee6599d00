package tube.free.downloader.appsetting;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAdListener;
import com.mintegral.msdk.out.Campaign;
import com.mintegral.msdk.out.Frame;
import com.mintegral.msdk.out.NativeListener;

import java.util.List;

/**
 * Empty implementation of both the Facebook and Mintegral native ad listeners, so a caller
 * overrides only the callbacks it needs.
 */
public class AdListenerAdapter implements NativeAdListener ,NativeListener.NativeAdListener {
  @Override
  public void onAdLoaded(Ad ad) {

  }

  /**
   * Triggered when the impression is logged
   */
  @Override
  public void onLoggingImpression(int i) {

  }


  /**
   * Triggered when the ad is clicked
   */
  @Override
  public void onAdClicked(Ad ad) {

  }

  /**
   * Triggered when the impression is logged
   * @param ad current Ad
   */
  @Override
  public void onLoggingImpression(Ad ad) {

  }

  @Override
  public void onMediaDownloaded(Ad ad) {

  }

  /**
   * This is the Mintegral overload of onAdLoaded; the Facebook one above takes a single Ad.
   */
  @Override
  public void onAdLoaded(List<Campaign> campaigns, int nativeType) {

  }

  @Override
  public void onAdLoadError(String message) {

  }

  @Override
  public void onAdFramesLoaded(List<Frame> list) {

  }

  @Override
  public void onAdClick(Campaign campaign) {

  }

  @Override
  public void onError(Ad ad, AdError adError) {

  }
}
