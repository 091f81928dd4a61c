/*
 * Stand-in for Google Mobile Ads' AdRequest (an ad service, not rebuilt): no ad is fetched, so the
 * network extras go nowhere.
 */
package com.google.android.gms.ads;

import android.os.Bundle;

public class AdRequest {
  public static class Builder {
    public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
      return this;
    }

    public AdRequest build() {
      return new AdRequest();
    }
  }
}
