package com.android.billingclient.api;

/** Stand-in for the Play Billing library's listener (see BillingClient). */
public interface ProductDetailsResponseListener {
  void onProductDetailsResponse(BillingResult result, QueryProductDetailsResult details);
}
