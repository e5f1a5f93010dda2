/*
 * Bridges a camera to the JS layer over either a USB MTP/PTP session or a PTP/IP session dialed
 * over Wi-Fi, pairing first when needed. Each connect path closes any prior session, creates a
 * fresh single-thread worker, installs a CameraLink, sets running and snapshots existing handles
 * into known, then starts an event reader and a fixed-delay poll that both feed handleNew.
 * handleNew keeps photo files and lets a same-stem JPEG supersede a RAW, and download copies the
 * object into a pruned cache and emits "photo". Link errors route through linkLost, which closes
 * and emits "disconnected", while log keeps a bounded buffer that is also pushed as "log" events.
 */
package com.jalmeza.app;

import android.Manifest;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.mtp.MtpDevice;
import android.mtp.MtpEvent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.nsd.NsdManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Environment;
import android.util.Base64;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.SocketFactory;

import lombok.SneakyThrows;

import pairing.PairingListener;

import ptp.ObjectInfo;

import tether.CameraLink;
import tether.PtpServiceListener;

import usbevents.UsbEventReceiver;

import usblink.MtpCameraLink;

import wifievents.WifiEventListener;

/**
 * Native tether transport: USB-OTG via MTP/PTP, or Nikon Wi-Fi via PTP/IP.
 *
 * Exposes connect/disconnect + photo events to the JS bridge.
 */
@CapacitorPlugin(
  name = "CameraTether",
  permissions = { @Permission(strings = { Manifest.permission.WRITE_EXTERNAL_STORAGE }, alias = "storage") }
)
public class CameraTetherPlugin extends Plugin {

  // Action of the USB permission PendingIntent built in connect; load registers the same action,
  // so the receiver gets the user's answer.
  private static final String ACTION_PERMISSION = "com.jalmeza.app.USB_PERMISSION";
  // USB vendor ID that isCamera accepts outright, even when no interface reports the still-image
  // class.
  private static final int NIKON_VENDOR = 0x04B0;

  // PTP event codes
  public static final int EVENT_OBJECT_ADDED = 0x4002;
  // Carries no handle that is used here; startEvents answers it with an immediate poll instead.
  public static final int EVENT_CAPTURE_COMPLETE = 0x400D;
  private static final int EVENT_DEVICE_INFO_CHANGED = 0x4008;
  // Handled exactly like EVENT_OBJECT_ADDED in startEvents: parameter 1 is taken as the new object
  // handle.
  public static final int NIKON_EVENT_OBJECT_ADDED_IN_SDRAM = 0xC101;

  // Cap on logBuffer; log drops entries from the head once the size goes past this.
  private static final int LOG_MAX = 500;
  // Threshold at which pruneCache starts deleting; see pruneCache for how many files remain.
  private static final int CACHE_KEEP = 30;
  // How long a RAW waits for a JPEG with the same stem before the RAW itself is downloaded.
  private static final long RAW_WAIT_MS = 1500;
  // Both the initial delay and the spacing of the poll loop, on both transports.
  private static final long POLL_MS = 3000;
  // Upper bound on how long discover blocks the worker waiting for an mDNS result.
  private static final long DISCOVERY_MS = 3000;
  static final int WIFI_TIMEOUT_MS = 6000;
  // Used when host is not a dotted IPv4 string and discovery finds nothing.
  private static final String DEFAULT_CAMERA_IP = "192.168.1.1";
  private static final String PREFS = "camera_tether";

  // Sent by pair with a single parameter once the code is shown; a non-OK response aborts pairing
  // with a ResponseException.
  private static final int OP_CONFIRM_PAIR = 0x935A;

  // Requested by openWifi; the returned data holds the pairing code, and a ResponseException is
  // read as "no pairing required".
  private static final int OP_GET_PAIR_CODE = 0x952B;

  // How long pair waits on the latch counted down by PairingListener before throwing
  // PairTimeoutException.
  private static final long PAIR_CONFIRM_TIMEOUT_MS = 120_000;

  // How long to keep redialing the camera after a pairing.
  private static final long PAIR_RECONNECT_MS = 45_000;

  // Key that matches a RAW to its JPEG: "DSC_0012.NEF" and "dsc_0012.jpg" both give "dsc_0012";
  // only the last dot counts, and a name without a dot is just lower-cased.
  private static String base(String n) {
    int dot = n.lastIndexOf('.');
    String b = dot >= 0 ? n.substring(0, dot) : n;
    return b.toLowerCase(Locale.ROOT);
  }

  private UsbManager usb;
  private BroadcastReceiver receiver;
  // Call parked while the USB permission dialog is open; the receiver reads and clears it through
  // pendingConnectCall and clearPendingConnect.
  private PluginCall pendingConnect;

  // Set by open only after the MTP session is accepted, and nulled by close.
  private UsbDevice device;
  private UsbDeviceConnection connection;
  /** MTP/PTP method impl. Kept for device info + event stream; all object I/O goes through {@link #link}. */
  private MtpDevice mtp;
  /** Object I/O for the active transport (USB or Wi-Fi). */
  private volatile CameraLink link;
  // Cancels the blocking readEvent of the current USB event thread; close fires it so that thread
  // leaves with OperationCanceledException.
  private CancellationSignal cancel;
  // Its identity is the session token: connectWifi compares it with its own executor to notice a
  // close or newer connect during the handshake, and close shuts it down and nulls it.
  private ScheduledExecutorService worker;
  // Gate read by handleNew, download, poll, linkLost and the USB event loop; set after a link is
  // installed and cleared first in close.
  private volatile boolean running;

  /** The most recent storage read came back null. */
  private volatile boolean storageLost;

  /** Wi-Fi transport, mutually exclusive with USB. */
  private volatile PtpIpSession wifi;

  /** The in-flight Wi-Fi handshake, so disconnect can cancel it mid-dial. */
  private volatile PtpIpSession pending;

  /** Handles already seen. */
  private final Set<Integer> known = Collections.synchronizedSet(new HashSet<>());
  /** Stem of each recent JPEG -> arrival time, so a matching RAW can be skipped. */
  private final Map<String, Long> jpegNames = new ConcurrentHashMap<>();

  /** Ring buffer of recent log entries, returned by getLog. */
  private final ArrayDeque<JSObject> logBuffer = new ArrayDeque<>();

  @Override
  public void load() {
    // Logs the phone, OS version and power state at start, then each USB device already attached,
    // before listening for changes.
    usb = (UsbManager) getContext().getSystemService(Context.USB_SERVICE);
    log("info", "app_start", Build.MANUFACTURER + " " + Build.MODEL
      + " · Android " + Build.VERSION.RELEASE
      + " · " + powerState());
    for (UsbDevice d : usb.getDeviceList().values()) {
      log("info", "usb_present", usbLabel(d));
    }

    receiver = new UsbEventReceiver(this);
    IntentFilter filter = new IntentFilter();
    filter.addAction(ACTION_PERMISSION);
    filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
    filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
    filter.addAction(Intent.ACTION_POWER_CONNECTED);
    filter.addAction(Intent.ACTION_POWER_DISCONNECTED);

    // ContextCompat.registerReceiver applies Build.VERSION_CODES.TIRAMISU+ handling for us
    ContextCompat.registerReceiver(getContext(), receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
  }

  @Override
  public void handleOnDestroy() {
    // The session is closed before the receiver is dropped; an unregister failure is swallowed so
    // destroy completes.
    close("app_destroyed");
    try {
      getContext().unregisterReceiver(receiver);
    } catch (Exception ignored) {
    }
  }

  @Override
  public void handleOnResume() {
    log("info", "app_foreground", "");
  }

  @Override
  public void handleOnPause() {
    log("info", "app_background", "");
  }

  @PluginMethod
  public void connect(PluginCall call) {
    // Picks the first attached device isCamera accepts, narrowed to deviceName when one is given;
    // with no match the call is rejected NO_CAMERA.
    String wanted = call.getString("deviceName");
    UsbDevice target = null;
    for (UsbDevice d : usb.getDeviceList().values()) {
      if (isCamera(d) && (wanted == null || wanted.equals(d.getDeviceName()))) {
        target = d;
        break;
      }
    }
    if (target == null) {
      log("warn", "connect_no_camera", "usb devices=" + usb.getDeviceList().size());
      call.reject("No camera connected", "NO_CAMERA");
      return;
    }
    // With permission already held, open resolves the call directly and no dialog is shown.
    if (usb.hasPermission(target)) {
      open(call, target);
      return;
    }
    log("info", "permission_request", usbLabel(target));

    // Kept until the ACTION_PERMISSION broadcast arrives; the receiver then decides whether to
    // open the device.
    pendingConnect = call;
    Intent intent = new Intent(ACTION_PERMISSION).setPackage(getContext().getPackageName());
    int flags = 0;
    // From Android 12 a PendingIntent must declare its mutability; mutable lets the system add the
    // device and grant result as extras to the broadcast.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      flags |= PendingIntent.FLAG_MUTABLE;
    }
    PendingIntent pi = PendingIntent.getBroadcast(getContext(), 0, intent, flags);
    usb.requestPermission(target, pi);
  }

  @PluginMethod
  public void disconnect(PluginCall call) {
    // Resolves at once: with reason "user", close hands the Wi-Fi teardown to its own thread.
    close("user");
    call.resolve();
  }

  @PluginMethod
  public void listCameras(PluginCall call) {
    JSArray cameras = new JSArray();
    // Lists without asking for USB permission; describe guards the name strings that may need it.
    for (UsbDevice d : usb.getDeviceList().values()) {
      if (isCamera(d)) {
        cameras.put(describe(d));
      }
    }
    JSObject ret = new JSObject();
    ret.put("cameras", cameras);
    call.resolve(ret);
  }

  @PluginMethod
  public void connectWifi(PluginCall call) {
    String host = call.getString("host");
    // repair forces a new pairing even when the camera's GUID is already stored as paired.
    boolean repair = Boolean.TRUE.equals(call.getBoolean("repair", false));

    // USB and Wi-Fi are mutually exclusive, so any open session goes first; this also nulls worker
    // before the new executor replaces it.
    close("reopen");

    ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    // If close or another connect replaces worker before the handshake finishes, the checks below
    // see worker != executor and stand down.
    worker = executor;
    executor.execute(() -> {
      long t0 = System.currentTimeMillis();
      try {
        Network net = wifiNetwork();
        // Dial over the Wi-Fi network rather than the default route.
        SocketFactory factory = net != null ? net.getSocketFactory() : SocketFactory.getDefault();
        // May block for up to DISCOVERY_MS on mDNS when host is not a dotted IPv4 string.
        InetAddress address = resolveCamera(host);
        log("info", "wifi_start", address.getHostAddress() + (net != null ? " · wifi" : " · no wifi network"));

        // Blocks through the handshake and, if pairing is needed, the confirm wait and the redial
        // loop.
        PtpIpSession session = openWifi(factory, address, repair, false);

        // disconnect() may have run while the handshake was blocked.
        synchronized (this) {
          // close is also synchronized on this, so either it ran first and the fresh session is
          // discarded here, or the fields below are installed before any later close can clear
          // them.
          if (worker != executor) {
            session.close();
            return;
          }
          pending = null;
          wifi = session;
          link = new WifiCameraLink(session);
          running = true;
          storageLost = false;
          known.clear();
          jpegNames.clear();
        }

        // Existing objects are marked known so only new arrivals download; done outside the lock
        // because listHandles does camera I/O.
        known.addAll(listHandles());
        WifiEventListener events = new WifiEventListener(this, session);
        // readEvents blocks, so it gets its own daemon thread and the worker stays free for
        // polling and downloads.
        Thread reader = new Thread(() -> session.readEvents(events), "camera-wifi-events");
        reader.setDaemon(true);
        reader.start();
        // Polls and the RAW timers scheduled by handleNew share this single thread, so they run
        // one after another.
        executor.scheduleWithFixedDelay(this::poll, POLL_MS, POLL_MS, TimeUnit.MILLISECONDS);

        JSObject ok = new JSObject();
        ok.put("manufacturer", "Nikon");
        ok.put("model", session.cameraModel);
        ok.put("existing", known.size());
        ok.put("transport", "wifi");
        log("info", "open_ok", session.cameraModel + " · wifi · " + known.size() + " objects · "
          + (System.currentTimeMillis() - t0) + "ms");
        call.resolve(ok);
      } catch (PtpIpSession.InitFailedException e) {
        // A mismatch means disconnect or a newer connect ended this attempt; close is not called
        // again, because it would tear down whatever session now owns worker.
        if (worker != executor) {
          call.reject("Cancelled", "CANCELLED");
          return;
        }
        log("error", "wifi_failed", "init_fail reason=" + e.reason);
        close("open_failed");
        call.reject("Camera refused the connection",
          e.reason == 1 ? "WIFI_PAIRED_OTHER" : "WIFI_REFUSED");
      } catch (PairTimeoutException e) {
        if (worker != executor) {
          call.reject("Cancelled", "CANCELLED");
          return;
        }
        log("warn", "pair_timeout", "");
        close("open_failed");
        call.reject("Pairing was not confirmed on the camera", "WIFI_PAIR_TIMEOUT");
      } catch (InterruptedException e) {
        // close's shutdownNow interrupts this worker, so the interrupt is reported as a
        // cancellation without closing again.
        log("info", "wifi_cancelled", "");
        call.reject("Cancelled", "CANCELLED");
      } catch (IOException e) {
        if (worker != executor) {
          call.reject("Cancelled", "CANCELLED");
          return;
        }
        log("error", "wifi_failed", e.getClass().getSimpleName() + ": " + e.getMessage());
        close("open_failed");
        call.reject("Cannot reach the camera over Wi-Fi", "WIFI_NO_CAMERA");
      } catch (Exception e) {
        if (worker != executor) {
          call.reject("Cancelled", "CANCELLED");
          return;
        }
        log("error", "wifi_failed", e.getClass().getSimpleName() + ": " + e.getMessage());
        close("open_failed");
        call.reject("Connect failed: " + e.getMessage(), "OPEN_FAILED");
      }
    });
  }

  /** The handshake could not finish because the camera never confirmed our code. */
  public static final class PairTimeoutException extends Exception {
  }

  @PluginMethod
  public void saveToGallery(PluginCall call) {
    // API 29+: MediaStore handles scoped storage without any permission.
    // Below that we need WRITE_EXTERNAL_STORAGE.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && getPermissionState("storage") != PermissionState.GRANTED) {
      requestPermissionForAlias("storage", call, "storagePermissionCallback");
      return;
    }
    writeToGallery(call);
  }

  @PermissionCallback
  private void storagePermissionCallback(PluginCall call) {
    // Runs after the prompt with the original call; a denial rejects PERMISSION_DENIED and nothing
    // is written.
    if (getPermissionState("storage") == PermissionState.GRANTED) {
      writeToGallery(call);
    } else {
      call.reject("Storage permission denied", "PERMISSION_DENIED");
    }
  }

  @PluginMethod
  public void getLog(PluginCall call) {
    JSArray array = new JSArray();
    // The snapshot is taken under the same lock log uses, so entries arriving meanwhile cannot
    // disturb the iteration; order is oldest first.
    synchronized (logBuffer) {
      for (JSObject e : logBuffer) {
        array.put(e);
      }
    }
    JSObject ret = new JSObject();
    ret.put("entries", array);
    call.resolve(ret);
  }

  @PluginMethod
  public void clearLog(PluginCall call) {
    synchronized (logBuffer) {
      // Only the buffered history is cleared; entries already pushed as "log" events are
      // unaffected.
      logBuffer.clear();
    }
    call.resolve();
  }

  private void writeToGallery(PluginCall call) {
    // data is base64 from JS; name, album and mime fall back to the defaults shown, and a missing
    // data rejects NO_DATA before any thread starts.
    String base64 = call.getString("data");
    String name = call.getString("name", "photo.jpg");
    String album = call.getString("album", "样例相册");
    String mime = call.getString("mime", "image/jpeg");
    if (base64 == null) {
      call.reject("No image data", "NO_DATA");
      return;
    }

    // Keep gallery writes off the calling thread.
    new Thread(() -> {
      try {
        byte[] data = Base64.decode(base64, Base64.DEFAULT);
        android.net.Uri uri;
        // API 29+ path: insert a row under Pictures/<album>, write the bytes, then clear
        // IS_PENDING.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          ContentResolver resolver = getContext().getContentResolver();
          ContentValues values = new ContentValues();
          values.put(android.provider.MediaStore.Images.Media.DISPLAY_NAME, name);
          values.put(android.provider.MediaStore.Images.Media.MIME_TYPE, mime);
          values.put(android.provider.MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + album);
          // While IS_PENDING is 1 the item stays hidden from other apps; the update below clears
          // it once the bytes are written.
          values.put(android.provider.MediaStore.Images.Media.IS_PENDING, 1);

          uri = resolver.insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
          if (uri == null) {
            throw new IllegalStateException("MediaStore insert failed");
          }
          try (OutputStream out = resolver.openOutputStream(uri)) {
            if (out == null) {
              throw new IllegalStateException("Cannot open output stream");
            }
            out.write(data);
          }
          values.clear();
          values.put(android.provider.MediaStore.Images.Media.IS_PENDING, 0);
          resolver.update(uri, values, null, null);
        } else {
          // Legacy path writes straight into the public Pictures/<album> folder; FileOutputStream
          // replaces any existing file of the same name.
          File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), album);
          if (!dir.exists() && !dir.mkdirs()) {
            throw new IllegalStateException("Cannot create album folder");
          }
          File file = new File(dir, name);
          try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            out.write(data);
          }
          // Let the media scanner index the new file
          android.media.MediaScannerConnection.scanFile(
            getContext(), new String[] { file.getAbsolutePath() }, new String[] { mime }, null);
          uri = android.net.Uri.fromFile(file);
        }

        JSObject ret = new JSObject();
        ret.put("uri", uri.toString());
        call.resolve(ret);
      } catch (Exception e) {
        call.reject("Save failed: " + e.getMessage(), "SAVE_FAILED");
      }
    }, "camera-tether-save").start();
  }

  /**
   * Read the MTP event stream on a daemon thread until the session ends.
   */
  private void startEvents(final MtpDevice mtpDevice) {
    // A new signal per thread, so close cancels only the reader of the latest session.
    final CancellationSignal signal = new CancellationSignal();
    cancel = signal;
    Thread t = new Thread(() -> {
      // Besides running, the loop stops once mtp no longer refers to this device, so a reader from
      // an earlier session cannot keep going after a reconnect.
      while (running && mtp == mtpDevice) {
        MtpEvent event;
        try {
          event = mtpDevice.readEvent(signal);
        } catch (android.os.OperationCanceledException e) {
          break;
        } catch (Exception e) {
          log("warn", "event_stream_ended", e.getClass().getSimpleName() + ": " + e.getMessage());
          break;
        }
        int code = event.getEventCode();
        log("debug", "camera_event", String.format(Locale.ROOT, "0x%04x", code));
        // Read once into a local because close can null worker from another thread; a null worker
        // ends the loop.
        ExecutorService exec = worker;
        if (exec == null) {
          break;
        }
        if (code == EVENT_OBJECT_ADDED || code == NIKON_EVENT_OBJECT_ADDED_IN_SDRAM) {
          int handle = event.getParameter1();
          // Parameter 1 is the handle; the work goes to the worker so this thread returns to
          // readEvent at once.
          exec.execute(() -> handleNew(handle));
        } else if (code == EVENT_CAPTURE_COMPLETE) {
          exec.execute(this::poll);
        }
      }
    }, "camera-tether-events");
    t.setDaemon(true);
    t.start();
  }

  private void handleNew(int handle) {
    // known.add returns false for a handle already seen from the snapshot, an event or a poll, so
    // each handle is processed at most once per session, even when event and poll both report it.
    if (!running || !known.add(handle)) {
      return;
    }
    CameraLink l = link;
    if (l == null) {
      return;
    }
    ObjectInfo info;
    try {
      // An I/O failure here ends the whole session through linkLost, not just this object.
      info = l.objectInfo(handle);
    } catch (IOException e) {
      linkLost(e);
      return;
    }
    // Folders and non-photo files stay in known, so later polls skip them without another
    // objectInfo call.
    if (info == null || info.folder || info.fileName == null || !isPhoto(info.fileName)) {
      return;
    }
    String stem = base(info.fileName);
    if (!isRaw(info.fileName)) {
      // JPEG / HEIF / HEIC: store the file directly, without waiting for paired RAW
      jpegNames.put(stem, System.currentTimeMillis());
      download(handle, info.fileName);
    } else {
      // RAW: give the paired JPEG a chance to arrive, otherwise download the RAW
      ScheduledExecutorService exec = worker;
      if (exec != null) {
        exec.schedule(() -> {
          if (jpegNames.containsKey(stem)) {
            return; // JPEG companion arrived; use that instead
          }
          download(handle, info.fileName);
        }, RAW_WAIT_MS, TimeUnit.MILLISECONDS);
      }
    }
  }

  private void download(int handle, String name) {
    CameraLink l = link;
    if (!running || l == null) {
      return;
    }
    // Returns quietly when the cache folder cannot be created; no event is emitted.
    File dir = new File(getContext().getCacheDir(), "tether");
    if (!dir.exists() && !dir.mkdirs()) {
      return;
    }
    // Pruned before every write, so the folder stays bounded at CACHE_KEEP files.
    pruneCache(dir);
    // The millisecond prefix keeps repeated names apart, and characters outside letters, digits,
    // dot, underscore and dash become "_": "DSC 0012.JPG" gives "<millis>_DSC_0012.JPG".
    File dest = new File(dir, System.currentTimeMillis() + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_"));

    long t0 = System.currentTimeMillis();
    try {
      boolean ok = l.download(handle, dest);
      // A false result removes the partial file and emits "error" with the name, but the session
      // stays open.
      if (!ok) {
        dest.delete();
        log("error", "download_failed", name);
        JSObject error = new JSObject();
        error.put("name", name);
        notifyListeners("error", error);
        return;
      }

      log("info", "download_ok", name + " · " + dest.length() / 1024 + "KB · " + (System.currentTimeMillis() - t0) + "ms");
      JSObject photo = new JSObject();
      photo.put("path", dest.getAbsolutePath());
      photo.put("name", name);
      photo.put("size", dest.length());
      notifyListeners("photo", photo);
    } catch (IOException e) {
      // An I/O error, unlike a false result, is treated as losing the camera and closes the
      // session.
      dest.delete();
      log("error", "download_failed", name + " · " + e.getMessage());
      linkLost(e);
    }
  }

  // Concatenates handles across every storage ID; it is empty with no link or no storage list, and
  // a storage whose handle list is null is skipped.
  private List<Integer> listHandles() throws IOException {
    List<Integer> out = new ArrayList<>();
    CameraLink l = link;
    if (l == null) {
      return out;
    }
    int[] storages = l.storageIds();
    boolean lost = storages == null;
    // Only a change is logged, so a camera without storage does not log a warning every POLL_MS.
    if (lost != storageLost) {
      storageLost = lost;
      log(storageLost ? "warn" : "info", storageLost ? "storage_lost" : "storage_back", "");
    }
    if (storages == null) {
      return out;
    }
    for (int sid : storages) {
      int[] handles = l.handles(sid);
      if (handles == null) {
        continue;
      }
      for (int h : handles) {
        out.add(h);
      }
    }
    return out;
  }

  private void poll() {
    // Polls catch objects the event stream did not report; handleNew's known check keeps them from
    // running twice.
    if (!running) {
      return;
    }
    try {
      for (int handle : listHandles()) {
        if (!known.contains(handle)) {
          handleNew(handle);
        }
      }
    } catch (IOException e) {
      // A camera going away tears the session down like the download path does.
      linkLost(e);
    } catch (Exception e) {
      // A transient camera-side hiccup must not kill polling.
      log("warn", "poll_failed", e.getClass().getSimpleName() + ": " + e.getMessage());
    }
    // Forget JPEG stems older than a minute
    long expire = System.currentTimeMillis() - 60_000;
    // Runs after every poll, including failed ones: a stem stored at t is gone by the poll after
    // t+60 s, so a RAW arriving later than that downloads itself.
    jpegNames.values().removeIf(t -> t < expire);
  }

  // The first caller closes, which clears running, so errors reported later by the reader or
  // worker return here without closing or notifying again; the lock is shared with close.
  private synchronized void linkLost(final Exception e) {
    if (!running) {
      return;
    }
    // Must be read before close, which nulls wifi.
    final boolean wifi = this.wifi != null;
    log("warn", wifi ? "wifi_lost" : "link_lost", e.getClass().getSimpleName() + ": " + e.getMessage());
    close(wifi ? "wifi_lost" : "link_lost");
    // Tell the UI to surface a reconnect affordance instead of failing silently
    notifyListeners("disconnected", new JSObject());
  }

  /** Append to the in-memory ring buffer and push to any listener. */
  private void log(String level, String event, String detail) {
    JSObject entry = new JSObject();
    entry.put("t", System.currentTimeMillis());
    entry.put("level", level);
    entry.put("event", event);
    entry.put("detail", detail == null ? "" : detail);
    synchronized (logBuffer) {
      logBuffer.addLast(entry);
      // The head is trimmed until the size is back at LOG_MAX, so the 501st entry evicts the
      // oldest.
      while (logBuffer.size() > LOG_MAX) {
        logBuffer.removeFirst();
      }
    }
    // Pushed after the lock is released, so listener delivery never holds logBuffer.
    notifyListeners("log", entry);
  }

  // SharedPreferences key for the set of camera GUID strings recorded as paired.
  private static final String KEY_PAIRED_CAMERAS = "ptpip_paired";

  private void open(PluginCall call, UsbDevice d) {
    // Any previous session, on either transport, is closed before the new executor becomes worker.
    close("reopen");
    log("info", "open_start", usbLabel(d));
    long t0 = System.currentTimeMillis();
    ScheduledExecutorService exec = Executors.newSingleThreadScheduledExecutor();
    worker = exec;
    exec.execute(() -> {
      try {
        UsbDeviceConnection c = usb.openDevice(d);
        // Both early failures here reject without close, leaving the session fields untouched.
        if (c == null) {
          log("error", "open_failed", "openDevice returned null");
          call.reject("Cannot open the USB device", "OPEN_FAILED");
          return;
        }
        MtpDevice device = new MtpDevice(d);
        if (!device.open(c)) {
          // The raw connection is closed here because no field holds it yet for close to reach.
          c.close();
          log("error", "open_failed", "camera refused MTP/PTP session");
          call.reject("The camera did not accept an MTP/PTP session", "OPEN_FAILED");
          return;
        }

        // Fields are installed only after the MTP session opens, so close never meets a
        // half-opened device.
        mtp = device;
        this.device = d;
        connection = c;
        link = new MtpCameraLink(device);

        // Set before startEvents, whose loop exits at once while running is false.
        running = true;
        storageLost = false;
        known.clear();
        jpegNames.clear();
        // Ignore objects that already exist; only watch for new arrivals
        known.addAll(listHandles());

        startEvents(device);
        exec.scheduleWithFixedDelay(this::poll, POLL_MS, POLL_MS, TimeUnit.MILLISECONDS);

        // Device info may be null; the model then falls back to the USB product name.
        android.mtp.MtpDeviceInfo info = device.getDeviceInfo();
        JSObject ok = new JSObject();
        ok.put("manufacturer", info != null ? info.getManufacturer() : "");
        ok.put("model", info != null ? info.getModel() : d.getProductName());
        ok.put("existing", known.size());
        log("info", "open_ok", (info != null ? info.getModel() : "") + " · " + known.size()
          + " objects · " + (System.currentTimeMillis() - t0) + "ms");
        call.resolve(ok);
      } catch (Exception e) {
        // Any other failure, including after the fields were installed, closes everything and
        // rejects OPEN_FAILED.
        log("error", "open_failed", e.getClass().getSimpleName() + ": " + e.getMessage());
        close("open_failed");
        call.reject("Connect failed: " + e.getMessage(), "OPEN_FAILED");
      }
    });
  }

  // Works with nothing open, since each step checks for null; the order matters: running goes
  // false first, so in-flight handleNew, download and poll bail, then the readers and worker stop
  // before the transports close.
  private synchronized void close(String reason) {
    if (link != null) {
      // Only logged when a link existed, so the close("reopen") at the start of each connect stays
      // silent when idle.
      log("info", "session_closed", reason);
    }
    running = false;
    if (cancel != null) {
      cancel.cancel();
      cancel = null;
    }
    if (worker != null) {
      // shutdownNow interrupts the running task, which can be a Wi-Fi handshake still in progress.
      worker.shutdownNow();
      worker = null;
    }

    if (mtp != null) {
      try {
        mtp.close();
      } catch (Exception ignored) {
      }
    }
    if (connection != null) {
      try {
        connection.close();
      } catch (Exception ignored) {
      }
    }

    PtpIpSession inflight = pending;
    pending = null;
    if (inflight != null) {
      // Closing the in-flight handshake session makes a blocked dial fail, which connectWifi then
      // reports as cancelled.
      inflight.close();
    }

    PtpIpSession w = wifi;
    wifi = null;
    if (w != null) {
      // A user close tears the session down on its own thread so the caller
      // never waits on it.
      if ("user".equals(reason)) {
        // Only a user disconnect closes on a background thread; every other reason closes inline,
        // so the caller waits.
        new Thread(w::close, "camera-wifi-close").start();
      } else {
        w.close();
      }
    }
    link = null;
    mtp = null;
    device = null;
    connection = null;
  }

  private SharedPreferences prefs() {
    return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  /**
   * Looks for a PTP/IP camera over mDNS for up to {@link #DISCOVERY_MS}.
   */
  private InetAddress discover() throws InterruptedException {
    Context ctx = getContext();
    NsdManager nsd = (NsdManager) ctx.getSystemService(Context.NSD_SERVICE);
    if (nsd == null) {
      return null;
    }
    // The listener counts the latch down on a hit. await returns after at most DISCOVERY_MS either
    // way, and discovery is always stopped. An interrupt is passed on; any other failure yields
    // null. This blocks the calling worker thread.
    CountDownLatch latch = new CountDownLatch(1);
    AtomicReference<InetAddress> found = new AtomicReference<>();
    AtomicBoolean done = new AtomicBoolean();
    NsdManager.DiscoveryListener listener = new PtpServiceListener(done, nsd, found, latch);
    try {
      // PtpServiceListener stores the first resolved address in found and counts the latch down.
      nsd.discoverServices("_ptp._tcp", NsdManager.PROTOCOL_DNS_SD, listener);
      latch.await(DISCOVERY_MS, TimeUnit.MILLISECONDS);
    } catch (InterruptedException e) {
      throw e;
    } catch (Exception ignored) {
    } finally {
      try {
        nsd.stopServiceDiscovery(listener);
      } catch (Exception ignored) {
      }
    }
    // Null when nothing resolved in time or discovery could not start.
    return found.get();
  }

  private InetAddress resolveCamera(String from) throws UnknownHostException, InterruptedException {
    if (from != null && from.matches("\\d{1,3}(\\.\\d{1,3}){3}")) {
      return InetAddress.getByName(from);
    }
    InetAddress discovered = discover();
    if (discovered != null) {
      log("info", "wifi_discovered", discovered.getHostAddress());
      return discovered;
    }
    return InetAddress.getByName(DEFAULT_CAMERA_IP);
  }

  /**
   * Random 128-bit host GUID, stored as hex so the camera sees the same host
   * across sessions.
   */
  private byte[] hostGuid() {
    String hex = prefs().getString("ptpip_guid", null);
    // A missing value or one whose length is not 32 gets a fresh random 16 bytes, saved as hex for
    // later sessions.
    if (hex == null || hex.length() != 32) {
      byte[] fresh = new byte[16];
      new SecureRandom().nextBytes(fresh);
      hex = PtpIpSession.toHex(fresh);
      prefs().edit().putString("ptpip_guid", hex).apply();
    }
    byte[] guid = new byte[16];
    for (int i = 0; i < 16; i++) {
      int at = i * 2;
      // Each byte comes from two hex characters: "0a" parses to 10.
      guid[i] = (byte) Integer.parseInt(hex.substring(at, at + 2), 16);
    }
    return guid;
  }

  /**
   * Name shown on the camera for this phone, at most 31 characters.
   */
  private static String hostName() {
    String model = Build.MODEL == null ? "" : Build.MODEL;
    // Characters outside letters, digits, space, "_" and "-" are dropped: a model "Model X-1 (5G)"
    // gives "KRGZ Model X-1 5G", 17 characters, under the 31 limit.
    String clean = model.replaceAll("[^A-Za-z0-9 _-]", "").trim();
    String name = "KRGZ " + clean;
    return name.length() > 31 ? name.substring(0, 31) : name;
  }

  /**
   * The first network with Wi-Fi transport, or null.
   */
  private Network wifiNetwork() {
    try {
      ConnectivityManager cm = (ConnectivityManager) getContext()
        .getSystemService(Context.CONNECTIVITY_SERVICE);
      if (cm == null) {
        return null;
      }
      // The first Wi-Fi network in the order the system lists them; any failure returns null, and
      // callers fall back to the default socket factory.
      for (Network network : cm.getAllNetworks()) {
        android.net.NetworkCapabilities caps = cm.getNetworkCapabilities(network);
        if (caps != null && caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI)) {
          return network;
        }
      }
    } catch (Exception ignored) {
    }
    return null;
  }

  private boolean isPaired(String camera) {
    // A missing preference counts as an empty set, so an unknown camera is not paired.
    return prefs().getStringSet(KEY_PAIRED_CAMERAS, Collections.emptySet()).contains(camera);
  }

  /**
   * Dial, pair when needed, then confirm the channel with a plain read.
   */
  private PtpIpSession openWifi(SocketFactory factory, InetAddress address,
      boolean repair, boolean retried) throws PairTimeoutException, IOException, InterruptedException {
    // Flow: dial and handshake, pair when repair is set or the GUID is unknown, then probe with a
    // storage read. A refused probe on an existing pairing forgets it and recurses once with
    // repair and retried both true, so the depth is at most one.
    PtpIpSession session = PtpIpSession.open(factory, address, hostGuid(), hostName());
    // pending lets close abort a handshake blocked on the socket.
    pending = session;
    session.handshake();

    boolean needPair = repair || !isPaired(session.peerGuid);
    if (needPair) {
      byte[] code;
      try {
        code = session.request(OP_GET_PAIR_CODE);
      } catch (PtpIpSession.ResponseException e) {
        log("info", "pair_not_needed", String.format(Locale.ROOT, "0x%04x", e.code));
        // No code from the camera is taken as "already paired" and recorded below.
        code = null;
      }
      String camera = session.peerGuid;
      if (code != null) {
        boolean confirmed = pair(session, code);
        // pair() closed this channel; dial a fresh one.
        session = reconnectAfterPair(factory, address);
        pending = session;
        if (confirmed) {
          // Only a confirmed pairing is recorded; otherwise the probe below decides.
          markPaired(camera, true);
        }
      } else {
        // The camera gave no code: it was already paired.
        markPaired(camera, true);
      }
    }

    try {
      // The probe shows whether the camera grants access; a stored pairing it no longer honours
      // shows up here as a ResponseException.
      session.request(WifiCameraLink.OP_GET_STORAGE_IDS);
      return session;
    } catch (PtpIpSession.ResponseException e) {
      if (needPair || retried) {
        // Right after pairing, or on the retry, a refusal is final and propagates.
        throw e;
      }
      // Access refused: forget the stored pairing and pair again.
      log("warn", "wifi_access_denied", String.format(Locale.ROOT, "0x%04x", e.code));
      session.close();
      // Clears the refused GUID, so a later connect pairs again as well.
      markPaired(session.peerGuid, false);
      return openWifi(factory, address, true, true);
    }
  }

  private boolean pair(PtpIpSession session, byte[] data) throws PairTimeoutException, IOException, InterruptedException {
    ByteBuffer in = PtpIpSession.wrap(data);
    // Code data shorter than 4 bytes gives count 0 and an empty code.
    int count = data.length >= 4 ? in.getInt() : 0;
    StringBuilder digits = new StringBuilder();
    for (int i = 0; i < count && in.hasRemaining(); i++) {
      int c = in.get() & 0xFF;
      // Raw values 0-9 and ASCII digits both become digits; anything else is skipped: bytes 01 02
      // '3' '4' with count 4 give "1234".
      if (c <= 9) {
        digits.append(c);
      } else if (c >= '0' && c <= '9') {
        digits.append((char) c);
      }
    }

    // Wait for the camera's answer on a background reader.
    CountDownLatch done = new CountDownLatch(1);
    AtomicReference<String> detail = new AtomicReference<>("");
    PairingListener acker = new PairingListener(this, detail, done);
    // Started before transact, so an answer arriving during or just after the confirm request
    // reaches PairingListener.
    Thread reader = new Thread(() -> session.readEvents(acker), "camera-wifi-pairing");
    reader.setDaemon(true);
    reader.start();

    log("info", "pair_code", "digits=" + digits.length());
    JSObject shown = new JSObject();
    shown.put("stage", "code");
    shown.put("code", digits.toString());
    // JS gets stage "code" with the digits to show; only the digit count goes into the log.
    notifyListeners("pairing", shown);

    int response = session.transact(OP_CONFIRM_PAIR, new int[] { 0x2001 }, null);
    if (response != PtpIpSession.RESPONSE_OK) {
      throw new PtpIpSession.ResponseException(OP_CONFIRM_PAIR, response);
    }
    // A false result means the timeout elapsed with no answer; the channel is closed before
    // PairTimeoutException propagates.
    if (!done.await(PAIR_CONFIRM_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
      session.close();
      throw new PairTimeoutException();
    }
    log("info", "pair_done", detail.get());

    session.close();
    JSObject confirmed = new JSObject();
    confirmed.put("stage", "reconnecting");
    notifyListeners("pairing", confirmed);
    // True only when the listener recorded "confirmed"; any other detail still leads to a redial,
    // but the camera is not marked paired.
    return "confirmed".equals(detail.get());
  }

  /**
   * Redial the camera after pairing, retrying for up to {@link #PAIR_RECONNECT_MS}.
   */
  @SneakyThrows
  private PtpIpSession reconnectAfterPair(SocketFactory factory, InetAddress address) {
    // The deadline is set before the 2 s settle, so the settle counts against the 45 s budget;
    // SneakyThrows lets the sleeps' InterruptedException through undeclared.
    long deadline = System.currentTimeMillis() + PAIR_RECONNECT_MS;
    // Let the camera settle before the first dial.
    Thread.sleep(2000);
    IOException last = null;
    while (System.currentTimeMillis() < deadline) {
      PtpIpSession session = null;
      try {
        // Re-pick the Wi-Fi network on every attempt.
        Network net = wifiNetwork();
        // The fresh network's factory is preferred; the caller's factory is kept only when no
        // Wi-Fi network is found.
        SocketFactory f = net != null ? net.getSocketFactory() : factory;
        session = PtpIpSession.open(f, address, hostGuid(), hostName());
        // Each attempt is published as pending, so close can abort whichever dial is in progress.
        pending = session;
        session.handshake();
        log("info", "pair_reconnected", "");
        return session;
      } catch (PtpIpSession.InitFailedException e) {
        // Refusal is a decision, not a transient.
        throw e;
      } catch (IOException e) {
        // Any other transport error closes this attempt's session and is retried after a 2 s pause
        // until the deadline.
        if (session != null) {
          session.close();
        }
        last = e;
        Thread.sleep(2000);
      }
    }
    // Surface the last transport error, if any.
    throw last == null ? new IOException("reconnect timeout") : last;
  }

  private void markPaired(String camera, boolean paired) {
    // Copied into a new set because the set returned by getStringSet must not be modified in
    // place.
    HashSet<String> set = new HashSet<>(prefs().getStringSet(KEY_PAIRED_CAMERAS, Collections.emptySet()));
    if (paired) {
      set.add(camera);
    } else {
      set.remove(camera);
    }
    prefs().edit().putStringSet(KEY_PAIRED_CAMERAS, set).apply();
  }

  private static boolean isCamera(UsbDevice d) {
    // A matching vendor ID is enough; otherwise any interface with the still-image class
    // qualifies.
    if (d.getVendorId() == NIKON_VENDOR) {
      return true;
    }
    for (int i = 0; i < d.getInterfaceCount(); i++) {
      if (d.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_STILL_IMAGE) {
        return true;
      }
    }
    return false;
  }

  private static JSObject describe(UsbDevice d) {
    JSObject o = new JSObject();
    o.put("deviceName", d.getDeviceName());
    o.put("vendorId", d.getVendorId());
    o.put("productId", d.getProductId());
    // Manufacturer/product strings need a permission on some devices; guard it
    try {
      // When these throw, the object is returned without manufacturer and product.
      o.put("manufacturer", d.getManufacturerName());
      o.put("product", d.getProductName());
    } catch (Exception ignored) {
    }
    return o;
  }

  private String powerState() {
    try {
      IntentFilter f = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
      // A null receiver returns the current sticky battery intent without registering anything.
      Intent i = getContext().registerReceiver(null, f);
      if (i == null) {
        return "power=?";
      }
      int scale = i.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
      // Level is scaled to a percentage: level 45 with scale 50 gives 90; scale 0 gives -1.
      int pct = scale > 0 ? i.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) * 100 / scale : -1;
      int plugged = i.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
      String src = plugged == BatteryManager.BATTERY_PLUGGED_AC ? "ac"
        : plugged == BatteryManager.BATTERY_PLUGGED_USB ? "usb"
        : plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS ? "wireless" : "none";
      return "battery=" + pct + "% plugged=" + src;
    } catch (Exception e) {
      return "power=?";
    }
  }

  private static String usbLabel(UsbDevice d) {
    String product = "";
    try {
      product = d.getProductName();
    } catch (Exception ignored) {
    }
    // Vendor 0x1234, product 0x0abc and no product name give "1234:0abc", trim dropping the
    // trailing space.
    return String.format(Locale.ROOT, "%04x:%04x %s",
      d.getVendorId(), d.getProductId(), product != null ? product : "").trim();
  }

  private static boolean isPhoto(String name) {
    String ext = ext(name);
    // RAW (nef, nrw) plus jpg, jpeg, heic, heif and hif, case-insensitive through ext.
    return isRaw(name)
      || ext.equals("jpg") || ext.equals("jpeg")
      || ext.equals("heic") || ext.equals("heif") || ext.equals("hif");
  }

  private static boolean isRaw(String name) {
    String ext = ext(name);
    return ext.equals("nef") || ext.equals("nrw");
  }

  private static String ext(String name) {
    int dot = name.lastIndexOf('.');
    // Only the last dot counts: "a.b.JPG" gives "jpg"; no dot gives "", which no photo check
    // accepts.
    return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
  }

  /** Evict previously transferred files to prevent cache bloat */
  private static void pruneCache(File dir) {
    File[] files = dir.listFiles();
    // Below CACHE_KEEP files nothing is deleted.
    if (files == null || files.length < CACHE_KEEP) {
      return;
    }
    Arrays.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
    // Oldest by modification time first; with N files it deletes N-29, leaving 29 so the file
    // about to be written makes 30: 30 files lose 1, 35 lose 6.
    for (int i = 0; i <= files.length - CACHE_KEEP; i++) {
      files[i].delete();
    }
  }

  // Entry points for the USB receiver and the Wi-Fi event/pairing listeners.

  public static UsbDevice currentDevice(CameraTetherPlugin plugin) {
    // Null whenever no USB session is open, since close clears it.
    return plugin.device;
  }

  public static PluginCall pendingConnectCall(CameraTetherPlugin plugin) {
    return plugin.pendingConnect;
  }

  public static void clearPendingConnect(CameraTetherPlugin plugin) {
    // Nulls only the parked reference; resolving or rejecting the call is left to the receiver.
    plugin.pendingConnect = null;
  }

  public static PtpIpSession wifiSession(CameraTetherPlugin plugin) {
    return plugin.wifi;
  }

  public static ScheduledExecutorService workerOf(CameraTetherPlugin plugin) {
    // May be null after close; callers must check before scheduling.
    return plugin.worker;
  }

  public static void closeOnDetach(CameraTetherPlugin plugin) {
    // Goes through the same synchronized close as every other teardown.
    plugin.close("usb_detached");
  }

  public static void handleNewObject(CameraTetherPlugin plugin, int handle) {
    // Goes through the same dedup in known and the running check as events and polls.
    plugin.handleNew(handle);
  }

  public static void reportLinkLost(CameraTetherPlugin plugin, Exception e) {
    // Subject to the running check, so repeated reports after a close do nothing.
    plugin.linkLost(e);
  }

  public static void logEvent(CameraTetherPlugin plugin, String level, String event, String detail) {
    plugin.log(level, event, detail);
  }

  public static void openDevice(CameraTetherPlugin plugin, PluginCall call, UsbDevice device) {
    plugin.open(call, device);
  }

  public static void pollNow(CameraTetherPlugin plugin) {
    // Runs on the caller's thread, not the worker, so it can overlap a scheduled poll; the known
    // set keeps a handle from being processed twice.
    plugin.poll();
  }

  public static String currentPowerState(CameraTetherPlugin plugin) {
    return plugin.powerState();
  }

  public static JSObject describeDevice(UsbDevice device) {
    return describe(device);
  }

  public static boolean isCameraDevice(UsbDevice device) {
    return isCamera(device);
  }

  public static String labelOf(UsbDevice device) {
    return usbLabel(device);
  }
}
