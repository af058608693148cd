/*
 * Streams GPS positions to the web layer as location events, asking for coarse and fine location
 * permission first when it is missing. watchPosition either starts updates at once or saves the
 * call, requests permissions and starts them in handleRequestPermissionsResult; clearWatch and
 * activity destruction remove the one shared listener. Each fix goes through sendLocationUpdate,
 * which builds a coords object plus a timestamp.
 */
package coach.kudo.training.plugins;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;

import com.getcapacitor.JSObject;
import com.getcapacitor.NativePlugin;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

@NativePlugin(
    permissionRequestCode = GeolocationPlugin.GEOLOCATIONPLUGIN_REQUEST_PERMISSIONS,
    permissions = {
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION
    }
)
public class GeolocationPlugin extends Plugin {
  public static final int GEOLOCATIONPLUGIN_REQUEST_PERMISSIONS = 18094;

  private LocationManager locationManager;

  @Override
  public void load() {
    // Fetches the system location manager that every update request and removal goes through.
    locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
  }

  @PluginMethod
  public void watchPosition(PluginCall call) {
    // The call is marked as kept by the bridge, apart from saveCall below, which holds it for the
    // permission result.
    call.save();
    if (!hasRequiredPermissions()) {
      saveCall(call);
      pluginRequestAllPermissions();
    } else {
      requestLocationUpdates();
      call.success();
    }
  }

  @PluginMethod
  public void clearWatch(PluginCall call) {
    // clearWatch succeeds even when no watch was started.
    if (locationManager != null) {
      locationManager.removeUpdates(locationListener);
    }
    call.success();
  }

  @Override
  protected void handleRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.handleRequestPermissionsResult(requestCode, permissions, grantResults);
    PluginCall call = getSavedCall();
    if (call == null) {
      return;
    }

    // Only watchPosition starts updates after the permission prompt, and only once both are
    // granted. Any other saved call is resolved and released.
    if (call.getMethodName().equals("watchPosition")) {
      if (!hasRequiredPermissions()) {
        call.reject("Location permission denied");
        return;
      }
      requestLocationUpdates();
      call.success();
    } else {
      call.resolve();
      call.release(bridge);
    }
  }

  @Override
  protected void handleOnDestroy() {
    // Updates stop when the activity is destroyed, so the listener does not outlive it.
    locationManager.removeUpdates(locationListener);
  }

  private void sendLocationUpdate(Location location) {
    JSObject data = new JSObject();
    JSObject coords = new JSObject();
    data.put("coords", coords);
    // getTime is the fix time in milliseconds since the epoch.
    data.put("timestamp", location.getTime());
    coords.put("latitude", location.getLatitude());
    coords.put("longitude", location.getLongitude());
    coords.put("accuracy", location.getAccuracy());
    coords.put("altitude", location.getAltitude());

    // we can only fetch altitudeAccuracy from O forward
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      coords.put("altitudeAccuracy", location.getVerticalAccuracyMeters());
    }
    coords.put("speed", location.getSpeed());
    coords.put("heading", location.getBearing());
    notifyListeners("location", data);
  }

  // One listener instance serves every watch, so a single removeUpdates with it stops all updates;
  // only position changes are forwarded.
  private LocationListener locationListener = new LocationListener() {
    public void onLocationChanged(Location location) {
      sendLocationUpdate(location);
    }

    public void onStatusChanged(String provider, int status, Bundle extras) { }

    public void onProviderEnabled(String provider) { }

    public void onProviderDisabled(String provider) { }
  };

  private void requestLocationUpdates() {
    // Asks the GPS provider for a fix at most every 2000 ms and only after moving at least 5 m.
    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 5, locationListener);
  }
}
