/*
 * Lets the web layer buy three one-time Play products. catalog queries their details, keeps those
 * with a usable offer in the products map and returns their prices; purchase reads only that map,
 * so catalog must succeed first. Each Play operation goes through connected, which runs it on the
 * UI thread once the billing client is ready, connecting with a 20-second timeout when not. One
 * purchase call is held in checkout until onPurchasesUpdated settles it, and recover lists owned
 * purchases in the same shape.
 */
package com.dradavan.shadowalien;

import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.UnfetchedProduct;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@CapacitorPlugin(name = "ShadowBilling")
public class ShadowBillingPlugin extends Plugin implements PurchasesUpdatedListener {
  /**
   * Fixed product ids; they drive the catalog query and filter which purchases are reported.
   */
  private static final List<String> IDS = Arrays.asList("shadow_alien_pocket", "shadow_alien_chest", "shadow_alien_vault");
  private BillingClient client;
  /**
   * The purchase call waiting for onPurchasesUpdated; null when no checkout is open.
   */
  private PluginCall checkout;
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Product details from the last successful catalog, keyed by product id.
   */
  private final Map<String, ProductDetails> products = new HashMap<>();

  @Override
  public void load() {
    // This plugin is the purchases listener, so every purchase update reaches onPurchasesUpdated,
    // including ones not started by purchase.
    client = BillingClient.newBuilder(getContext())
      .setListener(this)
      .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
      .enableAutoServiceReconnection()
      .build();
  }

  private void connected(PluginCall call, Runnable action) {
    connected(call, action, true);
  }

  /**
   * Passing false for requirePlayBuild lets recover skip the configured check.
   */
  private void connected(PluginCall call, Runnable action, boolean requirePlayBuild) {
    getActivity().runOnUiThread(() -> {
      if (requirePlayBuild && !configured()) {
        call.reject("Google Play purchases are unavailable in this app version.");
        return;
      }
      if (client.isReady()) { action.run(); return; }
      // The one-element array is a flag shared by the timeout and the setup callback, so whichever
      // runs first settles the call and the other returns. Example: setup finishing after 20
      // seconds finds complete already true and neither runs the action nor rejects again.
      boolean[] complete = { false };
      Runnable fail = () -> {
        if (complete[0]) return;
        complete[0] = true;
        call.reject("Google Play is taking too long. Try again with internet.");
      };
      handler.postDelayed(fail, 20000);
      client.startConnection(new BillingClientStateListener() {
        @Override public void onBillingSetupFinished(BillingResult result) {
          if (complete[0]) return;
          complete[0] = true;
          handler.removeCallbacks(fail);
          // Any non-OK setup code rejects with that numeric code in the message.
          if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) action.run();
          else call.reject("Google Play unavailable (" + result.getResponseCode() + "). Check your Play Store account and connection.");
        }
        // Disconnects are not handled here; the next call checks isReady again.
        @Override public void onBillingServiceDisconnected() {}
      });
    });
  }

  @PluginMethod
  public void catalog(PluginCall call) {
    // Without a configured build this resolves a build-disabled result without contacting Play.
    if (!configured()) {
      JSObject disabled = new JSObject();
      disabled.put("configured", false);
      disabled.put("products", new JSArray());
      disabled.put("availability", "build-disabled");
      disabled.put("message", "Install the Google Play testing build to buy these packs. Your earned coins still work in the Armory.");
      call.resolve(disabled);
      return;
    }
    connected(call, () -> {
      List<QueryProductDetailsParams.Product> list = new ArrayList<>();
      // All three ids are queried as in-app products in one request.
      for (String id : IDS) list.add(QueryProductDetailsParams.Product.newBuilder().setProductId(id).setProductType(BillingClient.ProductType.INAPP).build());
      QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(list).build();
      client.queryProductDetailsAsync(params, (result, details) -> {
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
          call.reject("Cannot load Google Play prices. Try again.");
          return;
        }
        // Cleared only after an OK response, so a failed query keeps the previous details.
        products.clear();
        JSArray out = new JSArray();
        int unofferedProducts = 0;
        for (ProductDetails detail : details.getProductDetailsList()) {
          ProductDetails.OneTimePurchaseOfferDetails offer = PlayOfferSelector.select(detail);
          // Products without a standard offer are counted but not stored, so purchase cannot buy
          // them.
          if (offer == null) { unofferedProducts++; continue; }
          products.put(detail.getProductId(), detail);
          JSObject item = new JSObject();
          item.put("id", detail.getProductId());
          item.put("price", offer.getFormattedPrice());
          out.put(item);
        }
        JSObject response = new JSObject();
        // Here configured means at least one pack is buyable.
        response.put("configured", out.length() > 0);
        response.put("products", out);
        // When nothing is buyable, unoffered products give the not-yet message and otherwise the
        // no-packs message; unfetched entries can then replace it. Example: two unoffered details
        // plus one PRODUCT_NOT_FOUND entry end with the cannot-find message.
        if (out.length() == 0) {
          String message = unofferedProducts > 0
            ? "These packs are not available to buy yet. Please try again later."
            : "Google Play returned no packs for this phone. Check your Play Store connection, then refresh prices.";
          // NO_ELIGIBLE_OFFER overrides every other message and ends the loop. PRODUCT_NOT_FOUND
          // only replaces the message, and a later NO_ELIGIBLE_OFFER can still override it.
          for (UnfetchedProduct unfetched : details.getUnfetchedProductList()) {
            if (unfetched.getStatusCode() == UnfetchedProduct.StatusCode.NO_ELIGIBLE_OFFER) {
              message = "These packs are not available to this Play Store account or country. Check your Play Store account and try again later.";
              break;
            }
            if (unfetched.getStatusCode() == UnfetchedProduct.StatusCode.PRODUCT_NOT_FOUND) {
              message = "Google Play cannot find the packs for this phone. Update the game from Google Play, then refresh prices.";
            }
          }
          response.put("message", message);
        } else if (out.length() < IDS.size()) {
          response.put("message", "Some packs are unavailable for this Play Store account. You can buy the packs with a displayed price.");
        }
        call.resolve(response);
      });
    });
  }

  @PluginMethod
  public void purchase(PluginCall call) {
    connected(call, () -> {
      // Only one checkout may be open; a second purchase is rejected while the first waits for its
      // update.
      if (checkout != null) { call.reject("A checkout is already open."); return; }
      // Ids not loaded by the last catalog, including an empty product value, give null here.
      ProductDetails detail = products.get(call.getString("product", ""));
      if (detail == null) { call.reject("Refresh Google Play prices before buying."); return; }
      BillingFlowParams.ProductDetailsParams.Builder detailParams = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(detail);
      String accountId = call.getString("accountId", "");
      // The account id must be exactly 64 lowercase hex characters; uppercase hex is rejected.
      if (!accountId.matches("[a-f0-9]{64}")) { call.reject("Sign in again before buying."); return; }
      // The offer is chosen again from the stored details, the same way catalog chose it.
      ProductDetails.OneTimePurchaseOfferDetails offer = PlayOfferSelector.select(detail);
      if (offer == null) { call.reject("This purchase option is unavailable. Refresh prices."); return; }
      String offerToken = offer.getOfferToken();
      if (offerToken != null && !offerToken.isEmpty()) detailParams.setOfferToken(offerToken);
      // Set before launching so onPurchasesUpdated can settle this call; a failed launch clears it
      // again below.
      checkout = call;
      BillingFlowParams params = BillingFlowParams.newBuilder()
        .setObfuscatedAccountId(accountId)
        .setProductDetailsParamsList(Collections.singletonList(detailParams.build()))
        .build();
      BillingResult result = client.launchBillingFlow(getActivity(), params);
      if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
        checkout = null;
        call.reject("Google Play could not open checkout (" + result.getResponseCode() + ").");
      }
    });
  }

  /**
   * Keeps only purchases of exactly one product from IDS. Pending ones set the pending flag but
   * are not listed; purchased ones are listed with their token under both purchaseToken and token.
   * A null list gives an empty array and pending false.
   */
  private JSObject purchaseResult(List<Purchase> purchases) {
    JSArray out = new JSArray();
    boolean pending = false;
    if (purchases != null) for (Purchase purchase : purchases) {
      if (purchase.getProducts().size() != 1 || !IDS.contains(purchase.getProducts().get(0))) continue;
      if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) pending = true;
      else if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
        JSObject item = new JSObject();
        item.put("productId", purchase.getProducts().get(0));
        item.put("purchaseToken", purchase.getPurchaseToken());
        item.put("token", purchase.getPurchaseToken());
        out.put(item);
      }
    }
    JSObject result = new JSObject();
    result.put("purchases", out);
    result.put("pending", pending);
    return result;
  }

  @Override
  public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
    // Taking and clearing checkout first means each update settles at most one call.
    PluginCall pending = checkout;
    checkout = null;
    // Updates with no open checkout only fire an empty purchasesChanged event, and only for OK;
    // other codes are dropped.
    if (pending == null) {
      if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) notifyListeners("purchasesChanged", new JSObject());
      return;
    }
    // A user cancel rejects with code PURCHASE_CANCELLED; other non-OK codes reject without a
    // code.
    if (result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
      pending.reject("Purchase cancelled. No boosters were added.", "PURCHASE_CANCELLED");
    } else if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
      // An OK update resolves even when the filtered list is empty, for example when the only
      // purchase is pending.
      pending.resolve(purchaseResult(purchases));
    } else pending.reject("Payment was not completed. Use Check purchases to recover an approved payment.");
  }

  @PluginMethod
  public void recover(PluginCall call) {
    connected(call, () -> {
      // Queries owned in-app purchases; the false flag below lets this run without the configured
      // check.
      QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
      client.queryPurchasesAsync(params, (result, purchases) -> {
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) { call.reject("Could not check purchases. Connect and try again."); return; }
        call.resolve(purchaseResult(purchases));
      });
    }, false);
  }

  @Override
  protected void handleOnDestroy() {
    // A still-open checkout is rejected so its caller is not left waiting; removing handler
    // callbacks drops pending connection timeouts.
    if (checkout != null) { checkout.reject("Checkout interrupted. Check purchases when you return."); checkout = null; }
    handler.removeCallbacksAndMessages(null);
    if (client != null) client.endConnection();
  }

  private boolean configured() {
    return true;
  }
}
