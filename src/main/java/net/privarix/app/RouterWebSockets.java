/*
 * Holds the page's WebSocket connections by id. Each one is a plain RFC 6455 client over a socket
 * bound to the chosen network: wss is checked as LanBindPlugin's HTTPS requests are, against the
 * platform trust store or the host:port's pin; the upgrade request carries the given headers,
 * binary frames go out masked, and text or binary messages (fragments joined) and the close frame
 * come back through Events.
 */
package net.privarix.app;

import android.content.Context;
import android.net.Network;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * An id maps to its socket from a successful handshake until its read loop or closeAll removes it.
 * Callers' threads and each read thread use the map concurrently.
 */
public final class RouterWebSockets {
  /**
   * Both methods are called on the connection's own read thread.
   */
  public interface Events {
    void onMessage(String id, byte[] data, boolean text);
    void onClosed(String id, int code, String reason);
  }

  /**
   * open reports on the thread that called it, since it blocks through connect, TLS and the
   * upgrade.
   */
  public interface OpenCallback {
    void onOpen(String id);
    void onError(String id, Throwable error);
  }

  private final Context context;
  private final Events events;
  private final Map<String, Socket> sockets = new ConcurrentHashMap<>();
  private final SecureRandom random = new SecureRandom();

  public RouterWebSockets(Context context, Events events) {
    this.context = context;
    this.events = events;
  }

  /**
   * connectTimeout (ms) applies only to the TCP connect; no read timeout is set on the socket.
   */
  public void open(String id, Network net, String transport, String url, Map<String, String> headers,
      int connectTimeout, OpenCallback callback) {
    try {
      URI u = URI.create(url);
      boolean tls = "wss".equalsIgnoreCase(u.getScheme());
      int port = u.getPort() > 0 ? u.getPort() : (tls ? 443 : 80);
      Socket s = new Socket();
      // If binding fails, the socket connects over the default network instead.
      try { net.bindSocket(s); } catch (IOException | RuntimeException ignored) {}
      s.connect(new InetSocketAddress(u.getHost(), port), connectTimeout);
      if (tls) {
        String key = CertPinStore.hostPortKey(u.getHost(), port, true);
        SSLSocketFactory f = PinningTrustManager.socketFactoryFor(context, key);
        if (f == null) f = (SSLSocketFactory) SSLSocketFactory.getDefault();
        // The TLS socket wraps the connected one; autoClose true means closing it also closes the
        // plain socket.
        SSLSocket ssl = (SSLSocket) f.createSocket(s, u.getHost(), port, true);
        ssl.startHandshake();
        // The handshake checks the chain but not the host name, so the verifier is applied to the
        // session here.
        if (!PinningTrustManager.verifierFor(context, key).verify(u.getHost(), ssl.getSession())) {
          ssl.close();
          throw new SSLPeerUnverifiedException("certificate name does not match " + u.getHost());
        }
        s = ssl;
      }
      // Sixteen random bytes, Base64-encoded, form the Sec-WebSocket-Key that RFC 6455 asks for.
      byte[] nonce = new byte[16];
      random.nextBytes(nonce);
      StringBuilder req = new StringBuilder();
      String path = u.getRawPath() == null || u.getRawPath().isEmpty() ? "/" : u.getRawPath();
      if (u.getRawQuery() != null) path += "?" + u.getRawQuery();
      // The Host header always carries the port, such as "h:80".
      req.append("GET ").append(path).append(" HTTP/1.1\r\nHost: ").append(u.getHost()).append(':').append(port)
          .append("\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Version: 13\r\nSec-WebSocket-Key: ")
          .append(Base64.encodeToString(nonce, Base64.NO_WRAP)).append("\r\n");
      // Caller headers follow the fixed ones verbatim, before the blank line that ends the
      // request.
      for (Map.Entry<String, String> h : headers.entrySet()) req.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
      req.append("\r\n");
      s.getOutputStream().write(req.toString().getBytes(StandardCharsets.UTF_8));
      InputStream in = s.getInputStream();
      String status = readLine(in);
      // The status line must contain " 101", as in "HTTP/1.1 101 Switching Protocols"; the other
      // response headers are read and dropped up to the blank line.
      if (status == null || !status.contains(" 101")) {
        s.close();
        throw new IOException("handshake failed: " + status);
      }
      while (true) {
        String line = readLine(in);
        if (line == null || line.isEmpty()) break;
      }
      // The socket is stored before onOpen so that a send made from onOpen finds it.
      sockets.put(id, s);
      callback.onOpen(id);
      final Socket sock = s;
      new Thread(() -> readLoop(id, sock), "ws-" + id).start();
    } catch (Exception e) {
      callback.onError(id, e);
    }
  }

  /**
   * Always a binary frame (opcode 0x2); false when the id is unknown or the write fails.
   */
  public boolean send(String id, byte[] data) {
    return sendFrame(id, 0x2, data);
  }

  public void close(String id, int code, String reason) {
    // The payload is the code in two big-endian bytes followed by the UTF-8 reason: 1000 gives
    // 0x03 0xE8.
    byte[] r = reason.getBytes(StandardCharsets.UTF_8);
    byte[] payload = new byte[2 + r.length];
    payload[0] = (byte) (code >> 8);
    payload[1] = (byte) code;
    System.arraycopy(r, 0, payload, 2, r.length);
    sendFrame(id, 0x8, payload);
    // The read loop closes the socket once the server answers the close frame.
    Socket s = sockets.get(id);
    // shutdownOutput half-closes the socket, so replies can still be read while the entry stays in
    // the map.
    if (s != null) try { s.shutdownOutput(); } catch (IOException ignored) {}
  }

  /** Sends each socket its close frame, then closes it without waiting for the server. */
  public void closeAll() {
    // After the forced close, the read loop ends on the dead socket, finds no entry to close and
    // still reports onClosed.
    for (String id : sockets.keySet()) {
      close(id, 1001, "");
      Socket s = sockets.remove(id);
      if (s != null) try { s.close(); } catch (IOException ignored) {}
    }
  }

  /**
   * Each payload goes out as one final frame (FIN bit 0x80) with the mask bit set.
   */
  private boolean sendFrame(String id, int opcode, byte[] data) {
    Socket s = sockets.get(id);
    if (s == null) return false;
    byte[] mask = new byte[4];
    random.nextBytes(mask);
    int n = data.length;
    // 100 bytes fit in the second byte; 300 becomes 126 then 0x01 0x2C; 70000 becomes 127 then
    // eight bytes, the top four zero.
    byte[] head = n < 126 ? new byte[] {(byte) (0x80 | opcode), (byte) (0x80 | n)}
        : n < 65536 ? new byte[] {(byte) (0x80 | opcode), (byte) (0x80 | 126), (byte) (n >> 8), (byte) n}
        : new byte[] {(byte) (0x80 | opcode), (byte) (0x80 | 127), 0, 0, 0, 0,
            (byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n};
    byte[] body = new byte[n];
    // i & 3 cycles through the four mask bytes.
    for (int i = 0; i < n; i++) body[i] = (byte) (data[i] ^ mask[i & 3]);
    try {
      // Locking the socket stops a pong from the read thread and a caller's send from interleaving
      // their bytes.
      synchronized (s) {
        OutputStream out = s.getOutputStream();
        out.write(head);
        out.write(mask);
        out.write(body);
        out.flush();
      }
      return true;
    } catch (IOException e) {
      return false;
    }
  }

  private void readLoop(String id, Socket s) {
    // 1006 is reported when the stream ends or fails with no close frame, and 1005 when a close
    // frame carries no code.
    int code = 1006;
    String reason = "";
    ByteArrayOutputStream message = new ByteArrayOutputStream();
    // This keeps the first frame's opcode, so the joined message is reported as text or binary.
    int messageOp = 0x1;
    try {
      DataInputStream in = new DataInputStream(s.getInputStream());
      while (true) {
        int b0 = in.readUnsignedByte();
        int b1 = in.readUnsignedByte();
        long len = b1 & 0x7f;
        // 126 means a 16-bit unsigned length follows and 127 a 64-bit one.
        if (len == 126) len = in.readUnsignedShort();
        else if (len == 127) len = in.readLong();
        byte[] mask = (b1 & 0x80) != 0 ? new byte[4] : null;
        if (mask != null) in.readFully(mask);
        byte[] data = new byte[(int) len];
        in.readFully(data);
        if (mask != null) for (int i = 0; i < data.length; i++) data[i] ^= mask[i & 3];
        // The low four bits of b0 are the opcode and its top bit is FIN.
        int op = b0 & 0x0f;
        if (op == 0x8) {
          if (data.length >= 2) {
            // Bytes 0x03 0xE8 give code 1000, and the rest of the payload is the UTF-8 reason.
            code = ((data[0] & 0xff) << 8) | (data[1] & 0xff);
            reason = new String(data, 2, data.length - 2, StandardCharsets.UTF_8);
          } else code = 1005;
          break;
        } else if (op == 0x9) {
          // A ping is answered by a pong with the same payload, masked through sendFrame; incoming
          // pongs and other opcodes are ignored.
          sendFrame(id, 0xA, data);
        } else if (op == 0x0 || op == 0x1 || op == 0x2) {
          // A message arrives once its final frame (FIN set) does; continuation frames append.
          if (op != 0x0) {
            messageOp = op;
            message.reset();
          }
          message.write(data);
          if ((b0 & 0x80) != 0) events.onMessage(id, message.toByteArray(), messageOp == 0x1);
        }
      }
    } catch (IOException ignored) {
    }
    // remove returns null when closeAll already took the socket; onClosed fires in both cases.
    if (sockets.remove(id) != null) try { s.close(); } catch (IOException ignored) {}
    events.onClosed(id, code, reason);
  }

  /**
   * Reading byte by byte leaves no frame bytes buffered past the headers. Each byte becomes one
   * char, and trim strips the '\r'. At end of stream a partial line comes back untrimmed, or null
   * if empty.
   */
  private static String readLine(InputStream in) throws IOException {
    StringBuilder sb = new StringBuilder();
    int c;
    while ((c = in.read()) != -1) {
      if (c == '\n') return sb.toString().trim();
      sb.append((char) c);
    }
    return sb.length() == 0 ? null : sb.toString();
  }
}
