/*
 * Base for the tether tests. Before each test, a temporary camera folder holding DCIM/DSC_0001.JPG
 * backs a new WebPage; after it, the Wi-Fi camera is switched off and the app destroyed. The
 * helpers drive the page: resolved() and rejected() call a plugin method and assert which way it
 * settled, take() and downloaded() put a random photo on the camera and check its download, and
 * the list helpers pick values out of every line the page has received.
 */
package com.jalmeza.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.getcapacitor.JSObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import webpage.WebPage;

/** The app started with the stand-in cameras, whose storage holds DCIM/DSC_0001.JPG. */
@RunWith(RobolectricTestRunner.class)
public abstract class TetherTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();
  protected WebPage page;

  @Before
  public void startApp() throws IOException {
    File camera = tmp.newFolder("camera");
    new File(camera, "DCIM").mkdir();
    Files.write(new File(camera, "DCIM/DSC_0001.JPG").toPath(), new byte[] { 1, 2, 3 });
    // The second argument is a no-op that discards each line it is given.
    page = new WebPage(camera, line -> { });
  }

  @After
  public void stopApp() {
    page.wifiCamera.off();
    // A test that already destroyed the app makes this second destroy throw IllegalStateException,
    // which is ignored.
    try {
      page.app.pause().stop().destroy();
    } catch (IllegalStateException destroyedByTheTest) {
    }
  }

  protected JSObject json(String text) throws Exception {
    return new JSObject(text);
  }

  protected JSObject resolved(String method, String options) throws Exception {
    JSObject line = page.call(method, json(options));
    // The whole line is the failure message, so an unexpected rejection shows its code.
    assertNotNull(line.toString(), line.getJSObject("resolved"));
    return line.getJSObject("resolved");
  }

  protected String rejected(String method, String options) throws Exception {
    JSObject line = page.call(method, json(options));
    assertNotNull(line.toString(), line.getJSObject("rejected"));
    return line.getJSObject("rejected").getString("code");
  }

  /** The camera takes a photo of random bytes. */
  protected File take(String name) throws IOException {
    File photo = tmp.newFile(name);
    byte[] bytes = new byte[2000];
    // Random bytes, so a download of the wrong file fails the byte comparison.
    new Random().nextBytes(bytes);
    Files.write(photo.toPath(), bytes);
    page.storage.take(photo);
    return photo;
  }

  /** Waits for the photo event of that file and checks the download holds its bytes. */
  protected void downloaded(File photo) throws Exception {
    // Waits up to 10 s for a photo event carrying this file's name; both the size and the content
    // must then match.
    JSObject event = page.event("photo", e -> photo.getName().equals(e.getString("name")), 10_000);
    assertEquals(photo.length(), event.getLong("size"));
    assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(Paths.get(event.getString("path"))));
  }

  /** That field of each event of that name, in order. */
  protected List<String> eventValues(String event, String field) {
    // Keeps the lines whose event matches and reads the field from their data object, in arrival
    // order.
    return page.lines.stream().filter(l -> event.equals(l.optString("event")))
      .map(l -> l.getJSObject("data").getString(field)).collect(Collectors.toList());
  }

  protected List<String> photoNames() {
    return eventValues("photo", "name");
  }

  protected List<String> logged(String event) {
    // Log entries arrive as lines whose event is log. Their inner event name is matched, and the
    // detail is returned.
    return page.lines.stream().filter(l -> "log".equals(l.optString("event")))
      .map(l -> l.getJSObject("data")).filter(e -> event.equals(e.getString("event")))
      .map(e -> e.getString("detail")).collect(Collectors.toList());
  }
}
