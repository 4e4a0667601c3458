package com.dradavan.shadowalien;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dradavan.shadowalien";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 22;
  public static final String VERSION_NAME = "1.12.1";
  public static final boolean PLAY_BILLING_ENABLED = true;
  public static final boolean ADMOB_TEST_ADS = false;
  public static final String ADMOB_REWARDED_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
}
