/* Part of the unpaid stand-in for Play Billing 3.x (see BillingClient). */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase, read from the JSON that Play gives for it. */
public class Purchase {

  public static final class PurchaseState {
    public static final int PURCHASED = 1;
    public static final int PENDING = 2;
  }

  private final JSONObject json;

  public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
    this.json = new JSONObject(jsonPurchaseInfo);
  }

  public String getSku() {
    return json.optString("productId");
  }

  public String getOrderId() {
    return json.optString("orderId");
  }

  public String getPurchaseToken() {
    return json.optString("purchaseToken");
  }

  /** Play writes 4 for a pending purchase and 0 for a purchased one. */
  public int getPurchaseState() {
    return json.optInt("purchaseState") == 4 ? PurchaseState.PENDING : PurchaseState.PURCHASED;
  }

  public boolean isAcknowledged() {
    return json.optBoolean("acknowledged");
  }
}
