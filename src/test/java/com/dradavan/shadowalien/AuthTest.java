/*
 * Drives the ShadowAuth plugin through the Page harness under Robolectric. A valid sign-in returns
 * an ID token whose claims echo the requested client and nonce, bad input is refused before any
 * chooser opens, overlapping sign-ins are settled by cancel, and each credential exception type
 * maps to a plugin error code. CredentialService.failure is shared static state that makes the
 * next sign-in fail, so it is reset after every test.
 */
package com.dradavan.shadowalien;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.credentials.GetCredentialException;
import android.util.Base64;

import com.dradavan.shadowalien.stubs.CredentialService;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowServiceManager;

@RunWith(RobolectricTestRunner.class)
public class AuthTest {
  private static final String CLIENT = "1234-abc.apps.googleusercontent.com";
  private static final String NONCE = "Nonce_0123456789-abcdefghijklmnopqrstuvwxyz";
  private static final String SIGN_IN = "{\"clientId\":\"" + CLIENT + "\",\"nonce\":\"" + NONCE + "\"}";

  @After
  public void answerAgain() throws Exception {
    CredentialService.failure = null;
  }

  /**
   * Reduces either kind of reply to one comparable string: the data object's JSON on success,
   * otherwise the error's code, so a cancelled sign-in reads as {"cancelled":true}.
   */
  private static String code(JSONObject reply) {
    return reply.optBoolean("success") ? reply.optJSONObject("data").toString() : reply.optJSONObject("error").optString("code");
  }

  @Test
  public void signInGoogleAnswersAnIdTokenForTheClientAndNonce() throws Exception {
    JSONObject reply = new Page().call("ShadowAuth", "signInGoogle", SIGN_IN);
    String token = reply.getJSONObject("data").getString("idToken");
    // The ID token is header.payload.signature, so index 1 of the dot split is the URL-safe Base64
    // payload holding the aud and nonce claims.
    JSONObject claims = new JSONObject(new String(Base64.decode(token.split("\\.")[1], Base64.URL_SAFE), StandardCharsets.UTF_8));
    assertEquals(CLIENT, claims.getString("aud"));
    assertEquals(NONCE, claims.getString("nonce"));
  }

  @Test
  public void badClientIdOrNonceIsRefusedBeforeAnyUi() throws Exception {
    Page page = new Page();
    // A client ID that differs only in its domain, and a nonce as short as "short", are each
    // refused as SIGN_IN_CONFIGURATION.
    assertEquals("SIGN_IN_CONFIGURATION", code(page.call("ShadowAuth", "signInGoogle", "{\"clientId\":\"1234-abc.example.com\",\"nonce\":\"" + NONCE + "\"}")));
    assertEquals("SIGN_IN_CONFIGURATION", code(page.call("ShadowAuth", "signInGoogle", "{\"clientId\":\"" + CLIENT + "\",\"nonce\":\"short\"}")));
  }

  @Test
  public void aSecondSignInIsBusyAndCancelSettlesTheOpenOne() throws Exception {
    Page page = new Page();
    // The chooser count is captured first so the final check measures only this test's openings.
    int opened = CredentialService.opened;
    String first = page.post("ShadowAuth", "signInGoogle", SIGN_IN);
    String second = page.post("ShadowAuth", "signInGoogle", SIGN_IN);
    String cancel = page.post("ShadowAuth", "cancel", "{}");
    String third = page.post("ShadowAuth", "signInGoogle", SIGN_IN);
    // The plugin thread takes all four before the UI thread opens any chooser.
    CountDownLatch handled = new CountDownLatch(1);
    // bridge.execute queues behind the four posted calls, so once the latch opens all four have
    // been taken in order.
    page.activity.getBridge().execute(handled::countDown);
    handled.await();
    assertEquals("SIGN_IN_BUSY", code(page.reply(second)));
    assertTrue(page.reply(cancel).optBoolean("success"));
    // Cancel answers the open sign-in as cancelled rather than as an error, which leaves the third
    // call free to open a chooser and return a token.
    assertEquals("{\"cancelled\":true}", code(page.reply(first)));
    assertTrue(page.reply(third).getJSONObject("data").has("idToken"));
    assertEquals("only the sign-in after cancel opens the chooser", opened + 1, CredentialService.opened);
    assertTrue(page.call("ShadowAuth", "signOut", "{}").optBoolean("success"));
  }

  @Test
  public void eachProviderErrorIsMapped() throws Exception {
    // Each row is the exception type, its message and the expected result; the type doubles as the
    // assertion message so a failure names its row.
    String[][] cases = {
      {GetCredentialException.TYPE_USER_CANCELED, "dismissed", "{\"cancelled\":true}"},
      {GetCredentialException.TYPE_UNKNOWN, "[10] ", "GOOGLE_CONFIGURATION"},
      {GetCredentialException.TYPE_NO_CREDENTIAL, "no account", "GOOGLE_NO_ACCOUNT"},
      {GetCredentialException.TYPE_INTERRUPTED, "interrupted", "GOOGLE_PROVIDER_ERROR"},
    };
    Page page = new Page();
    for (String[] answer : cases) {
      CredentialService.failure = new GetCredentialException(answer[0], answer[1]);
      assertEquals(answer[0], answer[2], code(page.call("ShadowAuth", "signInGoogle", SIGN_IN)));
    }
  }

  @Test
  public void noCredentialServiceIsProviderUnavailable() throws Exception {
    // The credential service is marked unavailable before the Page builds the activity.
    ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false);
    assertEquals("GOOGLE_PROVIDER_UNAVAILABLE", code(new Page().call("ShadowAuth", "signInGoogle", SIGN_IN)));
  }
}
