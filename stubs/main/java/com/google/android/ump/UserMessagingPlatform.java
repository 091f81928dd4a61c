/*
 * Stand-in for Google's User Messaging Platform (a consent service, not rebuilt). Answers come later
 * on the main thread, as the service's do. See ConsentInformation for where the answer is kept.
 */
package com.google.android.ump;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UserMessagingPlatform {
  public static ConsentInformation getConsentInformation(Context context) {
    return new ConsentInformation(context);
  }

  public static void loadConsentForm(Context context, OnConsentFormLoadSuccessListener success,
      OnConsentFormLoadFailureListener failure) {
    new Handler(Looper.getMainLooper()).post(() -> success.onConsentFormLoadSuccess(new ConsentForm(context)));
  }

  public interface OnConsentFormLoadSuccessListener {
    void onConsentFormLoadSuccess(ConsentForm form);
  }

  public interface OnConsentFormLoadFailureListener {
    void onConsentFormLoadFailure(FormError error);
  }
}
