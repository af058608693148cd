/*
 * Starts the app under Robolectric, checks that each of twelve plugin names resolves on the
 * bridge, then makes one full round trip through WebLayer.
 */
package coach.kudo.training;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

  @Test
  public void startsWithEveryPluginReachableByName() throws Exception {
    WebLayer web = WebLayer.start();
    for (String plugin : new String[] {"FacebookPlugin", "OAuthPlugin", "FirebaseAuthPlugin",
        "FirebaseAnalyticsPlugin", "FirebaseRemoteConfigPlugin", "PurchasePlugin", "BadgePlugin",
        "DevicesPlugin", "HeadUnitScreenPlugin", "GeolocationPlugin", "AudioPlugin", "WatchPlugin"}) {
      assertNotNull(plugin, web.activity.getBridge().getPlugin(plugin));
    }

    // hasPermission resolves here with value true, so the first reply for the id shows both
    // success and the data the promise settles with.
    String id = web.call("BadgePlugin", "hasPermission", "{}");
    assertTrue(web.reply(id).getBoolean("success"));
    assertEquals("{\"value\":true}", web.reply(id).getJSObject("data").toString());
  }
}
