/*
 * Speaks PTP/IP to one camera over two TCP connections. The command socket is dialed when the
 * object is built, and handshake() must run next. It inits that channel, dials and inits the event
 * socket with the connection number the camera returned, and opens session 1. After that,
 * operations go through transact(), which is synchronized so that one request and its packets hold
 * the command socket at a time. readEvents() blocks on the event socket on its own thread, and
 * close() closes both sockets, which ends any blocked read with an IOException.
 */
package com.jalmeza.app;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.net.SocketFactory;

/**
 * PTP/IP (CIPA DC-005) client: a command channel and an event channel to the camera's TCP port
 * 15740, little-endian packets of length, type and payload.
 */
public class PtpIpSession {

  private static final int PORT = 15740;
  public static final int RESPONSE_OK = 0x2001;
  private static final int OP_OPEN_SESSION = 0x1002;

  // Packet types.
  private static final int INIT_COMMAND_REQUEST = 1;
  private static final int INIT_COMMAND_ACK = 2;
  private static final int INIT_EVENT_REQUEST = 3;
  private static final int INIT_EVENT_ACK = 4;
  private static final int INIT_FAIL = 5;
  private static final int OPERATION_REQUEST = 6;
  private static final int OPERATION_RESPONSE = 7;
  private static final int EVENT = 8;
  private static final int DATA = 10;
  private static final int END_DATA = 12;

  /** The camera answered the init request with InitFail. */
  public static final class InitFailedException extends IOException {
    /**
     * The int that follows the InitFail packet type, as expect() reads it.
     */
    public final int reason;

    InitFailedException(int reason) {
      super("InitFail reason " + reason);
      this.reason = reason;
    }
  }

  /** The camera answered an operation with a response other than OK. */
  public static final class ResponseException extends IOException {
    public final int code;

    public ResponseException(int op, int code) {
      super(String.format(Locale.ROOT, "operation 0x%04x answered 0x%04x", op, code));
      this.code = code;
    }
  }

  /** Receives what the event channel brings. */
  public interface EventListener {
    void onEvent(int code, int[] params);

    /** The event channel ended: the session was closed or the camera went away. */
    void onClosed(IOException e);
  }

  /** The camera's name and GUID (hex), from its InitCommandAck. */
  public String cameraModel;
  public String peerGuid;

  private final SocketFactory factory;
  private final InetAddress address;
  private final byte[] guid;
  private final String name;
  private final Socket command;
  /**
   * Null until handshake() dials it, and close() skips it while null; volatile because it is set
   * on the handshake thread and read on the event-reading thread.
   */
  private volatile Socket events;
  /**
   * Next transaction id, advanced only inside synchronized transact(): the OpenSession request of
   * handshake() gets id 0, and each later operation gets the next number.
   */
  private int transaction;

  private PtpIpSession(SocketFactory factory, InetAddress address, byte[] guid, String name) throws IOException {
    this.factory = factory;
    this.address = address;
    this.guid = guid;
    this.name = name;
    // A failed connect throws here, so open() returns no session.
    command = dial();
  }

  /** Dials the command channel. */
  public static PtpIpSession open(SocketFactory factory, InetAddress address, byte[] guid, String name)
      throws IOException {
    return new PtpIpSession(factory, address, guid, name);
  }

  /** Inits the command and the event channel, then opens session 1. */
  public void handshake() throws IOException {
    // NUL-terminated UTF-16LE at two bytes per char, so a name of 5 chars gives 12 bytes.
    byte[] host = (name + "\0").getBytes(StandardCharsets.UTF_16LE);
    // Sized for a 16-byte guid, the name and one trailing int: a 12-byte name gives a 32-byte
    // payload, and a guid longer than 16 bytes overflows the buffer.
    send(command, INIT_COMMAND_REQUEST, buffer(20 + host.length).put(guid).put(host).putInt(0x00010000));
    ByteBuffer ack = expect(command, INIT_COMMAND_ACK);
    // Sent back on the event channel below.
    int connection = ack.getInt();
    byte[] peer = new byte[16];
    ack.get(peer);
    peerGuid = toHex(peer);
    StringBuilder model = new StringBuilder();
    // The model is UTF-16LE up to a NUL char; if the packet holds no NUL, getChar() throws
    // BufferUnderflowException.
    for (char c = ack.getChar(); c != 0; c = ack.getChar()) {
      model.append(c);
    }
    cameraModel = model.toString();
    // The event channel can only be inited now, since its request carries the connection number
    // from the ack.
    events = dial();
    send(events, INIT_EVENT_REQUEST, buffer(4).putInt(connection));
    expect(events, INIT_EVENT_ACK);
    // Goes through request(), so a response other than OK throws ResponseException and handshake()
    // fails.
    request(OP_OPEN_SESSION, 1);
  }

  /** Runs an operation and returns its data; a response other than OK raises ResponseException. */
  public byte[] request(int op, int... params) throws IOException {
    ByteArrayOutputStream data = new ByteArrayOutputStream();
    int code = transact(op, params, data);
    if (code != RESPONSE_OK) {
      throw new ResponseException(op, code);
    }
    return data.toByteArray();
  }

  /** Runs an operation, writing its data to the sink (null drops it), and returns the response code. */
  public synchronized int transact(int op, int[] params, OutputStream data) throws IOException {
    // The payload is a 4-byte int, the 2-byte op, the 4-byte transaction id and 4 bytes per param,
    // so three params give 22 bytes and a 30-byte packet.
    ByteBuffer request = buffer(10 + 4 * params.length).putInt(1).putShort((short) op).putInt(transaction++);
    for (int p : params) {
      request.putInt(p);
    }
    send(command, OPERATION_REQUEST, request);
    // Reads until the OperationResponse. Packets of any other type, and data packets when the sink
    // is null, are read and dropped, so the socket stays in step for the next call.
    while (true) {
      ByteBuffer packet = read(command);
      int type = packet.getInt();
      if (type == OPERATION_RESPONSE) {
        // Masked to unsigned so that a code such as 0x8001 comes back positive; anything after the
        // code is ignored.
        return packet.getShort() & 0xFFFF;
      }
      if ((type == DATA || type == END_DATA) && data != null) {
        // Skips the transaction id; the rest of the packet is data.
        packet.getInt();
        // Writes from the backing array at the current position, which works because read() wraps
        // the whole packet at offset 0.
        data.write(packet.array(), packet.position(), packet.remaining());
      }
    }
  }

  /** Hands each event to the listener until the event channel ends. */
  public void readEvents(EventListener listener) {
    try {
      while (true) {
        // Blocks until a packet arrives; close() or the camera dropping the socket makes read()
        // throw, which ends the loop.
        ByteBuffer packet = read(events);
        if (packet.getInt() == EVENT) {
          int code = packet.getShort() & 0xFFFF;
          // Skips the transaction id. The params are what remains, four bytes each, so 12 bytes
          // left give three params.
          packet.getInt();
          int[] params = new int[packet.remaining() / 4];
          for (int i = 0; i < params.length; i++) {
            params[i] = packet.getInt();
          }
          listener.onEvent(code, params);
        }
      }
    } catch (IOException e) {
      // Reached once per call, on this same thread, after the first read failure.
      listener.onClosed(e);
    }
  }

  /** Closes both channels, which ends a blocked read on either. */
  public void close() {
    // events is null before handshake() dials it. Close errors are ignored so that the second
    // socket is still closed.
    for (Socket s : new Socket[] { command, events }) {
      try {
        if (s != null) {
          s.close();
        }
      } catch (IOException ignored) {
      }
    }
  }

  public static ByteBuffer wrap(byte[] data) {
    return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
  }

  public static String toHex(byte[] bytes) {
    StringBuilder hex = new StringBuilder();
    for (byte b : bytes) {
      // A Byte formats as unsigned here: (byte) 0xAB gives "ab", so a 16-byte GUID gives 32 chars.
      hex.append(String.format(Locale.ROOT, "%02x", b));
    }
    return hex.toString();
  }

  private Socket dial() throws IOException {
    Socket s = factory.createSocket();
    // Only the connect has a timeout here. No read timeout is set, so reads block until data
    // arrives or the socket closes.
    s.connect(new InetSocketAddress(address, PORT), CameraTetherPlugin.WIFI_TIMEOUT_MS);
    return s;
  }

  private static ByteBuffer buffer(int size) {
    return wrap(new byte[size]);
  }

  private static void send(Socket s, int type, ByteBuffer payload) throws IOException {
    // The length counts the 8-byte header plus the bytes put so far, not the buffer's capacity. A
    // 4-byte InitEventRequest payload makes a 12-byte packet, written in one call.
    int length = 8 + payload.position();
    s.getOutputStream().write(buffer(length).putInt(length).putInt(type).put(payload.array(), 0, payload.position()).array());
  }

  /** The next packet, positioned at its type. */
  private static ByteBuffer read(Socket s) throws IOException {
    // DataInputStream adds no buffering, so wrapping the stream anew on each call loses no bytes
    // between packets.
    DataInputStream in = new DataInputStream(s.getInputStream());
    byte[] length = new byte[4];
    in.readFully(length);
    // The length field counts itself. A length of 12 gives a 12-byte array whose last 8 bytes are
    // read; the first four stay zero, so offsets match the packet.
    byte[] packet = new byte[wrap(length).getInt()];
    in.readFully(packet, 4, packet.length - 4);
    // The returned buffer starts at the type field.
    return wrap(packet).position(4);
  }

  private static ByteBuffer expect(Socket s, int type) throws IOException {
    ByteBuffer packet = read(s);
    int got = packet.getInt();
    // InitFail is checked before the expected type so that the camera's reason reaches the caller.
    if (got == INIT_FAIL) {
      throw new InitFailedException(packet.getInt());
    }
    if (got != type) {
      throw new IOException("unexpected packet type " + got);
    }
    return packet;
  }
}
