/*
 * The rating is stored but cannot be read back, unlike the SDK's getMaxAdContentRating.
 */
package com.google.android.gms.ads;

/** Stand-in for the AdMob SDK's request settings (see MobileAds). */
public final class RequestConfiguration {
  public static final String MAX_AD_CONTENT_RATING_G = "G";

  private String maxAdContentRating;

  public static final class Builder {
    private final RequestConfiguration configuration = new RequestConfiguration();

    public Builder setMaxAdContentRating(String rating) {
      configuration.maxAdContentRating = rating;
      return this;
    }

    public RequestConfiguration build() {
      return configuration;
    }
  }
}
