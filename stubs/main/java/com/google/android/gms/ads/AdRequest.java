package com.google.android.gms.ads;

/** Stand-in for the AdMob SDK's ad request (see MobileAds). */
public final class AdRequest {
  public static final int ERROR_CODE_NETWORK_ERROR = 2;
  public static final int ERROR_CODE_NO_FILL = 3;

  public static final class Builder {
    public AdRequest build() {
      return new AdRequest();
    }
  }
}
