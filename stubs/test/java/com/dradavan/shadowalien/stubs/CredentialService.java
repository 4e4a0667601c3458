package com.dradavan.shadowalien.stubs;

import android.content.Context;
import android.credentials.ClearCredentialStateException;
import android.credentials.ClearCredentialStateRequest;
import android.credentials.Credential;
import android.credentials.CredentialManager;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;
import android.util.Base64;

import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.Executor;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's Google account service behind Credential Manager: a Robolectric shadow
 * of the framework's CredentialManager, holding one Google account. A request is answered with a
 * Google ID token credential whose token names the client id and nonce asked for, unless a test
 * has set the failure to give instead.
 */
@Implements(value = CredentialManager.class, minSdk = 34)
public class CredentialService {
  private static final String OPTION = "com.google.android.libraries.identity.googleid.siwg.";
  public static final String ACCOUNT = "shadow.player@gmail.com";
  /** When set, the next requests fail with it, e.g. TYPE_USER_CANCELED for a dismissed chooser. */
  public static GetCredentialException failure;
  /** How many requests have opened the account chooser. */
  public static int opened;

  @Implementation
  protected void getCredential(Context context, GetCredentialRequest request, CancellationSignal cancellation,
      Executor executor, OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback) {
    // As on a device, a request whose signal is already cancelled opens nothing and is not answered.
    if (cancellation != null && cancellation.isCanceled()) return;
    opened++;
    GetCredentialException error = failure;
    if (error != null) {
      executor.execute(() -> callback.onError(error));
      return;
    }
    Bundle asked = request.getCredentialOptions().get(0).getCredentialRetrievalData();
    String claims = new JSONObject(Map.of(
      "iss", "https://accounts.google.com",
      "sub", ACCOUNT,
      "aud", asked.getString(OPTION + "BUNDLE_KEY_SERVER_CLIENT_ID", ""),
      "nonce", asked.getString(OPTION + "BUNDLE_KEY_NONCE", ""))).toString();
    String token = encode("{\"alg\":\"none\"}") + "." + encode(claims) + ".";
    GoogleIdTokenCredential credential = new GoogleIdTokenCredential.Builder().setId(ACCOUNT).setIdToken(token).build();
    executor.execute(() -> callback.onResult(
      new GetCredentialResponse(new Credential(credential.getType(), credential.getData()))));
  }

  private static String encode(String json) {
    return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
  }

  @Implementation
  protected void clearCredentialState(ClearCredentialStateRequest request, CancellationSignal cancellation,
      Executor executor, OutcomeReceiver<Void, ClearCredentialStateException> callback) {
    executor.execute(() -> callback.onResult(null));
  }
}
