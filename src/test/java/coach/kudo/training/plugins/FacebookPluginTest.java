/*
 * Checks that FacebookPlugin.logEvent resolves and hands its message to the Facebook SDK as an app
 * event. Debug mode and APP_EVENTS logging are switched on before start so the SDK writes the
 * event to the log, where ShadowLog keeps it for the search.
 */
package coach.kudo.training.plugins;

import static org.junit.Assert.assertTrue;

import coach.kudo.training.WebLayer;

import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FacebookPluginTest {

  @Test
  public void logsTheMessageAsAnAppEvent() throws Exception {
    FacebookSdk.setIsDebugEnabled(true);
    FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
    WebLayer web = WebLayer.start();

    assertTrue(web.reply(web.call("FacebookPlugin", "logEvent", "{message: 'workout_finished'}")).getBoolean("success"));
    assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("\"_eventName\":\"workout_finished\"")));
  }
}
