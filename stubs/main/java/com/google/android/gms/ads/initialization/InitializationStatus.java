package com.google.android.gms.ads.initialization;

/** Stand-in for the AdMob SDK's start-up status (see MobileAds). */
public interface InitializationStatus {}
