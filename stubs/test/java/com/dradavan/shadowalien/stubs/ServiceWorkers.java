package com.dradavan.shadowalien.stubs;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the WebView provider's service worker controller, which Robolectric has no
 * provider for: it takes the bridge's client and runs no service workers.
 */
@Implements(ServiceWorkerController.class)
public class ServiceWorkers {
  @Implementation
  protected static ServiceWorkerController getInstance() {
    return new ServiceWorkerController() {
      @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
        return null;
      }

      @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
    };
  }
}
