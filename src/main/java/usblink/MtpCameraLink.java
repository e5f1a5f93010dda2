/*
 * Implements CameraLink directly on an MtpDevice. Each call maps to one MtpDevice method, and
 * refusals arrive as the null or false those methods return, so no method here throws IOException.
 */
package usblink;

import android.mtp.MtpConstants;
import android.mtp.MtpDevice;
import android.mtp.MtpObjectInfo;

import java.io.File;

import ptp.ObjectInfo;
import tether.CameraLink;

/** Object I/O over a USB camera's open MTP session. */
public class MtpCameraLink implements CameraLink {

  private final MtpDevice mtp;

  public MtpCameraLink(MtpDevice mtp) {
    this.mtp = mtp;
  }

  @Override
  public int[] storageIds() {
    return mtp.getStorageIds();
  }

  @Override
  public int[] handles(int storageId) {
    // Format 0 and parent 0: every object on the storage, in all folders.
    return mtp.getObjectHandles(storageId, 0, 0);
  }

  @Override
  public ObjectInfo objectInfo(int handle) {
    MtpObjectInfo info = mtp.getObjectInfo(handle);
    // A null info becomes null; otherwise the association format marks a folder.
    return info == null ? null : new ObjectInfo(info.getFormat() == MtpConstants.FORMAT_ASSOCIATION, info.getName());
  }

  @Override
  public boolean download(int handle, File dest) {
    // The device writes the object to dest's path itself.
    return mtp.importFile(handle, dest.getPath());
  }
}
