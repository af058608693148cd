/*
 * Writes a template file of remote values and names it in the property before start so the plugin
 * loads it at startup, then reads one value, one missing key and the feature flags.
 */
package coach.kudo.training.plugins;

import static org.junit.Assert.assertEquals;

import coach.kudo.training.WebLayer;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirebaseRemoteConfigPluginTest {

  @Test
  public void readsValuesAndTrueFeatureFlagsFetchedOnLoad() throws Exception {
    File template = File.createTempFile("remote-config", ".json");
    template.deleteOnExit();
    Files.write(template.toPath(), ("{\"welcome\": \"Hello\", \"FlagsDarkMode\": \"true\", \"FlagsBeta\": \"false\","
        + " \"FlagsWatchFlags\": \"1\", \"Other\": \"true\"}").getBytes(StandardCharsets.UTF_8));
    System.setProperty(FirebaseRemoteConfig.TEMPLATE_PROPERTY, template.getPath());
    WebLayer web = WebLayer.start();

    assertEquals("Hello", value(web, web.call("FirebaseRemoteConfigPlugin", "getString", "{key: 'welcome'}")));
    assertEquals("", value(web, web.call("FirebaseRemoteConfigPlugin", "getString", "{key: 'missing'}")));
    // The expected list keeps FlagsDarkMode (true) as DarkMode and FlagsWatchFlags (1) as Watch,
    // and drops FlagsBeta, which is false, and Other, which lacks the Flags prefix.
    assertEquals("[\"DarkMode\",\"Watch\"]", value(web, web.call("FirebaseRemoteConfigPlugin", "getFeatureFlags", "{}")));
  }

  /**
   * get().toString() lets string values and the flag array both be compared as text.
   */
  private static String value(WebLayer web, String callbackId) throws Exception {
    return web.reply(callbackId).getJSObject("data").get("value").toString();
  }
}
