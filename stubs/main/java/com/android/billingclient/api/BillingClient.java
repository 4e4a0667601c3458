/*
 * Connection is granted on the next main-looper turn with no Play Store behind it, and
 * onBillingServiceDisconnected is never called, unlike the library, which reports a lost service
 * connection.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the Play Billing client, which talks only to the Play Store app. It sells from its
 * product listing, products.json beside it, and answers unpaid: nobody completes a checkout and no
 * purchase is owned. Every answer comes on the main looper, as the library's do.
 */
public class BillingClient {
  public static final class BillingResponseCode {
    public static final int OK = 0;
    public static final int USER_CANCELED = 1;
    public static final int BILLING_UNAVAILABLE = 3;
  }

  public static final class ProductType {
    public static final String INAPP = "inapp";
  }

  private final Handler main = new Handler(Looper.getMainLooper());
  private final PurchasesUpdatedListener listener;
  private boolean ready;

  private BillingClient(PurchasesUpdatedListener listener) {
    this.listener = listener;
  }

  public static Builder newBuilder(Context context) {
    return new Builder();
  }

  public static final class Builder {
    private PurchasesUpdatedListener listener;

    public Builder setListener(PurchasesUpdatedListener listener) {
      this.listener = listener;
      return this;
    }

    public Builder enablePendingPurchases(PendingPurchasesParams params) {
      return this;
    }

    public Builder enableAutoServiceReconnection() {
      return this;
    }

    public BillingClient build() {
      return new BillingClient(listener);
    }
  }

  private static BillingResult result(int code) {
    return BillingResult.newBuilder().setResponseCode(code).build();
  }

  public boolean isReady() {
    return ready;
  }

  public void startConnection(BillingClientStateListener state) {
    main.post(() -> {
      ready = true;
      state.onBillingSetupFinished(result(BillingResponseCode.OK));
    });
  }

  public void endConnection() {
    ready = false;
  }

  public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener answer) {
    main.post(() -> {
      List<ProductDetails> found = new ArrayList<>();
      List<UnfetchedProduct> unfetched = new ArrayList<>();
      int code = BillingResponseCode.OK;
      try (InputStream input = BillingClient.class.getResourceAsStream("products.json")) {
        JSONArray listing = new JSONArray(new String(input.readAllBytes(), StandardCharsets.UTF_8));
        for (QueryProductDetailsParams.Product product : params.products) {
          ProductDetails details = null;
          for (int i = 0; i < listing.length(); i++) {
            JSONObject entry = listing.getJSONObject(i);
            if (product.productId.equals(entry.getString("productId"))) details = new ProductDetails(entry.toString());
          }
          if (details != null) found.add(details);
          else unfetched.add(new UnfetchedProduct(UnfetchedProduct.StatusCode.PRODUCT_NOT_FOUND));
        }
      } catch (Exception error) {
        // Any failure to read or parse products.json, a missing file included, answers
        // BILLING_UNAVAILABLE but keeps the products matched before the failure.
        code = BillingResponseCode.BILLING_UNAVAILABLE;
      }
      answer.onProductDetailsResponse(result(code), new QueryProductDetailsResult(found, unfetched));
    });
  }

  /** Checkout opens, and the buyer leaves it without paying. */
  public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
    main.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null));
    return result(BillingResponseCode.OK);
  }

  public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener answer) {
    main.post(() -> answer.onQueryPurchasesResponse(result(BillingResponseCode.OK), new ArrayList<>()));
  }
}
