package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for Google's User Messaging Platform (consent) SDK, which isn't served here. Consent
 * needs no form and ads may be requested; privacy options are required, and their form closes
 * without an error. Answers come on the main looper.
 */
public final class UserMessagingPlatform {
  private static final ConsentInformation INFORMATION = new ConsentInformation();

  static Handler main() {
    return new Handler(Looper.getMainLooper());
  }

  public static ConsentInformation getConsentInformation(Context context) {
    return INFORMATION;
  }

  public static void loadAndShowConsentFormIfRequired(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
    main().post(() -> listener.onConsentFormDismissed(null));
  }

  public static void showPrivacyOptionsForm(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
    main().post(() -> listener.onConsentFormDismissed(null));
  }
}
