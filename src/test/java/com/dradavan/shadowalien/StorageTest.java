/*
 * Drives the ShadowStorage bridge through Page calls under Robolectric and checks both the answers
 * and the raw SharedPreferences file behind them. Each test makes its own Page. The helpers build
 * request JSON and read data.value back. The tests pin the accepted keys, the size limit for
 * values, the v1: stored prefix, and the refusal of values that were copied or altered.
 */
package com.dradavan.shadowalien;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {
  static String set(String key, String value) {
    return "{\"key\":\"" + key + "\",\"value\":\"" + value + "\"}";
  }

  /**
   * Returns data.value from a get answer; a key with nothing stored reads as JSONObject.NULL, as
   * the first test expects.
   */
  static Object get(Page page, String key) throws Exception {
    return page.call("ShadowStorage", "get", "{\"key\":\"" + key + "\"}").getJSONObject("data").get("value");
  }

  @Test
  public void eachKeyIsStoredEncryptedReadBackAndRemoved() throws Exception {
    Page page = new Page();
    assertEquals(JSONObject.NULL, get(page, "token"));
    for (String key : new String[] {"token", "recovery", "googlePending", "rewardedPending"}) {
      assertTrue(page.call("ShadowStorage", "set", set(key, "value of " + key)).getBoolean("success"));
      assertEquals("value of " + key, get(page, key));
    }
    // The stored recovery entry must start with the v1: prefix and must not contain the plaintext,
    // so the value on disk is not readable as written.
    String stored = page.activity.getSharedPreferences("shadow_alien_secure_account_v1", Context.MODE_PRIVATE).getString("recovery", "");
    assertTrue(stored, stored.startsWith("v1:") && !stored.contains("value of"));
    assertTrue(page.call("ShadowStorage", "remove", "{\"key\":\"recovery\"}").getBoolean("success"));
    assertEquals(JSONObject.NULL, get(page, "recovery"));
  }

  @Test
  public void unsupportedKeysAndValuesAreRefused() throws Exception {
    Page page = new Page();
    assertFalse(page.call("ShadowStorage", "set", set("rewardedReceipt", "x")).getBoolean("success"));
    assertFalse(page.call("ShadowStorage", "get", "{\"key\":\"rewardedReceipt\"}").getBoolean("success"));
    assertFalse(page.call("ShadowStorage", "set", set("token", "")).getBoolean("success"));
    // 8192 characters is the largest value accepted: 8193 is refused and 8192 succeeds.
    assertFalse(page.call("ShadowStorage", "set", set("token", "x".repeat(8193))).getBoolean("success"));
    assertTrue(page.call("ShadowStorage", "set", set("token", "x".repeat(8192))).getBoolean("success"));
  }

  @Test
  public void aCopiedOrDamagedValueCannotBeRead() throws Exception {
    Page page = new Page();
    page.call("ShadowStorage", "set", set("token", "account token"));
    SharedPreferences stored = page.activity.getSharedPreferences("shadow_alien_secure_account_v1", Context.MODE_PRIVATE);
    String payload = stored.getString("token", "");
    // at points just past the last colon; the character there turns from A to B, or to A if it was
    // anything else, so exactly one character always changes.
    int at = payload.lastIndexOf(':') + 1;
    String damaged = payload.substring(0, at) + (payload.charAt(at) == 'A' ? 'B' : 'A') + payload.substring(at + 1);
    // Puts the intact token payload under recovery and the altered one under token; both reads
    // must then fail, because a value is refused under a key other than its own and refused once
    // altered.
    stored.edit().putString("recovery", payload).putString("token", damaged).commit();
    assertFalse(page.call("ShadowStorage", "get", "{\"key\":\"recovery\"}").getBoolean("success"));
    assertFalse(page.call("ShadowStorage", "get", "{\"key\":\"token\"}").getBoolean("success"));
  }
}
