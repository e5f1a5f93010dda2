package camerastub;

import android.hardware.usb.UsbDeviceConnection;
import android.mtp.MtpConstants;
import android.mtp.MtpDevice;
import android.mtp.MtpDeviceInfo;
import android.mtp.MtpEvent;
import android.mtp.MtpObjectInfo;
import android.os.CancellationSignal;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/** Stand-in USB camera (a device): the MTP session of a Nikon whose storage is a {@link CameraStorage}. */
@Implements(MtpDevice.class)
public class ShadowMtpDevice {

  public static final String MODEL = "Z 6";
  public static CameraStorage storage;
  /** The camera refuses the MTP session. */
  public static boolean refuse;
  /** Handles of the photos taken during the session, for readEvent. */
  private static final BlockingQueue<Integer> taken = new LinkedBlockingQueue<>();

  public static void attach(CameraStorage cameraStorage) {
    storage = cameraStorage;
    refuse = false;
    cameraStorage.watch(taken::add);
  }

  @Implementation
  protected boolean open(UsbDeviceConnection connection) {
    // The connection is ignored; open fails only when refuse is set.
    taken.clear();
    return !refuse;
  }

  @Implementation
  protected void close() {
  }

  @Implementation
  protected int[] getStorageIds() {
    return new int[] { CameraStorage.STORAGE_ID };
  }

  @Implementation
  protected int[] getObjectHandles(int storageId, int format, int parent) {
    // Format and parent are ignored: every object of the storage comes back, unlike MtpDevice,
    // which narrows the list by them.
    return storageId == CameraStorage.STORAGE_ID ? storage.handles() : null;
  }

  @Implementation
  protected MtpObjectInfo getObjectInfo(int handle) {
    File f = storage.get(handle);
    if (f == null) {
      return null;
    }
    int format = f.isDirectory() ? MtpConstants.FORMAT_ASSOCIATION
      : f.getName().matches("(?i).*\\.jpe?g") ? MtpConstants.FORMAT_EXIF_JPEG : MtpConstants.FORMAT_UNDEFINED;
    return new MtpObjectInfo.Builder().setObjectHandle(handle).setStorageId(CameraStorage.STORAGE_ID)
      .setFormat(format).setName(f.getName()).setCompressedSize(f.length()).build();
  }

  @Implementation
  protected boolean importFile(int handle, String destPath) {
    File f = storage.get(handle);
    if (f == null) {
      return false;
    }
    try {
      Files.copy(f.toPath(), Paths.get(destPath), StandardCopyOption.REPLACE_EXISTING);
      return true;
    } catch (IOException e) {
      return false;
    }
  }

  @Implementation
  protected MtpEvent readEvent(CancellationSignal signal) throws InterruptedException {
    while (true) {
      signal.throwIfCanceled();
      Integer handle = taken.poll(20, TimeUnit.MILLISECONDS);
      if (handle != null) {
        MtpEvent event = ReflectionHelpers.callConstructor(MtpEvent.class);
        // Only object-added events come, one per photo taken.
        ReflectionHelpers.setField(event, "mEventCode", MtpEvent.EVENT_OBJECT_ADDED);
        ReflectionHelpers.setField(event, "mParameter1", handle);
        return event;
      }
    }
  }

  @Implementation
  protected MtpDeviceInfo getDeviceInfo() {
    // Only manufacturer and model are set; other device info fields keep their defaults.
    MtpDeviceInfo info = ReflectionHelpers.callConstructor(MtpDeviceInfo.class);
    ReflectionHelpers.setField(info, "mManufacturer", "Nikon");
    ReflectionHelpers.setField(info, "mModel", MODEL);
    return info;
  }
}
