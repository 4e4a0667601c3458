package com.google.android.gms.ads;

/** Stand-in for the AdMob SDK's load error (see MobileAds). */
public final class LoadAdError extends AdError {
  public LoadAdError(int code) {
    super(code);
  }
}
