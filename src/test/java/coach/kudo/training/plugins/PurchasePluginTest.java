/*
 * Tests PurchasePlugin against a billing client fed from a catalogue file named in a system
 * property before start. One test lists plans and sees purchases end in a cancel or a launch
 * failure; the other delivers a paid purchase straight to onPurchasesUpdated and checks that the
 * pending call resolves and the acknowledgement is logged.
 */
package coach.kudo.training.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import coach.kudo.training.WebLayer;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PurchasePluginTest {

  private WebLayer web;

  @Before
  public void start() throws Exception {
    File catalogue = File.createTempFile("catalogue", ".json");
    catalogue.deleteOnExit();
    Files.write(catalogue.toPath(), ("[{\"productId\": \"coach_monthly\", \"type\": \"subs\", \"title\": \"Coach\","
        + " \"description\": \"Monthly coaching\", \"price_amount_micros\": 4990000, \"price_currency_code\": \"GBP\"}]")
        .getBytes(StandardCharsets.UTF_8));
    System.setProperty(BillingClient.CATALOGUE_PROPERTY, catalogue.getPath());
    web = WebLayer.start();
  }

  @Test
  public void listsPlansAndTheUnpaidStoreCancelsThePurchase() throws Exception {
    // The connection is made during start, so its log line is already there.
    assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.equals("Billing client connected")));
    String plans = web.call("PurchasePlugin", "getPlans", "{skus: ['coach_monthly', 'coach_yearly']}");
    // coach_yearly is not in the catalogue and is left out; 4990000 micros comes back as price
    // 499, the micros divided by 10000.
    assertEquals("[{\"id\":\"coach_monthly\",\"title\":\"Coach\",\"description\":\"Monthly coaching\",\"price\":499,\"currency\":\"GBP\"}]",
        web.reply(plans).getJSObject("data").getJSONArray("plans").toString());

    assertEquals("User cancelled", message(web.call("PurchasePlugin", "purchase", "{sku: 'coach_monthly', accountId: 'a1'}")));
    // A sku missing from the catalogue fails to launch, and the message ends with the billing
    // response code.
    assertEquals("Problem launching billing flow: 4", message(web.call("PurchasePlugin", "purchase", "{sku: 'coach_yearly', accountId: 'a1'}")));
  }

  @Test
  public void aPaidPurchaseResolvesAndIsAcknowledged() throws Exception {
    String log = web.call("PurchasePlugin", "addListener", "{eventName: 'purchaseLog'}");
    web.call("PurchasePlugin", "getPlans", "{skus: ['coach_monthly']}");
    // send, not call, leaves the main thread's work for later, so the purchase is still pending
    // when the paid result below is delivered.
    String purchase = web.send("PurchasePlugin", "purchase", "{sku: 'coach_monthly', accountId: 'a1'}");

    // The store's paid answer, which the stand-in never gives.
    PurchasePlugin plugin = (PurchasePlugin) web.activity.getBridge().getPlugin("PurchasePlugin").getInstance();
    plugin.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.OK), Collections.singletonList(new Purchase(
        "{\"productId\": \"coach_monthly\", \"orderId\": \"GPA.1\", \"purchaseToken\": \"token-1\", \"purchaseState\": 0}", "")));
    web.idle();

    // The reply maps productId to planId, orderId to providerSubsId and purchaseToken to
    // providerSubsToken.
    assertEquals("{\"planId\":\"coach_monthly\",\"providerSubsId\":\"GPA.1\",\"providerSubsToken\":\"token-1\"}",
        web.reply(purchase).getJSObject("data").toString());
    // reply gives the first purchaseLog event, which must be the acknowledgement.
    assertEquals("Purchase acknowledged result code 0", web.reply(log).getJSObject("data").getString("message"));
  }

  private String message(String callbackId) throws Exception {
    return web.reply(callbackId).getJSObject("error").getString("message");
  }
}
