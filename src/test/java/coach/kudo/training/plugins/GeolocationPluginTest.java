/*
 * Walks GeolocationPlugin through a location watch: the first watchPosition asks for both location
 * permissions and stays pending until the activity gets the answer, then a simulated fix arrives
 * as a location event. Clearing the watch stops events, and destroying the activity removes any
 * remaining location listener. A denied request rejects the pending call.
 */
package coach.kudo.training.plugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import coach.kudo.training.WebLayer;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class GeolocationPluginTest {

  @Test
  public void watchesPositionOnceBothPermissionsAreGranted() throws Exception {
    WebLayer web = WebLayer.start();
    String events = web.call("GeolocationPlugin", "addListener", "{eventName: 'location'}");
    String watch = web.call("GeolocationPlugin", "watchPosition", "{}");
    // No reply yet: the call is waiting on the permission request.
    assertNull(web.reply(watch));

    ShadowActivity.PermissionsRequest request = shadowOf(web.activity).getLastRequestedPermission();
    assertEquals(18094, request.requestCode);
    assertArrayEquals(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
        request.requestedPermissions);
    // Permissions are granted on the application before the result is delivered, as Android would
    // have done before calling back.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
    web.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
        new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
    web.idle();
    assertTrue(web.reply(watch).getBoolean("success"));

    ShadowLocationManager locationManager = shadowOf((LocationManager)
        RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
    Location fix = new Location(LocationManager.GPS_PROVIDER);
    fix.setLatitude(51.5);
    fix.setLongitude(-0.12);
    fix.setSpeed(3);
    // The fix's time comes back unchanged as the event's timestamp, in milliseconds.
    fix.setTime(1_700_000_000_000L);
    locationManager.simulateLocation(fix);
    web.idle();
    JSObject location = web.reply(events).getJSObject("data");
    assertEquals(1_700_000_000_000L, location.getLong("timestamp"));
    assertEquals(51.5, location.getJSObject("coords").getDouble("latitude"), 0);
    // -0.12 is not exact in binary, so only longitude gets a tolerance.
    assertEquals(-0.12, location.getJSObject("coords").getDouble("longitude"), 1e-9);
    assertEquals(3, location.getJSObject("coords").getDouble("speed"), 0);

    web.call("GeolocationPlugin", "clearWatch", "{}");
    fix.setLatitude(52);
    locationManager.simulateLocation(fix);
    web.idle();
    // Still only the first event: the fix at latitude 52, sent after clearWatch, produced none.
    assertEquals(1, web.replies(events).size());

    // A second watch, started with permissions already granted, is expected to be removed when the
    // activity is destroyed.
    web.call("GeolocationPlugin", "watchPosition", "{}");
    web.controller.pause().stop().destroy();
    assertTrue(locationManager.getLocationUpdateListeners().isEmpty());
  }

  @Test
  public void watchPositionIsRejectedWhenTheUserDeniesLocation() throws Exception {
    WebLayer web = WebLayer.start();
    String watch = web.call("GeolocationPlugin", "watchPosition", "{}");
    ShadowActivity.PermissionsRequest request = shadowOf(web.activity).getLastRequestedPermission();
    // Both permissions denied rejects the pending watchPosition call.
    web.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
        new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
    web.idle();
    assertEquals("Location permission denied", web.reply(watch).getJSObject("error").getString("message"));
  }
}
