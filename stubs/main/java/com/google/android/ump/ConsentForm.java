/*
 * Stand-in for the User Messaging Platform's ConsentForm (a consent service, not rebuilt): showing
 * it plays a user who gives consent at once, records OBTAINED, and calls the dismissed listener.
 */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class ConsentForm {
  private final Context context;

  ConsentForm(Context context) {
    this.context = context;
  }

  public void show(Activity activity, OnConsentFormDismissedListener dismissed) {
    new ConsentInformation(context).setConsentStatus(ConsentInformation.ConsentStatus.OBTAINED);
    new Handler(Looper.getMainLooper()).post(() -> dismissed.onConsentFormDismissed(null));
  }

  public interface OnConsentFormDismissedListener {
    void onConsentFormDismissed(FormError error);
  }
}
