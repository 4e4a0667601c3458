/*
 * Runs one Google sign-in at a time through the Credential Manager and settles the plugin call it
 * was started with. start checks the client id and nonce, records the call and a cancellation
 * signal under the object lock, then builds and sends the request on the UI thread. Results and
 * errors come back on the main executor. Every outcome goes through finish, which settles a call
 * only while it is still the active one, so a result that arrives after cancel is dropped. clear
 * is static and touches no shared state.
 */
package com.dradavan.shadowalien;

import android.app.Activity;
import android.os.CancellationSignal;

import androidx.core.content.ContextCompat;
import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.Locale;

final class GoogleSignIn {

  /**
   * The call waiting for a result, or null when no sign-in is open; start sets it, and finish and
   * cancel clear it, all under the lock.
   */
  private PluginCall active;
  /**
   * Signal handed to the pending request; cleared together with active so cancel reaches only the
   * current request.
   */
  private CancellationSignal cancellation;

  /**
   * Rejects at once when another sign-in is open or the inputs fail their format checks; otherwise
   * returns right away and settles the call later from a callback or from cancel.
   */
  synchronized void start(final Activity activity, final PluginCall call) {
    if (active != null) {
      call.reject("Sign-in is already open.", "SIGN_IN_BUSY");
      return;
    }

    // Missing values default to empty strings, which fail the patterns below and so end in the
    // configuration rejection.
    final String clientId = call.getString("clientId", "");
    final String nonce = call.getString("nonce", "");
    // The nonce must be exactly 43 characters of letters, digits, underscore or hyphen, so a 42-
    // or 44-character value is rejected; the client id must be letters, digits or hyphens followed
    // by the fixed suffix.
    if (!clientId.matches("[A-Za-z0-9-]+\\.apps\\.googleusercontent\\.com")
        || !nonce.matches("[A-Za-z0-9_-]{43}")) {
      call.reject(
        "Google sign-in is unavailable. Please try again.",
        "SIGN_IN_CONFIGURATION"
      );
      return;
    }

    // These are set under the lock before the UI thread is posted to, so a cancel that arrives
    // before the request starts still finds and settles this call. The request takes this call's
    // own signal, so after such a cancel it opens nothing.
    final CancellationSignal signal = new CancellationSignal();
    active = call;
    cancellation = signal;
    activity.runOnUiThread(() -> {
      try {
        GetSignInWithGoogleOption option = new GetSignInWithGoogleOption.Builder(clientId)
          .setNonce(nonce)
          .build();
        GetCredentialRequest request = new GetCredentialRequest.Builder()
          .addCredentialOption(option)
          .build();
        // Callbacks run on the main executor, and each path ends in finish with this call, so the
        // active check there decides whether the outcome still counts.
        CredentialManager.create(activity).getCredentialAsync(
          activity,
          request,
          signal,
          ContextCompat.getMainExecutor(activity),
          new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
            @Override
            public void onResult(GetCredentialResponse response) {
              try {
                // Any credential that is not a custom Google ID token credential is turned into an
                // exception so the catch below reports one generic failure.
                if (!(response.getCredential() instanceof CustomCredential)) {
                  throw new IllegalArgumentException();
                }

                CustomCredential credential = (CustomCredential) response.getCredential();
                if (!GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
                  .equals(credential.getType())) {
                  throw new IllegalArgumentException();
                }

                // createFrom can throw on malformed data; that also lands in the catch and rejects
                // with the default code.
                GoogleIdTokenCredential token = GoogleIdTokenCredential.createFrom(
                  credential.getData()
                );
                JSObject result = new JSObject();
                result.put("idToken", token.getIdToken());
                finish(call, result, null);
              } catch (Exception error) {
                finish(
                  call,
                  null,
                  "Google could not complete sign-in. Please try again."
                );
              }
            }

            @Override
            public void onError(GetCredentialException error) {
              // A user cancel resolves with cancelled true instead of rejecting, the same shape
              // cancel produces.
              if (error instanceof GetCredentialCancellationException) {
                JSObject result = new JSObject();
                result.put("cancelled", true);
                finish(call, result, null);
                return;
              }

              // The message text is checked before the class name, so a configuration message
              // wins. Example: a NoCredentialException whose message mentions the developer
              // console is reported as GOOGLE_CONFIGURATION. String.valueOf turns a null message
              // into the text null, so toLowerCase cannot fail here.
              String failure = error.getClass().getSimpleName();
              String detail = String.valueOf(error.getMessage()).toLowerCase(Locale.ROOT);
              if (detail.contains("developer console")
                  || detail.contains("not correctly configured")
                  || detail.contains("[10]")) {
                finish(
                  call,
                  null,
                  "Google could not verify this Android build's setup. (G_CONFIG)",
                  "GOOGLE_CONFIGURATION"
                );
                return;
              }
              // Class names are compared as strings, so a subclass with a different simple name
              // falls through to the generic provider error.
              if (failure.equals("NoCredentialException")) {
                finish(
                  call,
                  null,
                  "No Google account was available. Check the Google accounts in Android settings. (G_ACCOUNT)",
                  "GOOGLE_NO_ACCOUNT"
                );
                return;
              }
              if (failure.equals("GetCredentialProviderConfigurationException")
                  || failure.equals("GetCredentialUnsupportedException")) {
                finish(
                  call,
                  null,
                  "Google account services are unavailable. Update Google Play services and try again. (G_PROVIDER)",
                  "GOOGLE_PROVIDER_UNAVAILABLE"
                );
                return;
              }
              finish(
                call,
                null,
                "Google could not open sign-in. Please try again. (G_PROVIDER_ERROR)",
                "GOOGLE_PROVIDER_ERROR"
              );
            }
          }
        );
      } catch (Exception error) {
        // Exceptions while building or sending the request reject with the default code
        // GOOGLE_SIGN_IN_FAILED.
        finish(call, null, "Google sign-in is unavailable. Please try again.");
      }
    });
  }

  /**
   * Used for failures without a specific code; rejects with GOOGLE_SIGN_IN_FAILED.
   */
  private synchronized void finish(
    PluginCall call,
    JSObject result,
    String error
  ) {
    finish(call, result, error, "GOOGLE_SIGN_IN_FAILED");
  }

  private synchronized void finish(
    PluginCall call,
    JSObject result,
    String error,
    String errorCode
  ) {
    // Identity check: a late callback for a call that cancel already settled does nothing, so each
    // call is settled only once.
    if (active != call) return;
    active = null;
    cancellation = null;
    if (error == null) {
      call.resolve(result);
    } else {
      call.reject(error, errorCode);
    }
  }

  /**
   * Fires the signal so the pending request is cancelled, then resolves the active call with
   * cancelled true itself; a later callback for that call fails the check in finish. With no
   * sign-in open it does nothing.
   */
  synchronized void cancel() {
    if (cancellation != null) cancellation.cancel();
    if (active != null) {
      JSObject result = new JSObject();
      result.put("cancelled", true);
      PluginCall call = active;
      active = null;
      cancellation = null;
      call.resolve(result);
    }
  }

  /**
   * Asks the Credential Manager to clear stored credential state; the result and errors are
   * ignored, and an exception while starting the request is swallowed.
   */
  static void clear(Activity activity) {
    try {
      CredentialManager.create(activity).clearCredentialStateAsync(
        new ClearCredentialStateRequest(),
        null,
        ContextCompat.getMainExecutor(activity),
        new CredentialManagerCallback<Void, ClearCredentialException>() {
          @Override
          public void onResult(Void result) {}

          @Override
          public void onError(ClearCredentialException error) {}
        }
      );
    } catch (Exception ignored) {
      // Clearing stored credentials is best effort.
    }
  }
}
