/*
 * Starts the app's Capacitor bridge activity and registers the app's native plugins with it, so
 * the web layer can call their methods by plugin name. The bridge is set up once in onCreate,
 * right after the base activity has been created, and the classes listed here are what it exposes.
 */
package coach.kudo.training;

import android.os.Bundle;

import coach.kudo.training.plugins.AudioPlugin;
import coach.kudo.training.plugins.BadgePlugin;
import coach.kudo.training.plugins.FacebookPlugin;
import coach.kudo.training.plugins.FirebaseAnalyticsPlugin;
import coach.kudo.training.plugins.FirebaseAuthPlugin;
import coach.kudo.training.plugins.FirebaseRemoteConfigPlugin;
import coach.kudo.training.plugins.GeolocationPlugin;
import coach.kudo.training.plugins.HeadUnitScreenPlugin;
import coach.kudo.training.plugins.OAuthPlugin;
import coach.kudo.training.plugins.PurchasePlugin;
import coach.kudo.training.plugins.WatchPlugin;
import coach.kudo.training.plugins.ble.DevicesPlugin;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.Plugin;

import java.util.ArrayList;

public class MainActivity extends BridgeActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // init receives the saved state and twelve plugin classes; the double-brace block builds an
    // anonymous ArrayList subclass whose initializer adds each class in turn.
    this.init(
        savedInstanceState,
        new ArrayList<Class<? extends Plugin>>() {
          {
            add(FacebookPlugin.class);
            add(OAuthPlugin.class);
            add(FirebaseAuthPlugin.class);
            add(FirebaseAnalyticsPlugin.class);
            add(FirebaseRemoteConfigPlugin.class);
            add(PurchasePlugin.class);
            add(BadgePlugin.class);
            add(DevicesPlugin.class);
            add(HeadUnitScreenPlugin.class);
            add(GeolocationPlugin.class);
            add(AudioPlugin.class);
            add(WatchPlugin.class);
          }
        });
  }
}
