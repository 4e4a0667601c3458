/*
 * Only the response code is kept; no debug message is carried.
 */
package com.android.billingclient.api;

/** Stand-in for the Play Billing library's result (see BillingClient). */
public final class BillingResult {
  private int responseCode;

  public static Builder newBuilder() {
    return new Builder();
  }

  public static final class Builder {
    private final BillingResult result = new BillingResult();

    public Builder setResponseCode(int responseCode) {
      result.responseCode = responseCode;
      return this;
    }

    public BillingResult build() {
      return result;
    }
  }

  public int getResponseCode() {
    return responseCode;
  }
}
