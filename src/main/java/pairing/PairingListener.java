/*
 * Watches the event channel during pairing. Every event code is logged, and only the pair answer
 * records the outcome in the shared detail and releases the latch the pairing caller waits on.
 */
package pairing;

import com.jalmeza.app.CameraTetherPlugin;
import com.jalmeza.app.PtpIpSession;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Reads the event channel while the camera shows the pairing code, and reports the user's answer
 * on the camera: "confirmed" or "refused".
 */
public class PairingListener implements PtpIpSession.EventListener {

  /** The camera's pairing answer; its first parameter is OK when the user confirmed. */
  public static final int EVENT_PAIR_ANSWER = 0xC120;

  private final CameraTetherPlugin plugin;
  private final AtomicReference<String> detail;
  private final CountDownLatch done;

  public PairingListener(CameraTetherPlugin plugin, AtomicReference<String> detail, CountDownLatch done) {
    this.plugin = plugin;
    this.detail = detail;
    this.done = done;
  }

  @Override
  public void onEvent(int code, int[] params) {
    CameraTetherPlugin.logEvent(plugin, "debug", "pair_event", String.format(Locale.ROOT, "0x%04x", code));
    if (code == EVENT_PAIR_ANSWER) {
      // A missing parameter counts as a refusal, as does any code other than OK.
      detail.set(params.length > 0 && params[0] == PtpIpSession.RESPONSE_OK ? "confirmed" : "refused");
      // Counted down only after the detail is set, so the waiter reads the answer once released.
      done.countDown();
    }
  }

  /** A channel that ends unanswered leaves the wait to its timeout, or to the caller's close. */
  @Override
  public void onClosed(IOException e) {
  }
}
