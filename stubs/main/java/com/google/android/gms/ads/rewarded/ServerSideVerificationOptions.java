package com.google.android.gms.ads.rewarded;

/** Stand-in for the AdMob SDK's reward verification data (see RewardedAd). */
public final class ServerSideVerificationOptions {
  private String customData;

  public static final class Builder {
    private final ServerSideVerificationOptions options = new ServerSideVerificationOptions();

    public Builder setCustomData(String customData) {
      options.customData = customData;
      return this;
    }

    public ServerSideVerificationOptions build() {
      return options;
    }
  }
}
