package webpage;

import camerastub.CameraUsbManager;
import camerastub.PtpIpCamera;

import com.getcapacitor.JSObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric, run by ./start: the web page's part, step by step, from the
 * arguments that ./start leaves in target/start.args (README lists the steps).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

  @Test
  public void run() throws Exception {
    String[] args = new String(Files.readAllBytes(Paths.get("target/start.args")), StandardCharsets.UTF_8).split("\0");
    WebPage page = new WebPage(new File(args[0]), System.out::println);
    for (int i = 1; i < args.length; i++) {
      switch (args[i]) {
        case "take":
          page.storage.take(new File(args[++i]));
          break;
        case "wait":
          page.idle(Long.parseLong(args[++i]));
          break;
        case "deny":
          CameraUsbManager.grant = false;
          break;
        case "detach":
          CameraUsbManager.detach(page.usbCamera);
          break;
        case "refuse":
          page.wifiCamera.answer = PtpIpCamera.Answer.REFUSED;
          break;
        case "ignore":
          page.wifiCamera.answer = PtpIpCamera.Answer.NONE;
          break;
        case "paired-other":
          page.wifiCamera.pairedOther = true;
          break;
        case "off":
          page.wifiCamera.off();
          break;
        default:
          // An argument matched by no case is a plugin method name, optionally followed by a JSON
          // options argument that starts with a brace.
          boolean options = i + 1 < args.length && args[i + 1].startsWith("{");
          page.call(args[i], options ? new JSObject(args[++i]) : new JSObject());
      }
    }
    // The user leaves the app.
    page.app.pause().stop().destroy();
  }
}
