package camerastub;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import com.jalmeza.app.PtpIpSession;

import pairing.PairingListener;

/**
 * Stand-in Wi-Fi camera (a device): a small PTP/IP responder on 127.0.0.1 port 15740 over a
 * {@link CameraStorage}. It pairs hosts by GUID: a code on 0x952B, then after 0x935A the user's
 * answer on the camera as an event, and a restart that drops the connection. An unpaired host is
 * refused object operations with AccessDenied.
 */
public class PtpIpCamera {

  public static final int PORT = 15740;
  public static final String MODEL = "Z 6II";
  public static final byte[] GUID = "stand-in camera!".getBytes(StandardCharsets.US_ASCII);

  public enum Answer { CONFIRMED, REFUSED, NONE }

  /** The user's answer on the camera to a pairing. */
  public volatile Answer answer = Answer.CONFIRMED;
  /** Paired with another phone: a host it has not paired gets InitFail reason 1. */
  public volatile boolean pairedOther;
  /** The pairing code shown last. */
  public volatile String code;
  /** GUIDs (hex) of the hosts paired with. */
  public final Set<String> paired = ConcurrentHashMap.newKeySet();

  private final CameraStorage storage;
  private final ServerSocket server;
  private final AtomicInteger connections = new AtomicInteger();
  /** Event channel by connection number. */
  private final Map<Integer, Socket> events = new ConcurrentHashMap<>();
  private final List<Socket> sockets = new CopyOnWriteArrayList<>();

  public PtpIpCamera(CameraStorage storage) throws IOException {
    this.storage = storage;
    server = new ServerSocket();
    server.setReuseAddress(true);
    server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT));
    // Each photo taken goes as an event to every open event channel, paired host or not, with
    // transaction id -1 as event() sends it.
    storage.watch(handle -> events.values().forEach(s -> event(s, 0x4002, handle)));
    Thread accept = new Thread(() -> {
      try {
        while (true) {
          Socket s = server.accept();
          sockets.add(s);
          Thread serve = new Thread(() -> serve(s), "ptpip-camera");
          serve.setDaemon(true);
          serve.start();
        }
      } catch (IOException switchedOff) {
      }
    }, "ptpip-camera-accept");
    accept.setDaemon(true);
    accept.start();
  }

  public InetAddress address() {
    return server.getInetAddress();
  }

  /** Switches the camera off: every connection drops. */
  public void off() {
    close(server);
    sockets.forEach(PtpIpCamera::close);
  }

  private void serve(Socket s) {
    try {
      ByteBuffer p = read(s);
      int type = p.getInt();
      if (type == 3) {
        events.put(p.getInt(), s);
        send(s, 4, buffer(0));
        return;
      }
      byte[] guid = new byte[16];
      p.get(guid);
      String host = PtpIpSession.toHex(guid);
      // The GUID is checked at connection only when pairedOther is set; otherwise any host
      // connects and an unpaired one is refused per operation.
      if (pairedOther && !paired.contains(host)) {
        send(s, 5, buffer(4).putInt(1));
        close(s);
        return;
      }
      int connection = connections.incrementAndGet();
      byte[] name = (MODEL + "\0").getBytes(StandardCharsets.UTF_16LE);
      send(s, 2, buffer(24 + name.length).putInt(connection).put(GUID).put(name).putInt(0x00010000));
      while (true) {
        p = read(s);
        p.getInt();
        p.getInt();
        int op = p.getShort() & 0xFFFF;
        int transaction = p.getInt();
        // Only the first parameter is read; any further parameters in the request are ignored.
        int param = p.remaining() >= 4 ? p.getInt() : 0;
        send(s, 7, buffer(6).putShort((short) operation(s, connection, host, op, transaction, param)).putInt(transaction));
      }
    } catch (IOException dropped) {
      close(s);
    }
  }

  /** Runs one operation, sending its data, and gives the response code. */
  private int operation(Socket s, int connection, String host, int op, int transaction, int param) throws IOException {
    if (op == 0x1002) {
      return 0x2001;
    }
    if (op == 0x952B) {
      code = String.valueOf(100000 + new java.util.Random().nextInt(900000));
      data(s, transaction, buffer(4 + code.length()).putInt(code.length()).put(code.getBytes(StandardCharsets.US_ASCII)));
      return 0x2001;
    }
    if (op == 0x935A) {
      Answer a = answer;
      if (a != Answer.NONE) {
        new Thread(() -> {
          // The user answers on the camera after the response to 0x935A.
          try {
            Thread.sleep(300);
          } catch (InterruptedException ignored) {
          }
          if (a == Answer.CONFIRMED) {
            paired.add(host);
          }
          event(events.get(connection), PairingListener.EVENT_PAIR_ANSWER, a == Answer.CONFIRMED ? 0x2001 : 0x200F);
          // The camera restarts its Wi-Fi.
          close(events.get(connection));
          close(s);
        }).start();
      }
      return 0x2001;
    }
    if (!paired.contains(host)) {
      return 0x200F;
    }
    File f = storage.get(param);
    if (op == 0x1004) {
      data(s, transaction, buffer(8).putInt(1).putInt(CameraStorage.STORAGE_ID));
    } else if (op == 0x1007) {
      // Every handle is listed, whatever storage, format or parent the host asks for; PTP uses
      // those parameters to narrow the list.
      int[] handles = storage.handles();
      ByteBuffer b = buffer(4 + 4 * handles.length).putInt(handles.length);
      for (int h : handles) {
        b.putInt(h);
      }
      data(s, transaction, b);
    } else if ((op == 0x1008 || op == 0x1009) && f == null) {
      return 0x2009;
    } else if (op == 0x1008) {
      byte[] name = (f.getName() + "\0").getBytes(StandardCharsets.UTF_16LE);
      // Only storage, format, protection and size are filled in; the rest of the 52-byte fixed
      // part stays zero.
      ByteBuffer b = buffer(52 + 1 + name.length + 3).putInt(CameraStorage.STORAGE_ID)
        .putShort((short) (f.isDirectory() ? 0x3001 : 0x3000)).putShort((short) 0).putInt((int) f.length());
      // The name as a PTP string, then empty capture date, modification date and keywords.
      b.position(52);
      b.put((byte) (name.length / 2)).put(name).position(b.capacity());
      data(s, transaction, b);
    } else if (op == 0x1009) {
      data(s, transaction, ByteBuffer.wrap(Files.readAllBytes(f.toPath())).position((int) f.length()));
    } else {
      return 0x2005;
    }
    return 0x2001;
  }

  /** The data phase: StartData, then one EndData with all of it. */
  private static void data(Socket s, int transaction, ByteBuffer payload) throws IOException {
    int n = payload.position();
    send(s, 9, buffer(12).putInt(transaction).putLong(n));
    send(s, 12, buffer(4 + n).putInt(transaction).put(payload.array(), 0, n));
  }

  private static void event(Socket s, int code, int param) {
    if (s == null) {
      return;
    }
    try {
      send(s, 8, buffer(10).putShort((short) code).putInt(-1).putInt(param));
    } catch (IOException ignored) {
    }
  }

  private static ByteBuffer buffer(int size) {
    return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
  }

  private static void send(Socket s, int type, ByteBuffer payload) throws IOException {
    int n = payload.position();
    ByteBuffer packet = buffer(8 + n).putInt(8 + n).putInt(type).put(payload.array(), 0, n);
    // Writes are serialized per socket because the pairing and photo threads send events while
    // serve sends responses.
    synchronized (s) {
      s.getOutputStream().write(packet.array());
    }
  }

  private static ByteBuffer read(Socket s) throws IOException {
    DataInputStream in = new DataInputStream(s.getInputStream());
    int length = Integer.reverseBytes(in.readInt());
    byte[] rest = new byte[length - 4];
    in.readFully(rest);
    return ByteBuffer.wrap(rest).order(ByteOrder.LITTLE_ENDIAN);
  }

  private static void close(java.io.Closeable c) {
    try {
      if (c != null) {
        c.close();
      }
    } catch (IOException ignored) {
    }
  }
}
