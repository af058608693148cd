/*
 * Forwards event names from the web layer to the Facebook app events logger, which is created once
 * when the plugin loads.
 */
package coach.kudo.training.plugins;

import com.facebook.appevents.AppEventsLogger;
import com.getcapacitor.NativePlugin;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

@NativePlugin
public class FacebookPlugin extends Plugin {

  private AppEventsLogger logger;

  public void load() {
    super.load();
    logger = AppEventsLogger.newLogger(getContext());
  }

  @PluginMethod
  public void logEvent(PluginCall call) {
    // The message string is passed as the event name.
    logger.logEvent(call.getString("message"));
    call.success();
  }
}
