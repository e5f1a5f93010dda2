/*
 * Runs on the thread that reads a Wi-Fi session's events and hands work to the plugin's worker
 * executor, so the reader goes straight back to the socket. Added-object events queue handling of
 * their handle, and capture-complete queues an immediate poll. The end of the channel is reported
 * as a lost link only while the session is still the plugin's current one.
 */
package wifievents;

import com.jalmeza.app.CameraTetherPlugin;
import com.jalmeza.app.PtpIpSession;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.ScheduledExecutorService;

/** The Wi-Fi session's event reader: new objects to the plugin's worker, a lost channel as a lost link. */
public class WifiEventListener implements PtpIpSession.EventListener {

  private final CameraTetherPlugin plugin;
  private final PtpIpSession session;

  public WifiEventListener(CameraTetherPlugin plugin, PtpIpSession session) {
    this.plugin = plugin;
    this.session = session;
  }

  @Override
  public void onEvent(int code, int[] params) {
    CameraTetherPlugin.logEvent(plugin, "debug", "camera_event", String.format(Locale.ROOT, "0x%04x", code));
    ScheduledExecutorService exec = CameraTetherPlugin.workerOf(plugin);
    // Events of a session that has been closed or replaced are dropped.
    if (exec == null || CameraTetherPlugin.wifiSession(plugin) != session) {
      return;
    }
    if ((code == CameraTetherPlugin.EVENT_OBJECT_ADDED || code == CameraTetherPlugin.NIKON_EVENT_OBJECT_ADDED_IN_SDRAM)
        && params.length > 0) {
      // The handle is the first param; an added event without params is ignored.
      int handle = params[0];
      exec.execute(() -> CameraTetherPlugin.handleNewObject(plugin, handle));
    } else if (code == CameraTetherPlugin.EVENT_CAPTURE_COMPLETE) {
      exec.execute(() -> CameraTetherPlugin.pollNow(plugin));
    }
  }

  @Override
  public void onClosed(IOException e) {
    // A session that is no longer current ends without a report.
    if (CameraTetherPlugin.wifiSession(plugin) == session) {
      CameraTetherPlugin.reportLinkLost(plugin, e);
    }
  }
}
