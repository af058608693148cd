/* Part of the unpaid stand-in for Play Billing 3.x (see BillingClient). */
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {

  void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
