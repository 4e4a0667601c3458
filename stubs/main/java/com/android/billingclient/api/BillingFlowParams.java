/*
 * Each setter drops its argument, so a built request carries no product, offer or account id.
 */
package com.android.billingclient.api;

import java.util.List;

/** Stand-in for the Play Billing library's checkout request (see BillingClient). */
public final class BillingFlowParams {
  public static Builder newBuilder() {
    return new Builder();
  }

  public static final class Builder {
    public Builder setObfuscatedAccountId(String accountId) {
      return this;
    }

    public Builder setProductDetailsParamsList(List<ProductDetailsParams> products) {
      return this;
    }

    public BillingFlowParams build() {
      return new BillingFlowParams();
    }
  }

  public static final class ProductDetailsParams {
    public static Builder newBuilder() {
      return new Builder();
    }

    public static final class Builder {
      public Builder setProductDetails(ProductDetails details) {
        return this;
      }

      public Builder setOfferToken(String offerToken) {
        return this;
      }

      public ProductDetailsParams build() {
        return new ProductDetailsParams();
      }
    }
  }
}
