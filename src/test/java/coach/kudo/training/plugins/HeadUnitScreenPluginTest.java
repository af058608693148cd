/*
 * Checks HeadUnitScreenPlugin's two jobs. toggle with enable true keeps the screen on, allows any
 * user orientation and hides the navigation bar, and a bar change reported by the window reaches
 * the web layer as a systemFullscreenChange event; enable false clears the flag and locks
 * portrait. start and stop start and stop ForegroundService, whose notification the test inspects
 * by running the service itself.
 */
package coach.kudo.training.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.WindowManager;

import coach.kudo.training.WebLayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class HeadUnitScreenPluginTest {

  @Test
  public void toggleKeepsTheScreenOnWithoutNavigationBarAndBack() throws Exception {
    WebLayer web = WebLayer.start();
    String events = web.call("HeadUnitScreenPlugin", "addListener", "{eventName: 'systemFullscreenChange'}");
    View decorView = web.activity.getWindow().getDecorView();

    assertTrue(web.reply(web.call("HeadUnitScreenPlugin", "toggle", "{enable: true}")).getBoolean("success"));
    // Each flag is masked on its own so other window flags don't affect the check.
    assertNotEquals(0, web.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_USER, web.activity.getRequestedOrientation());
    assertNotEquals(0, decorView.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    // The system tells the window that its bars changed.
    decorView.dispatchSystemUiVisibilityChanged(decorView.getSystemUiVisibility());
    web.idle();
    // The first event for the listener reports full true while the navigation bar is hidden.
    assertTrue(web.reply(events).getJSObject("data").getBoolean("full"));

    assertTrue(web.reply(web.call("HeadUnitScreenPlugin", "toggle", "{enable: false}")).getBoolean("success"));
    assertEquals(0, web.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, web.activity.getRequestedOrientation());
  }

  @Test
  public void startAndStopRunTheForegroundService() throws Exception {
    WebLayer web = WebLayer.start();
    ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());

    // Robolectric records the start request without creating the service, so getNextStartedService
    // shows which component was asked for.
    assertTrue(web.reply(web.call("HeadUnitScreenPlugin", "start", "{}")).getBoolean("success"));
    Intent started = application.getNextStartedService();
    assertEquals(ForegroundService.class.getName(), started.getComponent().getClassName());
    // Android runs the service it was asked to start.
    ForegroundService service = Robolectric.buildService(ForegroundService.class, started).create().startCommand(0, 1).get();
    // The title comes from the foreground_service_title resource, and the ongoing flag from
    // setOngoing(true) in ForegroundService.
    Notification notification = shadowOf(service).getLastForegroundNotification();
    assertEquals("Kudo Coach is running", shadowOf(notification).getContentTitle());
    assertNotEquals(0, notification.flags & Notification.FLAG_ONGOING_EVENT);

    assertTrue(web.reply(web.call("HeadUnitScreenPlugin", "stop", "{}")).getBoolean("success"));
    // stop is checked the same way, through the next stopped-service request.
    assertEquals(ForegroundService.class.getName(), application.getNextStoppedService().getComponent().getClassName());
  }
}
