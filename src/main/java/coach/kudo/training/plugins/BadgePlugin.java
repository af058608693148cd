/*
 * Sets or clears the number badge on the launcher icon through ShortcutBadger, and reports badge
 * permission to the web layer.
 */
package coach.kudo.training.plugins;

import com.getcapacitor.JSObject;
import com.getcapacitor.NativePlugin;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

import me.leolin.shortcutbadger.ShortcutBadger;

@NativePlugin
public class BadgePlugin extends Plugin {

  @PluginMethod()
  public void setBadgeCount(PluginCall call) {
    // Each change first checks launcher support and rejects the call with an error when the
    // launcher has no badge counter.
    if (ShortcutBadger.isBadgeCounterSupported(getContext())) {
      // A missing count falls back to 0.
      int count = call.getInt("count", 0);
      ShortcutBadger.applyCount(getContext(), count);
      call.success();
    } else {
      call.error("Device does not support badge count");
    }
  }

  @PluginMethod()
  public void clearBadgeCount(PluginCall call) {
    if (ShortcutBadger.isBadgeCounterSupported(getContext())) {
      ShortcutBadger.removeCount(getContext());
      call.success();
    } else {
      call.error("Device does not support badge count");
    }
  }

  @PluginMethod()
  public void hasPermission(PluginCall call) {
    // Always answers true; no permission is queried.
    JSObject resp = new JSObject();
    resp.put("value", true);

    call.resolve(resp);
  }
}
