/* Part of the unpaid stand-in for Play Billing 3.x (see BillingClient). */
package com.android.billingclient.api;

public class BillingFlowParams {

  final SkuDetails skuDetails;

  private BillingFlowParams(SkuDetails skuDetails) {
    this.skuDetails = skuDetails;
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  public static class Builder {
    private SkuDetails skuDetails;

    public Builder setSkuDetails(SkuDetails skuDetails) {
      this.skuDetails = skuDetails;
      return this;
    }

    /** The stand-in takes no payment, so the account is not kept. */
    public Builder setObfuscatedAccountId(String obfuscatedAccountId) {
      return this;
    }

    public BillingFlowParams build() {
      return new BillingFlowParams(skuDetails);
    }
  }
}
