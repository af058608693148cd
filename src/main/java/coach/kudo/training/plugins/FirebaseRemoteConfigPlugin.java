/*
 * Reads Firebase Remote Config values for the web layer. load sets a minimum fetch interval, then
 * starts a fetch-and-activate whose result is only logged, so values read before it completes come
 * from the last activated set.
 */
package coach.kudo.training.plugins;

import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.NativePlugin;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONArray;

@NativePlugin
public class FirebaseRemoteConfigPlugin extends Plugin {

  private static final String TAG = "FirebaseRemoteConfigPlugin";

  private FirebaseRemoteConfig firebaseRemoteConfig;

  public void load() {
    super.load();
    firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

    // 3600 seconds means at most one fetch from the server per hour; fetches within that hour use
    // cached values.
    FirebaseRemoteConfigSettings remoteConfigSettings = new FirebaseRemoteConfigSettings.Builder()
        .setMinimumFetchIntervalInSeconds(3600)
        .build();

    firebaseRemoteConfig.setConfigSettingsAsync(remoteConfigSettings);
    firebaseRemoteConfig.fetchAndActivate().addOnCompleteListener(getActivity(), task -> {
      Log.d(TAG, "Config params updated");
    });
  }

  @PluginMethod
  public void getString(PluginCall call) {
    String key = call.getString("key");
    JSObject resp = new JSObject();
    resp.put("value", firebaseRemoteConfig.getString(key));
    call.success(resp);
  }

  @PluginMethod
  public void getFeatureFlags(PluginCall call) {
    JSObject resp = new JSObject();
    // Only keys starting with Flags whose boolean value is true are returned, with Flags removed,
    // so FlagsNewPlan set to true comes back as NewPlan.
    Set<String> allKeys = firebaseRemoteConfig.getKeysByPrefix("Flags");
    List<String> enabledFlags = allKeys.stream()
        .filter(k -> firebaseRemoteConfig.getBoolean(k))
        .map(k -> k.replace("Flags", ""))
        .collect(Collectors.toList());
    resp.put("value", new JSONArray(enabledFlags));
    call.success(resp);
  }
}
