/* Part of the unpaid stand-in for Play Billing 3.x (see BillingClient). */
package com.android.billingclient.api;

/** The stand-in acknowledges any purchase, so the token is not kept. */
public class AcknowledgePurchaseParams {

  public static Builder newBuilder() {
    return new Builder();
  }

  public static class Builder {

    public Builder setPurchaseToken(String purchaseToken) {
      return this;
    }

    public AcknowledgePurchaseParams build() {
      return new AcknowledgePurchaseParams();
    }
  }
}
