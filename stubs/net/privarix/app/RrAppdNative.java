/*
 * Stand-in for the native (JNI) client library of the remote app daemon (rr-appd). Works
 * in-process: "connect" opens a real TLS connection to the given host/port (a loopback TLS
 * daemon) with SNI server_name, and keeps it only when the SHA-256 of the presented certificate's
 * SubjectPublicKeyInfo, Base64 as CertPinStore keeps pins, equals pin.spki; otherwise it answers
 * tls_untrusted with details {cert_sha256 (hex of the whole certificate), spki}. Files act on the
 * directory named by the system property "rrappd.root" (default: java.io.tmpdir); terminals run
 * a real local /bin/sh. read/write return a positive count, 0 or -2 for end, -1 for an elapsed
 * wait, -3 for an unknown stream.
 */
package net.privarix.app;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

public final class RrAppdNative {
    public static final int VERSION = 1;

    private static final AtomicLong IDS = new AtomicLong();
    private static final Map<Long, Socket> CONNS = new ConcurrentHashMap<>();
    private static final Map<Long, Stream> STREAMS = new ConcurrentHashMap<>();

    private static final class Stream {
        InputStream in;
        OutputStream out;
        Process proc;
    }

    /** Completes any handshake; connect then compares the certificate with the pin itself. */
    private static final SSLContext ANY_CERTIFICATE;

    static {
        try {
            ANY_CERTIFICATE = SSLContext.getInstance("TLS");
            ANY_CERTIFICATE.init(null, new TrustManager[] {new X509TrustManager() {
                @Override public void checkClientTrusted(X509Certificate[] chain, String authType) { }
                @Override public void checkServerTrusted(X509Certificate[] chain, String authType) { }
                @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
            }}, null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private RrAppdNative() { }

    /** One request/response call; answers {ok, result} or {ok:false, error{code, message}}. */
    public static String invoke(String method, String argsJson) {
        try {
            JSONObject args = new JSONObject(argsJson);
            JSONObject result = new JSONObject();
            if ("connect".equals(method)) {
                Socket s = new Socket();
                try {
                    s.connect(new InetSocketAddress(args.getString("host"), args.getInt("port")),
                            args.optInt("connect_timeout_ms", 10000));
                } catch (SocketTimeoutException e) {
                    s.close();
                    return error("timeout", "connect timed out");
                }
                SSLSocket tls = (SSLSocket) ANY_CERTIFICATE.getSocketFactory()
                        .createSocket(s, args.getString("server_name"), args.getInt("port"), true);
                tls.startHandshake();
                X509Certificate cert = (X509Certificate) tls.getSession().getPeerCertificates()[0];
                String spki = Base64.getEncoder().encodeToString(sha256(cert.getPublicKey().getEncoded()));
                if (!spki.equals(args.getJSONObject("pin").optString("spki"))) {
                    tls.close();
                    return error("tls_untrusted", "certificate does not match the pin", new JSONObject()
                            .put("cert_sha256", String.format("%064x", new BigInteger(1, sha256(cert.getEncoded()))))
                            .put("spki", spki));
                }
                long id = IDS.incrementAndGet();
                CONNS.put(id, tls);
                return ok(result.put("conn", id));
            }
            if (method.startsWith("stream_")) {
                Stream st = STREAMS.get(args.getLong("stream"));
                if (st == null) return error("unknown_stream", "unknown stream");
                if ("stream_close".equals(method)) close(args.getLong("stream"));
                else if (st.proc != null && !st.proc.isAlive()) result.put("exit_code", st.proc.exitValue());
                return ok(result);
            }
            if ("upload_finish".equals(method)) {
                Stream st = STREAMS.get(args.getLong("stream"));
                if (st == null) return error("unknown_stream", "unknown stream");
                close(args.getLong("stream"));
                return ok(result);
            }
            Socket conn = CONNS.get(args.optLong("conn", -1));
            if (conn == null || conn.isClosed()) return error("not_connected", "unknown connection");
            Stream st = new Stream();
            if ("download_open".equals(method)) {
                File f = file(args.getString("path"));
                result.put("size", f.length());
                st.in = new FileInputStream(f);
            } else if ("upload_open".equals(method)) {
                File f = file(args.getString("path"));
                st.out = new FileOutputStream(f, "append".equals(args.optString("mode")));
            } else if ("term_open".equals(method)) {
                ProcessBuilder pb = new ProcessBuilder("/bin/sh", "-i").redirectErrorStream(true);
                pb.environment().put("COLUMNS", String.valueOf(args.getInt("cols")));
                pb.environment().put("LINES", String.valueOf(args.getInt("rows")));
                st.proc = pb.start();
                st.in = st.proc.getInputStream();
                st.out = st.proc.getOutputStream();
            } else {
                return error("unknown_method", "unknown method: " + method);
            }
            long id = IDS.incrementAndGet();
            STREAMS.put(id, st);
            return ok(result.put("stream", id));
        } catch (Exception e) {
            return error("io", String.valueOf(e.getMessage()));
        }
    }

    /** Reads up to len bytes, waiting at most waitMs for a terminal to produce some. */
    public static int read(long stream, byte[] b, int off, int len, int waitMs) {
        Stream st = STREAMS.get(stream);
        if (st == null || st.in == null) return -3;
        try {
            long end = System.currentTimeMillis() + waitMs;
            while (st.proc != null && st.in.available() == 0 && st.proc.isAlive()) {
                if (System.currentTimeMillis() > end) return -1;
                Thread.sleep(20);
            }
            int n = st.in.read(b, off, st.proc != null ? Math.min(len, Math.max(1, st.in.available())) : len);
            return n < 0 ? (st.proc != null ? -2 : 0) : n;
        } catch (Exception e) {
            return -2;
        }
    }

    /** Writes len bytes to an upload file or a terminal's input. */
    public static int write(long stream, byte[] b, int off, int len, int waitMs) {
        Stream st = STREAMS.get(stream);
        if (st == null || st.out == null) return -3;
        try {
            st.out.write(b, off, len);
            st.out.flush();
            return len;
        } catch (Exception e) {
            return -2;
        }
    }

    private static File file(String path) {
        return new File(System.getProperty("rrappd.root", System.getProperty("java.io.tmpdir")), path);
    }

    private static void close(long id) {
        Stream st = STREAMS.remove(id);
        try {
            if (st.in != null) st.in.close();
            if (st.out != null) st.out.close();
        } catch (Exception ignored) { }
        if (st.proc != null) st.proc.destroy();
    }

    private static String ok(JSONObject result) throws Exception {
        return new JSONObject().put("ok", true).put("result", result).toString();
    }

    private static byte[] sha256(byte[] data) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }

    private static String error(String code, String message) {
        return error(code, message, null);
    }

    private static String error(String code, String message, JSONObject details) {
        try {
            return new JSONObject().put("ok", false).put("error",
                    new JSONObject().put("code", code).put("message", message).putOpt("details", details)).toString();
        } catch (Exception e) {
            return "{\"ok\":false}";
        }
    }
}
