package com.dradavan.shadowalien.stubs;

import android.app.Application;
import android.content.pm.PackageInfo;

import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.security.Security;

import org.robolectric.shadows.ShadowWebView;

/**
 * The host's part of every test and of the start example: puts in place the device pieces that
 * Robolectric lacks, as a device has them before the app starts. WorkManager, which the device
 * starts from the manifest's InitializationProvider, is work-testing's, driven by the tests.
 */
public class HostApplication extends Application {
  @Override
  public void onCreate() {
    super.onCreate();
    if (Security.getProvider(DeviceKeyStore.NAME) == null) Security.addProvider(new DeviceKeyStore());
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "130.0.6723.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
    WorkManagerTestInitHelper.initializeTestWorkManager(this,
      new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
  }
}
