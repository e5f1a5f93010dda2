/*
 * Handles NsdManager discovery callbacks. The first service found is resolved, and its host is
 * stored in found before the latch is released, so a waiter on the latch reads the address
 * afterwards. A discovery that fails to start also releases the latch and leaves found as it was.
 */
package tether;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import java.net.InetAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/** mDNS discovery of a PTP/IP camera: resolves the first service found and hands on its address. */
public class PtpServiceListener implements NsdManager.DiscoveryListener {

  /** Set once a service is being resolved, since NsdManager resolves one at a time. */
  private final AtomicBoolean done;
  private final NsdManager nsd;
  private final AtomicReference<InetAddress> found;
  private final CountDownLatch latch;

  public PtpServiceListener(AtomicBoolean done, NsdManager nsd, AtomicReference<InetAddress> found, CountDownLatch latch) {
    this.done = done;
    this.nsd = nsd;
    this.found = found;
    this.latch = latch;
  }

  @Override
  public void onServiceFound(NsdServiceInfo service) {
    // getAndSet lets only the first service through. Every later one is ignored, even when that
    // first resolve fails.
    if (done.getAndSet(true)) {
      return;
    }
    nsd.resolveService(service, new NsdManager.ResolveListener() {
      @Override
      public void onServiceResolved(NsdServiceInfo info) {
        found.set(info.getHost());
        latch.countDown();
      }

      @Override
      public void onResolveFailed(NsdServiceInfo info, int errorCode) {
      }
    });
  }

  @Override
  public void onStartDiscoveryFailed(String serviceType, int errorCode) {
    // Releases the waiter at once, without an address.
    latch.countDown();
  }

  @Override
  public void onDiscoveryStarted(String serviceType) {
  }

  @Override
  public void onDiscoveryStopped(String serviceType) {
  }

  @Override
  public void onServiceLost(NsdServiceInfo service) {
  }

  @Override
  public void onStopDiscoveryFailed(String serviceType, int errorCode) {
  }
}
