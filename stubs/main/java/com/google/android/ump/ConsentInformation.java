/*
 * Consent updates always succeed on the main looper. canRequestAds and the privacy status are
 * fixed values, whatever the SDK would report.
 */
package com.google.android.ump;

import android.app.Activity;

/** Stand-in for the consent SDK's consent state (see UserMessagingPlatform). */
public final class ConsentInformation {
  public enum PrivacyOptionsRequirementStatus { NOT_REQUIRED, REQUIRED }

  public interface OnConsentInfoUpdateSuccessListener {
    void onConsentInfoUpdateSuccess();
  }

  public interface OnConsentInfoUpdateFailureListener {
    void onConsentInfoUpdateFailure(FormError error);
  }

  public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters parameters,
      OnConsentInfoUpdateSuccessListener success, OnConsentInfoUpdateFailureListener failure) {
    UserMessagingPlatform.main().post(success::onConsentInfoUpdateSuccess);
  }

  public boolean canRequestAds() {
    return true;
  }

  public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
    return PrivacyOptionsRequirementStatus.REQUIRED;
  }
}
