/*
 * Stand-in for Play Billing 3.x, a store that no package registry here serves. It connects at once
 * and answers from a catalogue on this machine: a JSON array of products in the form Play gives
 * SkuDetails, in the file that the system property billing.catalogue names. It takes no payment:
 * every billing flow ends as a user who backs out. Only the members that the app calls are here.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class BillingClient {

  public static final String CATALOGUE_PROPERTY = "billing.catalogue";

  public static final class BillingResponseCode {
    public static final int OK = 0;
    public static final int USER_CANCELED = 1;
    public static final int ITEM_UNAVAILABLE = 4;
    public static final int ERROR = 6;
  }

  public static final class SkuType {
    public static final String SUBS = "subs";
  }

  private final PurchasesUpdatedListener purchasesUpdatedListener;
  private volatile boolean ready;

  private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
    this.purchasesUpdatedListener = purchasesUpdatedListener;
  }

  public static Builder newBuilder(Context context) {
    return new Builder();
  }

  public boolean isReady() {
    return ready;
  }

  public void startConnection(BillingClientStateListener listener) {
    ready = true;
    listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
  }

  /** Answers with the requested products of the requested type that the catalogue holds. */
  public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
    List<SkuDetails> found = new ArrayList<>();
    try {
      JSONArray catalogue = new JSONArray(new String(
          Files.readAllBytes(Paths.get(System.getProperty(CATALOGUE_PROPERTY))), StandardCharsets.UTF_8));
      for (int i = 0; i < catalogue.length(); i++) {
        SkuDetails skuDetails = new SkuDetails(catalogue.getJSONObject(i).toString());
        if (params.skus.contains(skuDetails.getSku()) && params.type.equals(skuDetails.getType())) {
          found.add(skuDetails);
        }
      }
    } catch (Exception e) {
      listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.ERROR), null);
      return;
    }
    listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), found);
  }

  /** Opens the flow for a product, which the user then leaves unpaid. */
  public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
    if (params.skuDetails == null) {
      return new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE);
    }
    new Handler(Looper.getMainLooper()).post(() -> purchasesUpdatedListener.onPurchasesUpdated(
        new BillingResult(BillingResponseCode.USER_CANCELED), null));
    return new BillingResult(BillingResponseCode.OK);
  }

  public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
    listener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK));
  }

  public static class Builder {
    private PurchasesUpdatedListener listener;

    public Builder setListener(PurchasesUpdatedListener listener) {
      this.listener = listener;
      return this;
    }

    public Builder enablePendingPurchases() {
      return this;
    }

    public BillingClient build() {
      return new BillingClient(listener);
    }
  }
}
