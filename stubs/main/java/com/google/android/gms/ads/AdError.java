package com.google.android.gms.ads;

/** Stand-in for the AdMob SDK's error (see MobileAds). */
public class AdError {
  private final int code;

  public AdError(int code) {
    this.code = code;
  }

  public int getCode() {
    return code;
  }
}
