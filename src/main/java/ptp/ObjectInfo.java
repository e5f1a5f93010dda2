/*
 * Holds, immutably, whether an object is a folder and its file name, as both camera links report
 * them.
 */
package ptp;

/** What the tether needs of a PTP ObjectInfo dataset. */
public final class ObjectInfo {

  /** An association (folder), not a file. */
  public final boolean folder;
  public final String fileName;

  public ObjectInfo(boolean folder, String fileName) {
    this.folder = folder;
    this.fileName = fileName;
  }
}
