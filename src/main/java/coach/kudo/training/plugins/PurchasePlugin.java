/*
 * Sells Google Play subscriptions: getPlans loads subscription details for given ids into a map
 * and returns them, purchase launches the Play billing flow for one of those ids, and
 * onPurchasesUpdated, with the plugin as the billing client's listener, answers the saved purchase
 * call and acknowledges purchases not yet acknowledged. purchase finds its details only in that
 * map, so getPlans must have returned the id first. The billing client connects on load and
 * reconnects with a growing delay each time the service drops. Messages go to Logcat and to the
 * web layer as purchaseLog events.
 */
package coach.kudo.training.plugins;

import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.NativePlugin;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

@NativePlugin
public class PurchasePlugin extends Plugin implements PurchasesUpdatedListener {

  private static final String TAG = "PurchasePlugin";

  private BillingClient billingClient;
  /**
   * Filled by getPlans with each subscription's details, keyed by its id, and read by purchase.
   */
  private final Map<String, SkuDetails> skuMap = new HashMap<>();

  /**
   * One timer thread runs every delayed reconnection.
   */
  private Timer billingClientReConnectionTimer = new Timer();

  public void load() {
    super.load();

    // The null check keeps a repeated load from building a second client.
    if (billingClient == null) {
      billingClient = BillingClient.newBuilder(getActivity())
          .setListener(this)
          .enablePendingPurchases()
          .build();

      startBillingClientConnection();
    }
  }

  private void startBillingClientConnection() {
    // The first reconnection waits 200 ms.
    startBillingClientConnection(200L);
  }

  /**
   * Connects the billing client if it is not ready, reconnecting with a growing delay after disconnection
   */
  private void startBillingClientConnection(long backoffMillis) {
    if (!billingClient.isReady()) {
      // The delay grows by half each time until it reaches 5000 ms, then stays: 200, 300, 450,
      // 675, 1013, 1520, 2280, 3420, 5130, 5130 and so on.
      long nextBackoffMillis = backoffMillis >= 5000 ? backoffMillis : Math.round(backoffMillis * 1.5);

      //connect to the google play server
      billingClient.startConnection(new BillingClientStateListener() {
        @Override
        public void onBillingSetupFinished(BillingResult billingResult) {
          if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            log("Billing client connected");
          }
        }

        @Override
        public void onBillingServiceDisconnected() {
          // The logged and scheduled delay is the current one; the next attempt starts with the
          // grown one.
          log(String.format("Billing client disconnected. Reconnecting in %s millis", backoffMillis));
          billingClientReConnectionTimer.schedule(new TimerTask() {
            @Override
            public void run() {
              startBillingClientConnection(nextBackoffMillis);
            }
          }, backoffMillis);
        }
      });
    }
  }

  /**
   * Get available plans for the current provider (Google Play Store)
   */
  @PluginMethod()
  public void getPlans(PluginCall call) throws JSONException {
    // Check a connect is made, then attempt to get skus
    startBillingClientConnection();
    JSArray skusArr = call.getArray("skus");
    List<String> skus = skusArr.toList();

    SkuDetailsParams params = SkuDetailsParams.newBuilder()
        .setSkusList(skus)
        .setType(BillingClient.SkuType.SUBS)
        .build();

    billingClient.querySkuDetailsAsync(params, (billingResult, skuDetailsList) -> {
      if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
        JSArray plans = new JSArray();
        skuDetailsList.forEach(sku -> {
          // Each returned entry is stored in skuMap so a later purchase can find it by id.
          skuMap.put(sku.getSku(), sku);
          plans.put(buildProduct(sku));
        });

        JSObject resp = new JSObject();
        resp.put("plans", plans);
        call.success(resp);
      } else {
        String error = "Could not retrieve products: response code: " + billingResult.getResponseCode();
        log(error);
        call.reject(error);
      }
    });
  }

  private JSObject buildProduct(SkuDetails skuDetails) {
    JSObject resp = new JSObject();
    resp.put("id", skuDetails.getSku());
    resp.put("title", skuDetails.getTitle());
    resp.put("description", skuDetails.getDescription());
    // Prices are sent in hundredths of the currency unit: 4990000 micros divided by 10000 gives
    // 499 for 4.99.
    resp.put("price", skuDetails.getPriceAmountMicros() / 10000);
    resp.put("currency", skuDetails.getPriceCurrencyCode());
    return resp;
  }

  /**
   * Handle the flow for purchasing a particular google sku
   */
  @PluginMethod()
  public void purchase(PluginCall call) {
    // Make sure we're connected
    startBillingClientConnection();

    BillingFlowParams flowParams = BillingFlowParams.newBuilder()
        .setSkuDetails(skuMap.get(call.getString("sku")))
        .setObfuscatedAccountId(call.getString("accountId"))
        .build();
    BillingResult billingResult = billingClient.launchBillingFlow(getActivity(), flowParams);
    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
      // The call is kept only when the flow launched; it is answered later in onPurchasesUpdated.
      saveCall(call);
    } else {
      call.reject("Problem launching billing flow: " + billingResult.getResponseCode());
    }
  }

  @Override
  public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
    // The saved call may be null when purchases arrive with no purchase call in progress;
    // purchased items are still acknowledged then.
    PluginCall call = getSavedCall();
    // Check for success and if callback
    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
      for (Purchase purchase : purchases) {
        // Purchases still pending are skipped: they neither answer the call nor get acknowledged.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
          // Success, return data back to plugin caller
          if (call != null) {
            JSObject result = new JSObject();
            result.put("planId", purchase.getSku());
            result.put("providerSubsId", purchase.getOrderId());
            result.put("providerSubsToken", purchase.getPurchaseToken());
            call.success(result);
          }
          // Each purchased but unacknowledged purchase is acknowledged; the result is only logged.
          if (!purchase.isAcknowledged()) {
            // Acknowledge subscription purchase
            AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams
                .newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken()).build();
            billingClient.acknowledgePurchase(
                acknowledgePurchaseParams,
                acknowledgeResult -> log("Purchase acknowledged result code " + acknowledgeResult.getResponseCode()));
          }
        }
      }
    } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
      // user cancelled
      if (call != null) {
        call.reject("User cancelled");
      }
    } else {
      // Handle any other error codes.
      if (call != null) {
        call.reject("Problem with purchase flow. Error code: " + billingResult.getResponseCode());
      }
    }
  }

  private void log(String msg) {
    Log.i(TAG, msg);

    JSObject resp = new JSObject();
    resp.put("message", msg);
    notifyListeners("purchaseLog", resp);
  }
}
