package com.google.android.ump;

/** Stand-in for the consent SDK's form (see UserMessagingPlatform). */
public interface ConsentForm {
  interface OnConsentFormDismissedListener {
    void onConsentFormDismissed(FormError error);
  }
}
