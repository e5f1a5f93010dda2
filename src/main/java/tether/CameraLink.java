package tether;

import java.io.File;
import java.io.IOException;

import ptp.ObjectInfo;

/**
 * Object I/O of one connected camera, over USB (MTP) or Wi-Fi (PTP/IP). An IOException means the
 * link is gone; a null or false return is a refusal on a live link.
 */
public interface CameraLink {

  /** The camera's storage ids, or null when it reports none. */
  int[] storageIds() throws IOException;

  /** Every object handle on a storage, or null. */
  int[] handles(int storageId) throws IOException;

  /** The object's info, or null. */
  ObjectInfo objectInfo(int handle) throws IOException;

  /** Copies the object's bytes into dest; false when the camera refused the transfer. */
  boolean download(int handle, File dest) throws IOException;
}
