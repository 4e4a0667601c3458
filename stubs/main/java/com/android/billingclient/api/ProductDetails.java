package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Play Billing library's product (see BillingClient), read from one entry of the
 * product listing: productId, and oneTimePurchaseOfferDetails, a list of offers.
 */
public final class ProductDetails {
  private final String productId;
  private final List<OneTimePurchaseOfferDetails> offers = new ArrayList<>();

  public ProductDetails(String json) throws JSONException {
    JSONObject product = new JSONObject(json);
    productId = product.getString("productId");
    JSONArray list = product.optJSONArray("oneTimePurchaseOfferDetails");
    for (int i = 0; list != null && i < list.length(); i++) {
      offers.add(new OneTimePurchaseOfferDetails(list.getJSONObject(i)));
    }
  }

  public String getProductId() {
    return productId;
  }

  public List<OneTimePurchaseOfferDetails> getOneTimePurchaseOfferDetailsList() {
    return offers;
  }

  /** The first offer, as a product with a single offer has it. */
  public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
    return offers.isEmpty() ? null : offers.get(0);
  }

  /** An offer; rentalDetails, preorderDetails and discountDisplayInfo are present or null. */
  public static final class OneTimePurchaseOfferDetails {
    public static final class RentalDetails {}

    public static final class PreorderDetails {}

    public static final class DiscountDisplayInfo {}

    private final JSONObject offer;

    OneTimePurchaseOfferDetails(JSONObject offer) {
      this.offer = offer;
    }

    private String text(String name) {
      return offer.has(name) ? offer.optString(name) : null;
    }

    public String getOfferId() {
      return text("offerId");
    }

    public String getPurchaseOptionId() {
      return text("purchaseOptionId");
    }

    public String getFormattedPrice() {
      return text("formattedPrice");
    }

    public String getOfferToken() {
      return text("offerToken");
    }

    public RentalDetails getRentalDetails() {
      return offer.has("rentalDetails") ? new RentalDetails() : null;
    }

    public PreorderDetails getPreorderDetails() {
      return offer.has("preorderDetails") ? new PreorderDetails() : null;
    }

    public DiscountDisplayInfo getDiscountDisplayInfo() {
      return offer.has("discountDisplayInfo") ? new DiscountDisplayInfo() : null;
    }
  }
}
