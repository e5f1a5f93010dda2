package camerastub;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNsdManager;

/** Stand-in mDNS: advertises the stand-in Wi-Fi camera as _ptp._tcp on 127.0.0.1, port 15740. */
@Implements(NsdManager.class)
public class CameraNsdManager extends ShadowNsdManager {

  private static final String TYPE = "_ptp._tcp";

  @Implementation
  @Override
  protected void discoverServices(String serviceType, int protocolType, NsdManager.DiscoveryListener listener) {
    super.discoverServices(serviceType, protocolType, listener);
    if (serviceType.startsWith(TYPE)) {
      NsdServiceInfo camera = new NsdServiceInfo();
      camera.setServiceName(PtpIpCamera.MODEL);
      camera.setServiceType(TYPE);
      listener.onServiceFound(camera);
    }
  }

  @Implementation
  @Override
  protected void resolveService(NsdServiceInfo service, NsdManager.ResolveListener listener) {
    // Any service resolves here to the loopback address and the camera's port, and never fails;
    // NsdManager looks up the advertised host and can report a failure.
    service.setHost(java.net.InetAddress.getLoopbackAddress());
    service.setPort(PtpIpCamera.PORT);
    listener.onServiceResolved(service);
  }
}
