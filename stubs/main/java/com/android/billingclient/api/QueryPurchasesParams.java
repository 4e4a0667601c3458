package com.android.billingclient.api;

/** Stand-in for the Play Billing library's purchase query (see BillingClient). */
public final class QueryPurchasesParams {
  public static Builder newBuilder() {
    return new Builder();
  }

  public static final class Builder {
    public Builder setProductType(String productType) {
      return this;
    }

    public QueryPurchasesParams build() {
      return new QueryPurchasesParams();
    }
  }
}
