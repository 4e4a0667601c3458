package com.google.android.gms.ads.initialization;

/** Stand-in for the AdMob SDK's start-up listener (see MobileAds). */
public interface OnInitializationCompleteListener {
  void onInitializationComplete(InitializationStatus status);
}
