/*
 * Carries back, unchanged, the found and unfetched lists that BillingClient's query built.
 */
package com.android.billingclient.api;

import java.util.List;

/** Stand-in for the Play Billing library's product query answer (see BillingClient). */
public final class QueryProductDetailsResult {
  private final List<ProductDetails> productDetails;
  private final List<UnfetchedProduct> unfetchedProducts;

  QueryProductDetailsResult(List<ProductDetails> productDetails, List<UnfetchedProduct> unfetchedProducts) {
    this.productDetails = productDetails;
    this.unfetchedProducts = unfetchedProducts;
  }

  public List<ProductDetails> getProductDetailsList() {
    return productDetails;
  }

  public List<UnfetchedProduct> getUnfetchedProductList() {
    return unfetchedProducts;
  }
}
