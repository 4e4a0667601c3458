package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

/**
 * Stand-in for the AdMob SDK, which isn't served here and whose ad server can't be reached. Only
 * the SDK's published test unit fills (see rewarded.RewardedAd); answers come on the main looper.
 */
public final class MobileAds {
  public static void setRequestConfiguration(RequestConfiguration requestConfiguration) {}

  public static void initialize(Context context, OnInitializationCompleteListener listener) {
    new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(new InitializationStatus() {}));
  }
}
