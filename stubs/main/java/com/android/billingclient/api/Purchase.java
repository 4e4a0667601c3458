/*
 * The signature argument is dropped, unlike the library's Purchase, which returns it from
 * getSignature.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Stand-in for the Play Billing library's purchase (see BillingClient): productIds, purchaseState, purchaseToken. */
public final class Purchase {
  public static final class PurchaseState {
    public static final int PURCHASED = 1;
    public static final int PENDING = 2;
  }

  private final JSONObject purchase;

  public Purchase(String json, String signature) throws JSONException {
    purchase = new JSONObject(json);
  }

  public List<String> getProducts() {
    List<String> products = new ArrayList<>();
    JSONArray ids = purchase.optJSONArray("productIds");
    for (int i = 0; ids != null && i < ids.length(); i++) products.add(ids.optString(i));
    return products;
  }

  public int getPurchaseState() {
    return purchase.optInt("purchaseState");
  }

  public String getPurchaseToken() {
    return purchase.optString("purchaseToken");
  }
}
