/*
 * Forwards sign-in, cancel and sign-out to one GoogleSignIn instance; cancel and sign-out resolve
 * at once, and any open sign-in is resolved as cancelled before sign-out clears credential state
 * or the plugin is destroyed.
 */
package com.dradavan.shadowalien;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "ShadowAuth")
public class ShadowAuthPlugin extends Plugin {
  private final GoogleSignIn google = new GoogleSignIn();

  @PluginMethod
  public void signInGoogle(PluginCall call) {
    google.start(getActivity(), call);
  }

  @PluginMethod
  public void cancel(PluginCall call) {
    google.cancel();
    call.resolve();
  }

  @PluginMethod
  public void signOut(PluginCall call) {
    google.cancel();
    GoogleSignIn.clear(getActivity());
    call.resolve();
  }

  @Override
  protected void handleOnDestroy() {
    google.cancel();
    super.handleOnDestroy();
  }
}
