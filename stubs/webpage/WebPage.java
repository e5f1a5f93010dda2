package webpage;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.hardware.usb.UsbDevice;
import android.os.BatteryManager;

import camerastub.CameraStorage;
import camerastub.CameraUsbManager;
import camerastub.PtpIpCamera;
import camerastub.ShadowMtpDevice;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;
import com.jalmeza.app.MainActivity;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the web page (not in this repository): starts MainActivity, with the stand-in cameras
 * present, on Capacitor's real bridge; adds listeners for the plugin's events and sends plugin calls
 * through the bridge. Each result, rejection and event becomes one JSON line.
 */
public class WebPage {

  public static final String PLUGIN = "CameraTether";
  private static final String[] EVENTS = { "log", "pairing", "photo", "error", "disconnected" };

  public final CameraStorage storage;
  public final UsbDevice usbCamera;
  public final PtpIpCamera wifiCamera;
  public final ActivityController<MainActivity> app;
  public final List<JSObject> lines = new CopyOnWriteArrayList<>();
  private final Map<String, JSObject> results = new ConcurrentHashMap<>();
  private final MessageHandler handler;
  private int callbacks;

  public WebPage(File folder, Consumer<String> out) throws IOException {
    storage = new CameraStorage(folder);
    ShadowMtpDevice.attach(storage);
    CameraUsbManager.grant = true;
    usbCamera = CameraUsbManager.attachCamera();
    wifiCamera = new PtpIpCamera(storage);
    // The system's sticky battery broadcast: 80 % on USB power.
    RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
      .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100)
      .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.android.webview";
    webView.versionName = "130.0.6723.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
    app = Robolectric.buildActivity(MainActivity.class).setup();
    Bridge bridge = app.get().getBridge();
    // Responses go to lines and out instead of the web view's JavaScript; every response to an
    // addListener call counts as one event of that name.
    handler = new MessageHandler(bridge, bridge.getWebView(), null) {
      @Override
      public void sendResponseMessage(PluginCall call, PluginResult ok, PluginResult error) {
        JSObject line = new JSObject();
        JSObject data = json(error != null ? error.toString() : ok != null ? ok.toString() : "{}");
        if (call.getMethodName().equals("addListener")) {
          line.put("event", call.getString("eventName")).put("data", data);
        } else {
          line.put("call", call.getMethodName()).put(error != null ? "rejected" : "resolved", data);
          // Only call results are kept by callback id, so result() never matches an event line.
          results.put(call.getCallbackId(), line);
        }
        lines.add(line);
        out.accept(line.toString());
      }
    };
    for (String event : EVENTS) {
      send("addListener", new JSObject().put("eventName", event));
    }
  }

  /** Sends a plugin call and waits for its result line. */
  public JSObject call(String method, JSObject options) {
    return result(send(method, options));
  }

  /** Waits for the result line of a call sent. */
  public JSObject result(String callbackId) {
    return await(() -> results.get(callbackId), 180_000);
  }

  /** Waits for an event whose data matches. */
  public JSObject event(String name, Predicate<JSObject> where, long ms) {
    return await(() -> lines.stream().filter(l -> name.equals(l.optString("event")) && where.test(l.getJSObject("data")))
      .findFirst().map(l -> l.getJSObject("data")).orElse(null), ms);
  }

  /** Waits for a log entry of that event. */
  public JSObject log(String event, long ms) {
    return event("log", e -> event.equals(e.optString("event")), ms);
  }

  /** Lets the app run for a while. */
  public void idle(long ms) {
    long end = System.currentTimeMillis() + ms;
    await(() -> System.currentTimeMillis() >= end ? this : null, ms + 1000);
  }

  /** Sends a plugin call; gives its callback id. */
  public String send(String method, JSObject options) {
    // Callback ids count up from 1, so the constructor's listeners take ids 1 to 5 and the first
    // call from Start gets 6.
    String id = String.valueOf(++callbacks);
    app.get().getBridge().callPluginMethod(PLUGIN, method, new PluginCall(handler, PLUGIN, id, method, options));
    return id;
  }

  private static JSObject json(String text) {
    try {
      return new JSObject(text);
    } catch (org.json.JSONException e) {
      throw new AssertionError(e);
    }
  }

  /** Runs the main looper until the supplier gives a value. */
  private static <T> T await(Supplier<T> value, long ms) {
    long end = System.currentTimeMillis() + ms;
    while (true) {
      // Each poll first runs the main looper's due tasks, so work posted to the main thread
      // happens only while something waits.
      ShadowLooper.idleMainLooper();
      T v = value.get();
      if (v != null) {
        return v;
      }
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("nothing came within " + ms + " ms");
      }
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }
}
