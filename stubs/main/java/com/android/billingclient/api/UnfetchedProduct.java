package com.android.billingclient.api;

/** Stand-in for the Play Billing library's product that could not be fetched (see BillingClient). */
public final class UnfetchedProduct {
  public static final class StatusCode {
    public static final int PRODUCT_NOT_FOUND = 3;
    public static final int NO_ELIGIBLE_OFFER = 4;
  }

  private final int statusCode;

  UnfetchedProduct(int statusCode) {
    this.statusCode = statusCode;
  }

  public int getStatusCode() {
    return statusCode;
  }
}
