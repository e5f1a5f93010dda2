/*
 * Maps the CameraLink calls onto PTP operations over a PtpIpSession and decodes the returned data
 * as little-endian datasets. Every operation goes through answer(), which turns a
 * ResponseException into null, so a refusal reads as null while any other IOException passes up as
 * a lost link. download() instead streams the data straight into the file through transact() and
 * compares the response code.
 */
package com.jalmeza.app;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import ptp.ObjectInfo;
import tether.CameraLink;

/** Object I/O over a PTP/IP session; an operation the camera refuses gives null or false. */
public class WifiCameraLink implements CameraLink {

  static final int OP_GET_STORAGE_IDS = 0x1004;
  private static final int OP_GET_OBJECT_HANDLES = 0x1007;
  private static final int OP_GET_OBJECT_INFO = 0x1008;
  private static final int OP_GET_OBJECT = 0x1009;
  private static final int FORMAT_ASSOCIATION = 0x3001;
  /** Offset of the file name in the ObjectInfo dataset. */
  private static final int FILENAME_AT = 52;

  private final PtpIpSession session;

  public WifiCameraLink(PtpIpSession session) {
    this.session = session;
  }

  @Override
  public int[] storageIds() throws IOException {
    return array(OP_GET_STORAGE_IDS);
  }

  @Override
  public int[] handles(int storageId) throws IOException {
    // Every format, in every folder.
    return array(OP_GET_OBJECT_HANDLES, storageId, 0, 0);
  }

  @Override
  public ObjectInfo objectInfo(int handle) throws IOException {
    byte[] data = answer(OP_GET_OBJECT_INFO, handle);
    if (data == null) {
      return null;
    }
    ByteBuffer in = PtpIpSession.wrap(data);
    // Reads the format at absolute offset 4 without moving the position; a match with the
    // association format marks a folder.
    boolean folder = (in.getShort(4) & 0xFFFF) == FORMAT_ASSOCIATION;
    // A PTP string: a count byte (characters with the NUL), then UTF-16LE.
    in.position(FILENAME_AT);
    // The count includes the NUL, so 13 gives 12 chars, and a count of 0 for an empty name gives
    // none.
    char[] name = new char[Math.max((in.get() & 0xFF) - 1, 0)];
    for (int i = 0; i < name.length; i++) {
      name[i] = in.getChar();
    }
    return new ObjectInfo(folder, new String(name));
  }

  @Override
  public boolean download(int handle, File dest) throws IOException {
    try (OutputStream out = new FileOutputStream(dest)) {
      // The data goes straight to the file. A refused transfer still leaves dest created, and the
      // stream is closed either way.
      return session.transact(OP_GET_OBJECT, new int[] { handle }, out) == PtpIpSession.RESPONSE_OK;
    }
  }

  /** The operation's data, or null when the camera refused it. */
  private byte[] answer(int op, int... params) throws IOException {
    try {
      return session.request(op, params);
    } catch (PtpIpSession.ResponseException e) {
      return null;
    }
  }

  /** A PTP array of u32: a count, then the items. */
  private int[] array(int op, int... params) throws IOException {
    byte[] data = answer(op, params);
    if (data == null) {
      return null;
    }
    ByteBuffer in = PtpIpSession.wrap(data);
    // The first u32 is the count, so the 8 bytes 1,0,0,0,1,0,1,0 give one item, 0x00010001.
    int[] items = new int[in.getInt()];
    for (int i = 0; i < items.length; i++) {
      items[i] = in.getInt();
    }
    return items;
  }
}
