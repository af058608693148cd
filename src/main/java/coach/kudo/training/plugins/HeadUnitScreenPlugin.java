/*
 * Switches the screen between normal portrait use and a full mode that keeps the screen on, allows
 * any orientation and hides the navigation bar, and reports navigation bar changes as
 * systemFullscreenChange events. start and stop launch and stop ForegroundService. Window changes
 * run on the UI thread.
 */
package coach.kudo.training.plugins;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.NativePlugin;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

@NativePlugin()
public class HeadUnitScreenPlugin extends Plugin {

  private static final String TAG = "HeadUnitScreenPlugin";

  public void load() {
    super.load();

    // notify listeners when the navigation bar is hidden or shown
    getActivity().runOnUiThread(() ->
        getActivity().getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(visibility -> {
      // full is true only while the hide-navigation bit is set in visibility, whether this plugin
      // or the system set or cleared it.
      boolean hidden = (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0;
      Log.d(TAG, "Navbar hidden: " + hidden);
      JSObject resp = new JSObject();
      resp.put("full", hidden);
      notifyListeners("systemFullscreenChange", resp);
    }));
  }

  @PluginMethod()
  public void toggle(PluginCall call) {
    getActivity().runOnUiThread(() -> {
      if (call.getBoolean("enable", false)) {
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
        int uiOptions = getActivity().getWindow().getDecorView().getSystemUiVisibility();
        // The existing visibility flags are kept and the hide-navigation bit is ORed in.
        getActivity().getWindow().getDecorView().setSystemUiVisibility(uiOptions | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
      } else {
        // Turning the mode off leaves the visibility flags as they are; it restores portrait and
        // lets the screen sleep.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      }
      call.success();
    });
  }

  @PluginMethod()
  public void start(PluginCall call) {
    ContextCompat.startForegroundService(getActivity(), new Intent(getActivity(), ForegroundService.class));
    call.success();
  }

  @PluginMethod()
  public void stop(PluginCall call) {
    getActivity().stopService(new Intent(getActivity(), ForegroundService.class));
    call.success();
  }
}
