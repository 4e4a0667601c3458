/*
 * Tests ShadowRewarded with the token stored through ShadowStorage. A watched test ad yields an
 * earned receipt that stays until acknowledged, receipts are dropped after two hours or when the
 * account changes, and show is refused without a token, a well-formed attempt or a known ad unit,
 * answers no fill, is busy while loading, and is not earned after cancel.
 */
package com.dradavan.shadowalien;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RewardedTest {
  /**
   * A 64-character lowercase hex attempt id; "abc" is refused as malformed below.
   */
  private static final String ATTEMPT = "0123456789abcdef".repeat(4);
  private static final String PLAYER = "0f1e2d3c-4b5a-6978-8796-a5b4c3d2e1f0";
  private static final String TEST_UNIT = "ca-app-pub-3940256099942544/5224354917";

  private static String show(String attempt, String unit) {
    return "{\"attempt\":\"" + attempt + "\",\"playerId\":\"" + PLAYER + "\",\"adUnit\":\"" + unit + "\"}";
  }

  private static String receipt(String attempt) {
    return "{\"attempt\":\"" + attempt + "\",\"playerId\":\"" + PLAYER + "\"}";
  }

  private static String code(JSONObject reply) {
    return reply.optJSONObject("error").optString("code");
  }

  /**
   * show needs a stored token; without one it fails as AD_STORAGE.
   */
  private static Page signedIn(String token) {
    Page page = new Page();
    page.call("ShadowStorage", "set", StorageTest.set("token", token));
    return page;
  }

  private static boolean earned(Page page, String attempt) throws Exception {
    return page.call("ShadowRewarded", "getReceipt", receipt(attempt)).getJSONObject("data").getBoolean("earned");
  }

  @Test
  public void aWatchedTestAdEarnsAndKeepsItsReceiptUntilAcknowledged() throws Exception {
    Page page = signedIn("account-1");
    JSONObject reward = page.call("ShadowRewarded", "show", show(ATTEMPT, TEST_UNIT)).getJSONObject("data");
    assertEquals("{\"earned\":true,\"attempt\":\"" + ATTEMPT + "\",\"mode\":\"test\"}", reward.toString());
    assertTrue(earned(page, ATTEMPT));
    // A receipt answers only for its own attempt, so a different 64-character id is not earned.
    assertFalse(earned(page, "f".repeat(64)));
    assertTrue(page.call("ShadowRewarded", "acknowledge", receipt(ATTEMPT)).getBoolean("success"));
    assertFalse(earned(page, ATTEMPT));
  }

  @Test
  public void aReceiptIsDroppedAfterTwoHoursOrAnotherAccount() throws Exception {
    Page page = signedIn("account-1");
    page.call("ShadowRewarded", "show", show(ATTEMPT, TEST_UNIT));
    // A new token changes the tokenHash the receipt is bound to, so account-1's receipt is not
    // earned for account-2.
    page.call("ShadowStorage", "set", StorageTest.set("token", "account-2"));
    assertFalse(earned(page, ATTEMPT));
    page.call("ShadowRewarded", "show", show(ATTEMPT, TEST_UNIT));
    assertTrue(earned(page, ATTEMPT));
    JSONObject saved = new JSONObject(ShadowStoragePlugin.readStored(page.activity, "rewardedReceipt"));
    // Moves earnedAt back 2 h 1 s (7,200,000 + 1,000 = 7,201,000 ms), just past the two-hour
    // limit; writing it back through storage makes getReceipt refuse it.
    saved.put("earnedAt", saved.getLong("earnedAt") - Duration.ofHours(2).plusSeconds(1).toMillis());
    ShadowStoragePlugin.writeStored(page.activity, "rewardedReceipt", saved.toString());
    assertFalse(earned(page, ATTEMPT));
  }

  @Test
  public void showIsRefusedOrEndsWithoutAReward() throws Exception {
    assertEquals("AD_STORAGE", code(new Page().call("ShadowRewarded", "show", show(ATTEMPT, TEST_UNIT))));
    Page page = signedIn("account-1");
    assertEquals("AD_CONFIGURATION", code(page.call("ShadowRewarded", "show", show("abc", TEST_UNIT))));
    // A unit that is neither the test unit nor the configured one is refused as AD_CONFIGURATION.
    assertEquals("AD_CONFIGURATION", code(page.call("ShadowRewarded", "show", show(ATTEMPT, "ca-app-pub-1/2"))));
    // The configured adUnit, as reported by the configuration call, loads nothing here and answers
    // AD_NO_FILL.
    assertEquals("AD_NO_FILL", code(page.call("ShadowRewarded", "show", show(ATTEMPT, "ca-app-pub-0000000000000000/0000000000"))));
    // Posting without waiting keeps this load open, so the next show is AD_BUSY, and cancel then
    // settles it as not earned.
    String loading = page.post("ShadowRewarded", "show", show(ATTEMPT, TEST_UNIT));
    assertEquals("AD_BUSY", code(page.call("ShadowRewarded", "show", show(ATTEMPT, TEST_UNIT))));
    assertTrue(page.call("ShadowRewarded", "cancel", "{}").getBoolean("success"));
    assertFalse(page.reply(loading).getJSONObject("data").getBoolean("earned"));
    // Privacy options are reported as available.
    assertTrue(page.call("ShadowRewarded", "privacyOptions", "{}").getJSONObject("data").getBoolean("available"));
  }
}
