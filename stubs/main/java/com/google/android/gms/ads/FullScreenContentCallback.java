package com.google.android.gms.ads;

/** Stand-in for the AdMob SDK's full-screen callback (see MobileAds). */
public abstract class FullScreenContentCallback {
  public void onAdDismissedFullScreenContent() {}

  public void onAdFailedToShowFullScreenContent(AdError error) {}
}
