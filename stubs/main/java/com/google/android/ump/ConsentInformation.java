/*
 * Stand-in for the User Messaging Platform's ConsentInformation (a consent service, not rebuilt).
 * The status is kept in the app's shared preferences: UNKNOWN until the first update, then
 * REQUIRED, with a form available, until the user answers the form (OBTAINED).
 */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {
  private static final String STATUS = "status";
  private final SharedPreferences preferences;

  ConsentInformation(Context context) {
    preferences = context.getSharedPreferences("ump_consent", Context.MODE_PRIVATE);
  }

  public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
      OnConsentInfoUpdateSuccessListener success, OnConsentInfoUpdateFailureListener failure) {
    new Handler(Looper.getMainLooper()).post(() -> {
      if (!preferences.contains(STATUS)) setConsentStatus(ConsentStatus.REQUIRED);
      success.onConsentInfoUpdateSuccess();
    });
  }

  public boolean isConsentFormAvailable() {
    return preferences.contains(STATUS);
  }

  public int getConsentStatus() {
    return preferences.getInt(STATUS, ConsentStatus.UNKNOWN);
  }

  void setConsentStatus(int status) {
    preferences.edit().putInt(STATUS, status).apply();
  }

  public interface ConsentStatus {
    int UNKNOWN = 0;
    int NOT_REQUIRED = 1;
    int REQUIRED = 2;
    int OBTAINED = 3;
  }

  public interface OnConsentInfoUpdateSuccessListener {
    void onConsentInfoUpdateSuccess();
  }

  public interface OnConsentInfoUpdateFailureListener {
    void onConsentInfoUpdateFailure(FormError error);
  }
}
