/*
 * Exercises ShadowBilling under Robolectric with Play Billing objects built from JSON. The catalog
 * lists three packs with prices, purchase needs a fetched catalog and a full-length account id, a
 * cancelled checkout leaves nothing to recover, purchase updates either answer the open checkout
 * or reach the page as an event, and PlayOfferSelector picks which one-time offer is sold.
 */
package com.dradavan.shadowalien;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
  /**
   * The accountId is "ab" 32 times, 64 characters; a two-character id is refused below.
   */
  private static final String ACCOUNT = "{\"product\":\"shadow_alien_chest\",\"accountId\":\"" + "ab".repeat(32) + "\"}";

  /**
   * Reads the readable message of a failed reply.
   */
  private static String message(JSONObject reply) {
    return reply.optJSONObject("error").optString("message");
  }

  @Test
  public void catalogListsTheThreePacksWithPrices() throws Exception {
    JSONObject catalog = new Page().call("ShadowBilling", "catalog", "{}").getJSONObject("data");
    assertTrue(catalog.getBoolean("configured"));
    assertEquals("[{\"id\":\"shadow_alien_pocket\",\"price\":\"$0.99\"},{\"id\":\"shadow_alien_chest\",\"price\":\"$4.99\"},"
      + "{\"id\":\"shadow_alien_vault\",\"price\":\"$9.99\"}]", catalog.getJSONArray("products").toString());
    // A configured catalog carries no message; the whole catalog is the assertion message so a
    // failure shows what came back.
    assertTrue(catalog.toString(), catalog.isNull("message"));
  }

  @Test
  public void purchaseNeedsACatalogAndAnAccountThenCheckoutIsCancelled() throws Exception {
    Page page = new Page();
    // Order matters: purchase before any catalog is refused first, and only after the catalog does
    // the account id check come into play.
    assertEquals("Refresh Google Play prices before buying.", message(page.call("ShadowBilling", "purchase", ACCOUNT)));
    page.call("ShadowBilling", "catalog", "{}");
    assertEquals("Sign in again before buying.", message(page.call("ShadowBilling", "purchase", "{\"product\":\"shadow_alien_chest\",\"accountId\":\"ab\"}")));
    JSONObject cancelled = page.call("ShadowBilling", "purchase", ACCOUNT);
    assertEquals("PURCHASE_CANCELLED", cancelled.getJSONObject("error").getString("code"));
    // After the cancelled checkout, recover finds no purchases and nothing pending.
    JSONObject recovered = page.call("ShadowBilling", "recover", "{}").getJSONObject("data");
    assertEquals("{\"purchases\":[],\"pending\":false}", recovered.toString());
  }

  private static Purchase purchase(String product, int state) throws Exception {
    // Builds a Purchase from its JSON form with an empty signature; the token is "token-" plus the
    // product, so each purchase is told apart in the reply.
    return new Purchase("{\"productIds\":[\"" + product + "\"],\"purchaseState\":" + state + ",\"purchaseToken\":\"token-" + product + "\"}", "");
  }

  @Test
  public void paidUpdatesAnswerTheCheckoutOrReachThePage() throws Exception {
    Page page = new Page();
    // The plugin instance is taken so the test can deliver purchase updates directly, as Play's
    // listener would.
    ShadowBillingPlugin plugin = (ShadowBillingPlugin) page.activity.getBridge().getPlugin("ShadowBilling").getInstance();
    String listener = page.listen("ShadowBilling", "purchasesChanged");
    page.call("ShadowBilling", "catalog", "{}");
    String checkout = page.post("ShadowBilling", "purchase", ACCOUNT);
    // Runs only the checkout's opening; the buyer pays before the stand-in's cancellation comes.
    for (int wait = 0; wait < 2000 && shadowOf(Looper.getMainLooper()).isIdle(); wait++) Thread.sleep(1);
    // The loop above waits up to about 2000 one-millisecond sleeps for the plugin thread to post
    // work to the main looper.
    shadowOf(Looper.getMainLooper()).runOneTask();
    BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
    // Only the purchased chest reaches the reply: the pending vault turns pending true, and
    // another_game_pack is not a pack this game sells.
    List<Purchase> purchases = Arrays.asList(purchase("shadow_alien_chest", Purchase.PurchaseState.PURCHASED),
      purchase("shadow_alien_vault", Purchase.PurchaseState.PENDING), purchase("another_game_pack", Purchase.PurchaseState.PURCHASED));
    plugin.onPurchasesUpdated(ok, purchases);
    assertEquals("{\"purchases\":[{\"productId\":\"shadow_alien_chest\",\"purchaseToken\":\"token-shadow_alien_chest\","
      + "\"token\":\"token-shadow_alien_chest\"}],\"pending\":true}", page.reply(checkout).getJSONObject("data").toString());
    // With the checkout already answered, the same update goes to the page instead, giving exactly
    // one purchasesChanged event.
    plugin.onPurchasesUpdated(ok, purchases);
    assertEquals(1, page.events(listener).size());
  }

  private static ProductDetails product(String id, String... offers) throws Exception {
    // Wraps the given offer objects as the product's oneTimePurchaseOfferDetails array.
    return new ProductDetails("{\"productId\":\"" + id + "\",\"oneTimePurchaseOfferDetails\":[" + String.join(",", offers) + "]}");
  }

  @Test
  public void offerSelectorSellsOnlyThePlainOfferOfTheKnownOption() throws Exception {
    // Six offers, and only the last is plain: the others carry an offerId, a discount, rental
    // details, preorder details, or another pack's option, so the selector must return index 5.
    ProductDetails mixed = product("shadow_alien_pocket",
      "{\"purchaseOptionId\":\"pocket-buy\",\"offerId\":\"launch\"}",
      "{\"purchaseOptionId\":\"pocket-buy\",\"discountDisplayInfo\":{}}",
      "{\"purchaseOptionId\":\"pocket-buy\",\"rentalDetails\":{}}",
      "{\"purchaseOptionId\":\"pocket-buy\",\"preorderDetails\":{}}",
      "{\"purchaseOptionId\":\"chest-buy\"}",
      "{\"purchaseOptionId\":\"pocket-buy\",\"offerToken\":\"plain\"}");
    assertSame(mixed.getOneTimePurchaseOfferDetailsList().get(5), PlayOfferSelector.select(mixed));
    ProductDetails legacy = product("shadow_alien_vault", "{\"offerToken\":\"legacy\"}");
    // An offer with no purchaseOptionId is taken through the single legacy offer accessor.
    assertSame(legacy.getOneTimePurchaseOfferDetails(), PlayOfferSelector.select(legacy));
    // An offer only under another pack's option gives null, and so does an unknown product.
    assertNull(PlayOfferSelector.select(product("shadow_alien_vault", "{\"purchaseOptionId\":\"chest-buy\"}")));
    assertNull(PlayOfferSelector.select(product("another_game_pack", "{}")));
  }
}
