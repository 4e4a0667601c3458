package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

/**
 * Stand-in for the AdMob SDK's rewarded ad. Only the SDK's published test unit fills, after a
 * short load; any other unit gets no fill, as from an ad server that doesn't serve it. The viewer
 * always watches to the end: the reward comes, then the ad is dismissed.
 */
public final class RewardedAd {
  private static final String TEST_UNIT = "ca-app-pub-3940256099942544/5224354917";

  private FullScreenContentCallback callback;

  public static void load(Context context, String unit, AdRequest request, RewardedAdLoadCallback callback) {
    new Handler(Looper.getMainLooper()).postDelayed(() -> {
      if (TEST_UNIT.equals(unit)) callback.onAdLoaded(new RewardedAd());
      else callback.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_NO_FILL));
    }, 2000);
  }

  public void setServerSideVerificationOptions(ServerSideVerificationOptions options) {}

  public void setFullScreenContentCallback(FullScreenContentCallback callback) {
    this.callback = callback;
  }

  public void show(Activity activity, OnUserEarnedRewardListener listener) {
    new Handler(Looper.getMainLooper()).post(() -> {
      listener.onUserEarnedReward(new RewardItem() {});
      if (callback != null) callback.onAdDismissedFullScreenContent();
    });
  }
}
