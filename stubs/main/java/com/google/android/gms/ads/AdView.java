/*
 * Stand-in for Google Mobile Ads' AdView (an ad service, not rebuilt): a plain view that fetches no
 * ad. Its ad unit id can be set only once. loadAd answers later on the main thread: onAdLoaded
 * when an ad unit id is set, else onAdFailedToLoad.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdView extends View {
  private AdSize adSize;
  private String adUnitId = "";
  private AdListener adListener;

  public AdView(Context context) {
    super(context);
  }

  public AdSize getAdSize() {
    return adSize;
  }

  public void setAdSize(AdSize adSize) {
    this.adSize = adSize;
  }

  public String getAdUnitId() {
    return adUnitId;
  }

  public void setAdUnitId(String adUnitId) {
    if (!this.adUnitId.isEmpty()) throw new IllegalStateException("The ad unit id can be set only once");
    this.adUnitId = adUnitId;
  }

  public AdListener getAdListener() {
    return adListener;
  }

  public void setAdListener(AdListener adListener) {
    this.adListener = adListener;
  }

  public void loadAd(AdRequest request) {
    new Handler(Looper.getMainLooper()).post(() -> {
      if (adListener == null) return;
      if (adUnitId == null || adUnitId.isEmpty()) adListener.onAdFailedToLoad(new LoadAdError());
      else adListener.onAdLoaded();
    });
  }

  public void destroy() {
    adListener = null;
  }
}
