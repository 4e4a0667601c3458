/*
 * Starts the game's Capacitor bridge activity with six native plugins registered.
 */
package com.dradavan.shadowalien;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Registration comes before super.onCreate, which builds the bridge from the plugins
    // registered so far.
    registerPlugin(ShadowAudioPlugin.class);
    registerPlugin(ShadowAuthPlugin.class);
    registerPlugin(ShadowBillingPlugin.class);
    registerPlugin(ShadowRewardedPlugin.class);
    registerPlugin(ShadowStoragePlugin.class);
    registerPlugin(ShadowNotificationsPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
