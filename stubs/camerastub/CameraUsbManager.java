/*
 * Answers USB permission requests from a static flag, and plugs the camera in or out with the
 * matching attach and detach broadcasts.
 */
package camerastub;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the system's USB service: devices attached and detached with their broadcasts, and
 * the user's answer to a permission request, which a run sets, sent through the PendingIntent.
 */
@Implements(UsbManager.class)
public class CameraUsbManager extends ShadowUsbManager {

  /** The user's answer to the next permission request. */
  public static boolean grant = true;

  @Implementation
  protected void requestPermission(UsbDevice device, PendingIntent pi) {
    // The answer comes at once from grant, with no dialog; UsbManager asks the user and sends the
    // same extras later.
    if (grant) {
      grantPermission(device);
    }
    Intent answer = new Intent().putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, grant);
    try {
      pi.send(RuntimeEnvironment.getApplication(), 0, answer);
    } catch (PendingIntent.CanceledException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Plugs a device in; an interface class of -1 gives it no interface. */
  public static UsbDevice attach(String name, int vendorId, int productId, String product, int interfaceClass) {
    UsbConfiguration config = new UsbConfiguration(1, "config", 0, 0);
    if (interfaceClass >= 0) {
      config.setInterfaces(new UsbInterface[] { new UsbInterface(0, 0, "mtp", interfaceClass, 1, 1) });
    }
    UsbDevice device = new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "Nikon", product, "1.0",
      new UsbConfiguration[] { config }, "1", false, false, false, false, false)
      .build(new IUsbSerialReader.Stub() {
        @Override
        public String getSerial(String packageName) {
          return "1";
        }
      });
    shadowOf(manager()).addOrUpdateUsbDevice(device, false);
    broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, device);
    return device;
  }

  public static void detach(UsbDevice device) {
    shadowOf(manager()).removeUsbDevice(device);
    broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, device);
  }

  /** The Nikon USB camera of a run, with an MTP (still image) interface. */
  public static UsbDevice attachCamera() {
    return attach("/dev/bus/usb/001/002", 0x04B0, 0x0442, ShadowMtpDevice.MODEL, UsbConstants.USB_CLASS_STILL_IMAGE);
  }

  private static UsbManager manager() {
    return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
  }

  private static void broadcast(String action, UsbDevice device) {
    RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device));
  }
}
