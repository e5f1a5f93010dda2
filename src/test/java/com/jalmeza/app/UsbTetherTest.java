/*
 * Drives the USB path end to end: listing cameras, connect with the permission prompt and its
 * failures, automatic download of new photos under the raw and file-type rules, the cache limit,
 * and the session ending on detach or disconnect.
 */
package com.jalmeza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.hardware.usb.UsbConstants;

import camerastub.CameraUsbManager;
import camerastub.ShadowMtpDevice;

import com.getcapacitor.JSObject;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONArray;
import org.junit.Test;

public class UsbTetherTest extends TetherTest {

  @Test
  public void listCamerasKeepsNikonsAndStillImageDevices() throws Exception {
    CameraUsbManager.attach("/dev/bus/usb/001/003", 0x04B0, 1, "Nikon without MTP", -1);
    CameraUsbManager.attach("/dev/bus/usb/001/004", 0x04A9, 2, "Other camera", UsbConstants.USB_CLASS_STILL_IMAGE);
    CameraUsbManager.attach("/dev/bus/usb/001/005", 0x046D, 3, "Keyboard", UsbConstants.USB_CLASS_HID);
    JSONArray cameras = resolved("listCameras", "{}").getJSONArray("cameras");
    // The camera attached at start plus the two non-HID devices make three; the HID device is
    // filtered out.
    assertEquals(3, cameras.length());
    for (int i = 0; i < cameras.length(); i++) {
      assertTrue(cameras.getJSONObject(i).getString("product").matches("Z 6|Nikon without MTP|Other camera"));
    }
  }

  @Test
  public void connectAsksForPermissionThenOpensTheCamera() throws Exception {
    JSObject camera = resolved("connect", "{\"deviceName\":\"/dev/bus/usb/001/002\"}");
    assertEquals("Nikon", camera.getString("manufacturer"));
    assertEquals("Z 6", camera.getString("model"));
    assertEquals(2, camera.getInt("existing"));
    assertEquals(1, logged("permission_request").size());
    // Granted now, so no second request.
    resolved("connect", "{}");
    assertEquals(1, logged("permission_request").size());
  }

  @Test
  public void connectRejectsDenialNoCameraAndARefusedSession() throws Exception {
    // With grant off, the permission answer is a denial. An unknown device name gives NO_CAMERA,
    // and a granted device whose MTP open is refused gives OPEN_FAILED.
    CameraUsbManager.grant = false;
    assertEquals("PERMISSION_DENIED", rejected("connect", "{}"));
    assertEquals("NO_CAMERA", rejected("connect", "{\"deviceName\":\"/dev/bus/usb/009/009\"}"));
    CameraUsbManager.grant = true;
    ShadowMtpDevice.refuse = true;
    assertEquals("OPEN_FAILED", rejected("connect", "{}"));
  }

  @Test
  public void newPhotosAreDownloadedAndRawsWithAJpegAreSkipped() throws Exception {
    resolved("connect", "{}");
    File jpeg = take("DSC_0002.JPG");
    downloaded(jpeg);
    // DSC_0003.NEF is skipped because DSC_0003.JPG follows it, while DSC_0004.NRW has no JPEG and
    // is downloaded. The folder and the MOV file never become photos.
    take("DSC_0003.NEF");
    take("DSC_0003.JPG");
    File raw = take("DSC_0004.NRW");
    new File(tmp.getRoot(), "100NIKON").mkdir();
    page.storage.take(new File(tmp.getRoot(), "100NIKON"));
    take("MOV_0005.MOV");
    downloaded(raw);
    // Missed by the events, found by the poll.
    File missed = tmp.newFile("DSC_0006.HEIF");
    // Added without an event, so only the poll can find it.
    page.storage.add(missed);
    downloaded(missed);
    assertEquals(Arrays.asList("DSC_0002.JPG", "DSC_0003.JPG", "DSC_0004.NRW", "DSC_0006.HEIF"), photoNames());
  }

  @Test
  public void theCacheKeeps30Files() throws Exception {
    resolved("connect", "{}");
    for (int i = 0; i < 32; i++) {
      downloaded(take("DSC_1" + i + ".JPG"));
    }
    // 32 downloads leave 30 files in the cache's tether folder.
    assertEquals(30, new File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), "tether").list().length);
  }

  @Test
  public void detachAndDisconnectEndTheSession() throws Exception {
    resolved("connect", "{}");
    CameraUsbManager.detach(page.usbCamera);
    // Detaching the connected camera closes the session with reason usb_detached.
    assertEquals("usb_detached", page.log("session_closed", 5000).getString("detail"));
    assertEquals(1, logged("usb_detached").size());

    CameraUsbManager.attachCamera();
    page.log("usb_attached", 5000);
    resolved("connect", "{}");
    resolved("disconnect", "{}");
    assertEquals(Arrays.asList("usb_detached", "user"), logged("session_closed"));
    take("DSC_0007.JPG");
    // No photo may arrive within 3.5 s when it is taken after disconnect.
    page.idle(3500);
    assertEquals(Collections.emptyList(), photoNames());
  }
}
