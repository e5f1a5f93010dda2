/*
 * Checks app-wide behaviour through the web page bridge: the start-up log entries and lifecycle
 * events, the log's cap of 500 entries and its clearing, and saving a base64 image into
 * MediaStore.
 */
package com.jalmeza.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import org.json.JSONArray;
import com.getcapacitor.JSObject;

import java.io.InputStream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import usbevents.UsbEventReceiver;

public class AppTest extends TetherTest {

  @Test
  public void startLogsTheDeviceAndFollowsTheLifecycle() throws Exception {
    JSONArray entries = resolved("getLog", "{}").getJSONArray("entries");
    assertEquals("app_start", entries.getJSONObject(0).getString("event"));
    assertTrue(entries.getJSONObject(0).getString("detail").endsWith("Android 15 · battery=80% plugged=usb"));
    assertEquals("usb_present", entries.getJSONObject(1).getString("event"));
    assertEquals("04b0:0442 Z 6", entries.getJSONObject(1).getString("detail"));

    // Each lifecycle step must produce its log entry within a second.
    page.app.pause();
    page.log("app_background", 1000);
    page.app.resume();
    page.log("app_foreground", 1000);
    resolved("connect", "{}");
    // Destroying the app with a session open must close that session with reason app_destroyed and
    // unregister the USB receiver.
    page.app.pause().stop().destroy();
    assertEquals("app_destroyed", page.log("session_closed", 1000).getString("detail"));
    assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
      .noneMatch(w -> w.broadcastReceiver instanceof UsbEventReceiver));
  }

  @Test
  public void theLogKeepsTheNewest500UntilCleared() throws Exception {
    // Two start-up entries plus 510 power entries make 512. The newest 500 are therefore all
    // power_connected, and the first entry shows that the start-up ones were dropped.
    for (int i = 0; i < 510; i++) {
      RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
    }
    // Gives the broadcasts time to be delivered before the log is read.
    page.idle(100);
    JSONArray entries = resolved("getLog", "{}").getJSONArray("entries");
    assertEquals(500, entries.length());
    assertEquals("power_connected", entries.getJSONObject(0).getString("event"));
    resolved("clearLog", "{}");
    assertEquals(0, resolved("getLog", "{}").getJSONArray("entries").length());
  }

  @Test
  public void saveToGalleryWritesTheBytesIntoMediaStore() throws Exception {
    byte[] image = { (byte) 0xFF, (byte) 0xD8, 7, 8, 9 };
    JSObject options = new JSObject().put("data", Base64.encodeToString(image, Base64.NO_WRAP))
      .put("name", "a.jpg").put("album", "KRGZ").put("mime", "image/jpeg");
    Uri uri = Uri.parse(resolved("saveToGallery", options.toString()).getString("uri"));
    try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
      assertArrayEquals(image, in.readAllBytes());
    }
    try (android.database.Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri,
        new String[] { android.provider.MediaStore.Images.Media.RELATIVE_PATH }, null, null, null)) {
      c.moveToFirst();
      // The album option becomes a folder under Pictures.
      assertEquals("Pictures/KRGZ", c.getString(0));
    }
    // Missing data and data that is not base64 are rejected with different codes.
    assertEquals("NO_DATA", rejected("saveToGallery", "{\"name\":\"a.jpg\"}"));
    assertEquals("SAVE_FAILED", rejected("saveToGallery", "{\"data\":\"not base64!\"}"));
  }
}
