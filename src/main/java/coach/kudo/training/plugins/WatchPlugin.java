package coach.kudo.training.plugins;

import com.getcapacitor.NativePlugin;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

/**
 * Registered with the bridge in MainActivity. The web layer calls connect, disconnect, scan,
 * start, pause, discard and finish by name.
 */
@NativePlugin
public class WatchPlugin extends Plugin {

  @PluginMethod
  public void connect(PluginCall call) {
    // TODO: Implement me
  }

  @PluginMethod
  public void disconnect(PluginCall call) {
    // TODO: Implement me
  }

  @PluginMethod
  public void scan(PluginCall call) {
    // TODO: Implement me
  }

  @PluginMethod
  public void start(PluginCall call) {
    // TODO: Implement me
  }

  @PluginMethod
  public void pause(PluginCall call) {
    // TODO: Implement me
  }

  @PluginMethod
  public void discard(PluginCall call) {
    // TODO: Implement me
  }

  @PluginMethod
  public void finish(PluginCall call) {
    // TODO: Implement me
  }
}
