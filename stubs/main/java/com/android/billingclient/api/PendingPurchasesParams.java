package com.android.billingclient.api;

/** Stand-in for the Play Billing library's pending purchase settings (see BillingClient). */
public final class PendingPurchasesParams {
  public static Builder newBuilder() {
    return new Builder();
  }

  public static final class Builder {
    public Builder enableOneTimeProducts() {
      return this;
    }

    public PendingPurchasesParams build() {
      return new PendingPurchasesParams();
    }
  }
}
