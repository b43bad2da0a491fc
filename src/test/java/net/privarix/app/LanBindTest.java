/*
 * Tests of the LanBind plugin against loopback HTTP, HTTPS and WebSocket servers: requests,
 * downloads, uploads, sharing, network info, basic auth and certificate pins.
 */
package net.privarix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.util.Base64;
import android.webkit.HttpAuthHandler;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Starts a loopback HTTP server before each case and stops it after; the cases post LanBind calls
 * through the Bridge, answer any document picker the plugin opens, and check replies, events,
 * files and shadow state. HTTPS and WebSocket cases bring up their own servers with a fresh
 * self-signed certificate, expect a refusal carrying the certificate's hostPort and spki, trust it
 * and retry. The echo thread speaks just enough of the WebSocket protocol to return each frame
 * split in two and to answer a close.
 */
public class LanBindTest extends BridgeTestSupport {
    private HttpServer server;
    /**
     * Root URL of the loopback server, with the port it was given.
     */
    private String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free loopback port, read back for base once the server
        // starts.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Replies 201 with the method, the X-Test header and the body joined by spaces, for
        // example POST t1 hello, plus an X-Reply header.
        server.createContext("/echo", exchange -> {
            byte[] body = readAll(exchange.getRequestBody());
            String reply = exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Test")
                + " " + new String(body, StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("X-Reply", "yes");
            byte[] out = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(201, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        // Serves twelve bytes with an attachment filename, which the plugin offers as the picker
        // title or the shared filename.
        server.createContext("/file", exchange -> {
            exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"report.txt\"");
            byte[] out = "file-content".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Copies the stream in 8 KiB chunks until read reports end of stream.
     */
    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    @Test
    public void requestSendsHeadersAndBodyAndAnswersTheResponse() throws Exception {
        // The lowercase method reaches the server as POST.
        JSONObject reply = call("LanBind", "request", new JSONObject().put("url", base + "/echo")
            .put("method", "post").put("body", "hello").put("headers", new JSONObject().put("X-Test", "t1")));
        assertTrue(reply.toString(), reply.getBoolean("success"));
        JSONObject data = reply.getJSONObject("data");
        assertEquals(201, data.getInt("status"));
        assertEquals("POST t1 hello", data.getString("data"));
        // An empty URL fails instead of producing a request.
        assertFalse(call("LanBind", "request", new JSONObject().put("url", "")).getBoolean("success"));
    }

    @Test
    public void downloadSavesThroughThePickerOrShares() throws Exception {
        File dest = new File(activity.getFilesDir(), "saved.txt");
        // Uses post rather than call, because the reply only comes after the picker below is
        // answered; awaiting first would time out.
        String id = post("LanBind", "downloadFile", new JSONObject().put("url", base + "/file").put("method", "GET"));
        Intent picker = answerActivity(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(dest)));
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertEquals("report.txt", picker.getStringExtra(Intent.EXTRA_TITLE));
        JSONObject saved = await(id).getJSONObject("data");
        assertTrue(saved.getBoolean("saved"));
        // 12 is the length of file-content.
        assertEquals(12, saved.getLong("size"));
        assertEquals("file-content", new String(Files.readAllBytes(dest.toPath()), StandardCharsets.UTF_8));

        // In share mode no picker opens; the file goes to a chooser and the reply names it.
        JSONObject shared = call("LanBind", "downloadFile", new JSONObject().put("url", base + "/file")
            .put("method", "GET").put("mode", "share")).getJSONObject("data");
        assertEquals("report.txt", shared.getString("filename"));
        assertEquals(Intent.ACTION_CHOOSER, nextStarted().getAction());
        // Without a URL the download is rejected.
        assertFalse(call("LanBind", "downloadFile", new JSONObject()).getBoolean("success"));
    }

    @Test
    public void pickedFilesUploadUntilReleased() throws Exception {
        File file = new File(activity.getFilesDir(), "picked.bin");
        Files.write(file.toPath(), "0123456789".getBytes(StandardCharsets.UTF_8));
        String id = post("LanBind", "pickFile", null);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, answerActivity(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file))).getAction());
        JSONObject picked = await(id).getJSONObject("data");
        assertEquals(10, picked.getLong("size"));
        String fileId = picked.getString("id");

        // Offset 2 and length 3 select the bytes 234 of 0123456789, sent as one multipart part
        // whose body follows the blank line and ends before the boundary.
        JSONObject range = call("LanBind", "uploadFileRange", new JSONObject().put("id", fileId).put("url", base + "/echo")
            .put("offset", 2).put("length", 3)).getJSONObject("data");
        assertTrue(range.getString("data").contains("\r\n\r\n234\r\n--"));
        // The reply's sha256 must be the lowercase hex digest of exactly the uploaded range.
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest("234".getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        assertEquals(hex.toString(), range.getString("sha256"));
        // A zero-length range is rejected.
        assertFalse(call("LanBind", "uploadFileRange", new JSONObject().put("id", fileId).put("url", base + "/echo")
            .put("offset", 0).put("length", 0)).getBoolean("success"));

        assertTrue(call("LanBind", "releaseFile", new JSONObject().put("id", fileId)).getBoolean("success"));
        // After releaseFile the id no longer names a file, so the same upload fails.
        assertFalse(call("LanBind", "uploadFileRange", new JSONObject().put("id", fileId).put("url", base + "/echo")
            .put("length", 3)).getBoolean("success"));

        // pickAndUploadFile picks and uploads in one call, using doc as the multipart field name
        // and sending the whole file.
        id = post("LanBind", "pickAndUploadFile", new JSONObject().put("url", base + "/echo").put("fileField", "doc"));
        answerActivity(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        JSONObject uploaded = await(id).getJSONObject("data");
        assertTrue(uploaded.getString("data").startsWith("POST"));
        assertTrue(uploaded.getString("data").contains("name=\"doc\""));
        assertTrue(uploaded.getString("data").contains("0123456789"));
    }

    @Test
    public void shareFileWritesTheBytesAndOpensAChooser() throws Exception {
        JSONObject reply = call("LanBind", "shareFile", new JSONObject().put("filename", "a.txt")
            .put("base64", Base64.encodeToString("shared".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)));
        File file = new File(reply.getJSONObject("data").getString("path"));
        assertEquals("shared", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        assertEquals(Intent.ACTION_CHOOSER, nextStarted().getAction());
        // A filename with a parent-directory step is rejected rather than written.
        assertFalse(call("LanBind", "shareFile", new JSONObject().put("filename", "../x")
            .put("base64", "AA==")).getBoolean("success"));
    }

    /**
     * Looks for the started intent on the activity first and then on the application, since a
     * chooser may be started from either context.
     */
    private Intent nextStarted() {
        Intent started = shadowOf(activity).getNextStartedActivity();
        return started != null ? started : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void networkMethodsAnswerFromConnectivity() throws Exception {
        // Binding to the default transport must set the process-wide bound network, and unbinding
        // must clear it.
        JSONObject bound = call("LanBind", "bindProcessToTransport", new JSONObject().put("transport", "default")).getJSONObject("data");
        assertTrue(bound.getBoolean("bound"));
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        assertNotNull(cm.getBoundNetworkForProcess());
        assertFalse(call("LanBind", "unbindProcess", null).getJSONObject("data").getBoolean("bound"));
        assertEquals(null, cm.getBoundNetworkForProcess());
        assertNotNull(call("LanBind", "getLocalAddresses", null).getJSONObject("data").getJSONArray("addresses"));
        assertTrue(call("LanBind", "openWifiSettings", null).getBoolean("success"));
        assertEquals("android.settings.panel.action.WIFI", nextStarted().getAction());
        // The listener is added before the callbacks fire, and onAvailable is sent to every
        // callback the plugin registered, so at least one networkChanged event must reach the page
        // within the pump.
        listen("LanBind", "networkChanged");
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(cm.getActiveNetwork());
        }
        pump(400);
        assertTrue(events.stream().anyMatch(e -> "networkChanged".equals(e.optString("eventName"))));
    }

    @Test
    public void basicAuthReachesTheWebViewAndCookiesClear() throws Exception {
        // The host is stored as Router.lan but asked for as router.lan, so the lookup must ignore
        // case.
        assertTrue(call("LanBind", "setWebViewBasicAuth", new JSONObject().put("host", "Router.lan")
            .put("username", "admin").put("password", "pw")).getBoolean("success"));
        String[] answered = new String[2];
        HttpAuthHandler handler = new HttpAuthHandler() {
            @Override
            public void proceed(String username, String password) {
                answered[0] = username;
                answered[1] = password;
            }
        };
        // The WebView client answers the auth request from the stored pair by calling proceed on
        // the handler.
        shadowOf(bridge().webView).getWebViewClient().onReceivedHttpAuthRequest(bridge().webView, handler, "router.lan", "r");
        assertEquals("admin", answered[0]);
        assertEquals("pw", answered[1]);
        assertTrue(call("LanBind", "clearWebViewBasicAuth", null).getBoolean("success"));
        answered[0] = null;
        shadowOf(bridge().webView).getWebViewClient().onReceivedHttpAuthRequest(bridge().webView, handler, "router.lan", "r");
        // After clearing, proceed is not called, so the reset slot stays null.
        assertEquals(null, answered[0]);
        // Missing host, username and password are rejected.
        assertFalse(call("LanBind", "setWebViewBasicAuth", new JSONObject()).getBoolean("success"));

        android.webkit.CookieManager.getInstance().setCookie("http://router.lan", "s=1");
        assertTrue(call("LanBind", "clearCookies", null).getBoolean("success"));
        // clearCookies must remove the cookie set for the host.
        assertEquals(null, android.webkit.CookieManager.getInstance().getCookie("http://router.lan"));
    }

    @Test
    public void selfSignedServerIsRefusedUntilTrusted() throws Exception {
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The server presents a new self-signed certificate that the plugin does not trust at
        // first.
        https.setHttpsConfigurator(new HttpsConfigurator(selfSignedTls()));
        https.createContext("/", exchange -> {
            // 204 with length -1 sends no body.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        https.start();
        try {
            String url = "https://127.0.0.1:" + https.getAddress().getPort() + "/";
            JSONObject refused = call("LanBind", "request", new JSONObject().put("url", url));
            assertFalse(refused.getBoolean("success"));
            // The refusal's error data is the challenge with hostPort and spki that trust sends
            // back.
            JSONObject challenge = refused.getJSONObject("error").getJSONObject("data");
            trust(challenge);
            JSONObject trusted = call("LanBind", "request", new JSONObject().put("url", url));
            assertEquals(trusted.toString(), 204, trusted.getJSONObject("data").getInt("status"));
            assertEquals(challenge.getString("hostPort"), call("LanBind", "listTrustedCertificates", null)
                .getJSONObject("data").getJSONArray("certificates").getJSONObject(0).getString("hostPort"));
            // Forgetting the hostPort removes one pin, after which the same request is refused
            // again.
            assertEquals(1, call("LanBind", "forgetCertificate", new JSONObject().put("hostPort", challenge.getString("hostPort")))
                .getJSONObject("data").getInt("removed"));
            assertFalse(call("LanBind", "request", new JSONObject().put("url", url)).getBoolean("success"));
        } finally {
            https.stop(0);
        }
    }

    @Test
    public void webSocketEchoesAndCloses() throws Exception {
        // Backlog 1 on loopback is enough, as each echo thread accepts a single client.
        ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread echo = echo(listener);
        String url = "ws://127.0.0.1:" + listener.getLocalPort() + "/ws";
        // Listeners are added before the socket opens, as the page does before it expects events.
        listen("LanBind", "wsMessage", "wsClose");
        assertEquals("w1", call("LanBind", "wsOpen", new JSONObject().put("id", "w1").put("url", url)).getJSONObject("data").getString("id"));
        assertTrue(call("LanBind", "wsSend", new JSONObject().put("id", "w1").put("data", "cGluZw==")).getJSONObject("data").getBoolean("sent"));
        // Pumps in 20 ms steps, up to 100 times, until the first event arrives.
        for (int i = 0; i < 100 && events.isEmpty(); i++) {
            pump(20);
        }
        assertTrue(call("LanBind", "wsClose", new JSONObject().put("id", "w1").put("code", 1000)).getBoolean("success"));
        // The echo thread ends after answering the close frame; joining with a limit keeps a lost
        // close from hanging the test.
        echo.join(5000);
        pump(300);
        listener.close();
        // The echo splits the text into two fragments, so a wsMessage whose text is ping shows the
        // plugin joined them.
        assertTrue(events.toString(), events.stream().anyMatch(e -> "wsMessage".equals(e.optString("eventName"))
            && "ping".equals(e.optJSONObject("data").optString("text"))));
        // The close frame comes back unchanged, so wsClose carries code 1000.
        assertTrue(events.toString(), events.stream().anyMatch(e -> "wsClose".equals(e.optString("eventName"))
            && e.optJSONObject("data").optInt("code") == 1000));
        // wsOpen without a URL is rejected.
        assertFalse(call("LanBind", "wsOpen", new JSONObject().put("id", "w2")).getBoolean("success"));
    }

    @Test
    public void selfSignedWebSocketIsRefusedUntilTrusted() throws Exception {
        // A TLS server socket with a fresh self-signed certificate, so the first handshake fails.
        ServerSocket listener = selfSignedTls().getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress());
        echo(listener);
        String url = "wss://127.0.0.1:" + listener.getLocalPort() + "/ws";
        listen("LanBind", "wsMessage");
        JSONObject refused = call("LanBind", "wsOpen", new JSONObject().put("id", "s1").put("url", url));
        assertEquals(refused.toString(), "cert_untrusted", refused.getJSONObject("error").getString("code"));
        trust(refused.getJSONObject("error").getJSONObject("data"));
        // The first echo thread took the refused connection and ended with its handshake, so a new
        // one must accept the retry.
        echo(listener);
        assertTrue(call("LanBind", "wsOpen", new JSONObject().put("id", "s1").put("url", url)).getBoolean("success"));
        assertTrue(call("LanBind", "wsSend", new JSONObject().put("id", "s1").put("data", "cGluZw==")).getJSONObject("data").getBoolean("sent"));
        Predicate<JSONObject> echoed = e -> "wsMessage".equals(e.optString("eventName")) && "ping".equals(e.optJSONObject("data").optString("text"));
        // Waits up to 100 pumps of 20 ms for the echoed text.
        for (int i = 0; i < 100 && events.stream().noneMatch(echoed); i++) {
            pump(20);
        }
        listener.close();
        assertTrue(events.toString(), events.stream().anyMatch(echoed));
    }

    /** Answers one WebSocket client on listener: each data frame comes back as text, in two fragments. */
    private static Thread echo(ServerSocket listener) {
        Thread echo = new Thread(() -> {
            try (Socket socket = listener.accept()) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                OutputStream out = socket.getOutputStream();
                String key = null;
                // Reads request header lines up to the blank line, keeping the value after the
                // 18-character sec-websocket-key: prefix, matched in any case.
                for (String line; !(line = readLine(in)).isEmpty();) {
                    if (line.toLowerCase().startsWith("sec-websocket-key:")) {
                        key = line.substring(18).trim();
                    }
                }
                // The accept value is the base64 SHA-1 of the client key joined with the
                // protocol's fixed GUID; a client refuses the upgrade if it differs.
                byte[] accept = MessageDigest.getInstance("SHA-1")
                    .digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.UTF_8));
                out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: "
                    + java.util.Base64.getEncoder().encodeToString(accept) + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                for (;;) {
                    // Only the low four bits of the first byte are kept, so the FIN flag is
                    // ignored and opcode 8 is a close.
                    int opcode = in.readUnsignedByte() & 0x0f;
                    // The length comes from the low seven bits alone, so frames are read correctly
                    // only up to 125 bytes; the mask bit is dropped and four mask bytes are always
                    // read, as clients must mask.
                    byte[] payload = new byte[in.readUnsignedByte() & 0x7f];
                    byte[] mask = new byte[4];
                    in.readFully(mask);
                    in.readFully(payload);
                    // Unmasks by XOR with the key byte at position i mod 4.
                    for (int i = 0; i < payload.length; i++) {
                        payload[i] ^= mask[i % 4];
                    }
                    // A close is echoed whole as one final close frame (0x88); other data returns
                    // as a non-final text frame with the first half, then a final continuation
                    // frame (0x80) with the rest, so a 4-byte payload goes out as 2 and 2 and a
                    // 5-byte one as 2 and 3.
                    int first = opcode == 8 ? payload.length : payload.length / 2;
                    out.write(new byte[] {(byte) (opcode == 8 ? 0x88 : 0x01), (byte) first});
                    out.write(payload, 0, first);
                    if (opcode == 8) {
                        // Returning closes the socket through try-with-resources and ends the
                        // thread.
                        return;
                    }
                    out.write(new byte[] {(byte) 0x80, (byte) (payload.length - first)});
                    out.write(payload, first, payload.length - first);
                }
            } catch (Exception ignored) {
                // the test fails on the missing events
            }
        });
        echo.start();
        return echo;
    }

    /**
     * Reads bytes up to a line feed, dropping carriage returns; at end of stream it returns what
     * it has, possibly empty, which also ends the header loop.
     */
    private static String readLine(DataInputStream in) throws java.io.IOException {
        StringBuilder line = new StringBuilder();
        for (int c; (c = in.read()) != '\n' && c != -1;) {
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }
}
