/*
 * Dispatches the plugin's broadcasts by action. Attach and detach are logged, and a detach of the
 * plugin's current device closes its session. Power changes are logged with the current power
 * state. Any other action is taken as the USB permission answer, which either opens the device for
 * the pending connect call or rejects that call.
 */
package usbevents;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.getcapacitor.PluginCall;
import com.jalmeza.app.CameraTetherPlugin;

/**
 * The plugin's USB receiver: the answer to its permission request, devices attached and detached,
 * and power connected or disconnected.
 */
public class UsbEventReceiver extends BroadcastReceiver {

  private final CameraTetherPlugin plugin;

  public UsbEventReceiver(CameraTetherPlugin plugin) {
    this.plugin = plugin;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    // Null for intents that carry no device, such as the power ones; log() and the detach check
    // both accept null.
    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
    if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
      log("usb_attached", device);
    } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
      log("usb_detached", device);
      // UsbDevice equality is by device name.
      if (device != null && device.equals(CameraTetherPlugin.currentDevice(plugin))) {
        CameraTetherPlugin.closeOnDetach(plugin);
      }
    } else if (Intent.ACTION_POWER_CONNECTED.equals(action) || Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
      String event = Intent.ACTION_POWER_CONNECTED.equals(action) ? "power_connected" : "power_disconnected";
      CameraTetherPlugin.logEvent(plugin, "info", event, CameraTetherPlugin.currentPowerState(plugin));
    } else {
      // The permission answer for the pending connect.
      PluginCall call = CameraTetherPlugin.pendingConnectCall(plugin);
      // Cleared before use, so an answer is consumed once; a repeated broadcast finds no call and
      // returns.
      CameraTetherPlugin.clearPendingConnect(plugin);
      if (call == null || device == null) {
        return;
      }
      // A missing extra counts as denied.
      if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
        log("permission_granted", device);
        CameraTetherPlugin.openDevice(plugin, call, device);
      } else {
        log("permission_denied", device);
        call.reject("USB permission denied", "PERMISSION_DENIED");
      }
    }
  }

  private void log(String event, UsbDevice device) {
    CameraTetherPlugin.logEvent(plugin, "info", event, device != null ? CameraTetherPlugin.labelOf(device) : "");
  }
}
