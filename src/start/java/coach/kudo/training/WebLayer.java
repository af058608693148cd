package coach.kudo.training;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import coach.kudo.training.plugins.ble.AndroidBleScanService;

import com.facebook.internal.FacebookInitProvider;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the app's web layer against MainActivity under Robolectric: calls go in through the
 * bridge's "androidBridge" interface as Capacitor's JavaScript sends them, and every message that
 * the bridge sends back to the web view is kept.
 */
public class WebLayer {

  /** Keeps each script that native code runs in a web view; registered in robolectric.properties. */
  @Implements(WebView.class)
  public static class RecordingWebView extends ShadowWebView {
    final List<String> scripts = new CopyOnWriteArrayList<>();

    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      scripts.add(script);
      super.evaluateJavascript(script, callback);
    }
  }

  private static final String FROM_NATIVE = "window.Capacitor.fromNative(";

  public final ActivityController<MainActivity> controller;
  public final MainActivity activity;
  private final MessageHandler messageHandler;
  private final List<String> scripts;
  private int read;
  private int lastCallbackId;

  private WebLayer(ActivityController<MainActivity> controller) {
    this.controller = controller;
    this.activity = controller.get();
    this.messageHandler = (MessageHandler) shadowOf(activity.getBridge().getWebView())
        .getJavascriptInterface("androidBridge");
    this.scripts = ((RecordingWebView) Shadow.extract(activity.getBridge().getWebView())).scripts;
  }

  /**
   * Starts MainActivity. What Android does and Robolectric does not is done here: the manifest's
   * content provider is created, and the BLE scan service is bound.
   */
  public static WebLayer start() throws JSONException {
    Robolectric.setupContentProvider(FacebookInitProvider.class);
    AndroidBleScanService service = Robolectric.buildService(AndroidBleScanService.class).create().get();
    shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
        new ComponentName(RuntimeEnvironment.getApplication(), AndroidBleScanService.class),
        service.onBind(new Intent()));
    WebLayer web = new WebLayer(Robolectric.buildActivity(MainActivity.class).setup());
    web.idle();
    web.read = web.sentBack().size();
    return web;
  }

  /** Sends Plugin.method(options) as Capacitor's JavaScript does, lets the app run, and returns its callback id. */
  public String call(String pluginId, String methodName, String options) throws JSONException {
    String callbackId = send(pluginId, methodName, options);
    idle();
    return callbackId;
  }

  /** Sends the call and lets only the plugins' thread run; what it leaves to the main thread waits for idle. */
  public String send(String pluginId, String methodName, String options) throws JSONException {
    JSObject message = new JSObject();
    message.put("callbackId", String.valueOf(++lastCallbackId));
    message.put("pluginId", pluginId);
    message.put("methodName", methodName);
    message.put("options", new JSObject(options));
    messageHandler.postMessage(message.toString());
    idlePlugins();
    return String.valueOf(lastCallbackId);
  }

  /** Lets the plugins' thread and then the main thread run until both have nothing left to do. */
  public void idle() {
    for (int i = 0; i < 5; i++) {
      idlePlugins();
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  private static void idlePlugins() {
    for (Looper looper : ShadowLooper.getAllLoopers()) {
      if (looper.getThread().getName().equals("CapacitorPlugins") && looper.getThread().isAlive()) {
        shadowOf(looper).idle();
      }
    }
  }

  /** The messages sent back to the web view since the last look, each a JSON object. */
  public List<JSObject> messages() throws JSONException {
    List<JSObject> messages = sentBack();
    List<JSObject> unread = new ArrayList<>(messages.subList(read, messages.size()));
    read = messages.size();
    return unread;
  }

  /** Every message sent back for one call: its result or error, or the events of addListener. */
  public List<JSObject> replies(String callbackId) throws JSONException {
    List<JSObject> replies = new ArrayList<>();
    for (JSObject message : sentBack()) {
      if (callbackId.equals(message.getString("callbackId"))) {
        replies.add(message);
      }
    }
    return replies;
  }

  /** The first message sent back for one call: what its promise settles with. */
  public JSObject reply(String callbackId) throws JSONException {
    List<JSObject> replies = replies(callbackId);
    return replies.isEmpty() ? null : replies.get(0);
  }

  private List<JSObject> sentBack() throws JSONException {
    List<JSObject> messages = new ArrayList<>();
    for (String script : scripts) {
      if (script.startsWith(FROM_NATIVE)) {
        messages.add(new JSObject(script.substring(FROM_NATIVE.length(), script.length() - 1)));
      }
    }
    return messages;
  }
}
