/*
 * Tests of the RrAppd plugin against a loopback TLS daemon: the pin check, invoke, file reads and
 * writes through the picker, and the terminal.
 */
package net.privarix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.net.ssl.SSLSocket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RrAppdTest extends BridgeTestSupport {
    @Rule
    public TemporaryFolder root = new TemporaryFolder();
    /**
     * Loopback-only TLS server on a free port. Closing it in stopDaemon is what ends the accept
     * loop below, because accept then throws and isClosed turns true.
     */
    private ServerSocket daemon;
    /**
     * Data envelope from the first connect, made before the pin was trusted.
     * connectIsUntrustedUntilTheDaemonsPinIsTrusted checks its error and details.
     */
    private JSONObject untrusted;
    /**
     * Connection handle from the second, trusted connect. Every test passes it as "conn".
     */
    private long conn;

    /** Starts a loopback TLS daemon, meets its certificate unpinned, trusts it and connects again. */
    @Before
    public void connect() throws Exception {
        // Set before any plugin call. The tests expect remote paths such as notes.txt and up.txt
        // to resolve inside this temporary folder.
        System.setProperty("rrappd.root", root.getRoot().getPath());
        // "remote notes" is 12 bytes in UTF-8, which is where the size and bytes values of 12
        // asserted below come from.
        Files.write(new File(root.getRoot(), "notes.txt").toPath(), "remote notes".getBytes(StandardCharsets.UTF_8));
        daemon = selfSignedTls().getServerSocketFactory().createServerSocket(0, 5, InetAddress.getLoopbackAddress());
        // Accepting runs on its own thread so the connect calls on the test thread are not
        // blocked. Each accepted socket only completes its TLS handshake.
        new Thread(() -> {
            while (!daemon.isClosed()) {
                try {
                    ((SSLSocket) daemon.accept()).startHandshake();
                } catch (IOException ignored) {
                    // a client that hung up, or the daemon closed
                }
            }
        }).start();
        // The same options serve both connects: the one that meets the certificate and the one
        // made after trusting it.
        JSONObject connect = new JSONObject().put("host", "127.0.0.1").put("port", daemon.getLocalPort());
        untrusted = call("RrAppd", "connect", connect).getJSONObject("data");
        // The pin details from the refused connect are handed to trust, so the second connect with
        // the same options should succeed.
        trust(untrusted.getJSONObject("error").getJSONObject("details"));
        JSONObject envelope = call("RrAppd", "connect", connect).getJSONObject("data");
        // The envelope text is the failure message, so a failed trusted connect shows its error
        // code.
        assertTrue(envelope.toString(), envelope.getBoolean("ok"));
        conn = envelope.getJSONObject("result").getLong("conn");
    }

    @After
    public void stopDaemon() throws Exception {
        daemon.close();
    }

    /**
     * Wraps the daemon method and its args under the plugin's invoke. It returns the daemon's
     * envelope (data, with ok/result/error) rather than the bridge reply with its success flag.
     */
    private JSONObject invoke(String method, JSONObject args) throws Exception {
        return call("RrAppd", "invoke", new JSONObject().put("method", method).put("args", args)).getJSONObject("data");
    }

    @Test
    public void connectIsUntrustedUntilTheDaemonsPinIsTrusted() throws Exception {
        JSONObject error = untrusted.getJSONObject("error");
        assertEquals(untrusted.toString(), "tls_untrusted", error.getString("code"));
        JSONObject details = error.getJSONObject("details");
        assertEquals("127.0.0.1:" + daemon.getLocalPort(), details.getString("hostPort"));
        // cert_sha256 is 32 bytes as 64 lowercase hex digits. fingerprint is the same 32 bytes as
        // hex pairs joined by colons: 31 "xx:" groups plus a final "xx", 95 characters.
        assertTrue(details.getString("cert_sha256").matches("[0-9a-f]{64}"));
        assertTrue(details.getString("fingerprint").matches("([0-9a-f]{2}:){31}[0-9a-f]{2}"));
        // changed is false because no pin had been stored for this host and port before.
        assertFalse(details.getBoolean("changed"));
        // Reading with the handle from the trusted connect shows that trusting the pin is what
        // made the connection usable.
        JSONObject read = call("RrAppd", "readFile", new JSONObject().put("conn", conn).put("path", "notes.txt")).getJSONObject("data");
        assertEquals("remote notes", read.getJSONObject("result").getString("text"));
    }

    @Test
    public void invokeAnswersTheDaemonsEnvelope() throws Exception {
        JSONObject opened = invoke("download_open", new JSONObject().put("conn", conn).put("path", "notes.txt"));
        // 12 is the byte length of the notes.txt content written in connect.
        assertEquals(12, opened.getJSONObject("result").getLong("size"));
        long stream = opened.getJSONObject("result").getLong("stream");
        assertTrue(invoke("stream_close", new JSONObject().put("stream", stream)).getBoolean("ok"));
        // Closing the same stream a second time gets unknown_stream, so a handle cannot be used
        // after it is closed.
        JSONObject unknown = invoke("stream_close", new JSONObject().put("stream", stream));
        assertEquals("unknown_stream", unknown.getJSONObject("error").getString("code"));
        // A daemon-level failure comes back as an envelope with ok false. The next two lines fail
        // at the bridge instead: a missing method, or connect without host and port.
        assertFalse(invoke("connect", new JSONObject()).getBoolean("ok"));
        assertFalse(call("RrAppd", "invoke", new JSONObject()).getBoolean("success"));
        assertFalse(call("RrAppd", "connect", new JSONObject()).getBoolean("success"));
    }

    @Test
    public void readFileAnswersTheContentWithinMaxBytes() throws Exception {
        JSONObject read = call("RrAppd", "readFile", new JSONObject().put("conn", conn).put("path", "notes.txt")).getJSONObject("data");
        assertEquals("remote notes", read.getJSONObject("result").getString("text"));
        // maxBytes 4 is below the 12-byte file, so the read is refused with too_large instead of
        // being cut short.
        JSONObject tooLarge = call("RrAppd", "readFile", new JSONObject().put("conn", conn).put("path", "notes.txt")
            .put("maxBytes", 4)).getJSONObject("data");
        assertEquals("too_large", tooLarge.getJSONObject("error").getString("code"));
        // Without a path the call fails at the bridge, not inside the envelope.
        assertFalse(call("RrAppd", "readFile", new JSONObject().put("conn", conn)).getBoolean("success"));
    }

    @Test
    public void saveFileStreamsIntoThePickedDocument() throws Exception {
        File dest = new File(activity.getFilesDir(), "copy.txt");
        // Posted rather than called, because the save only finishes after the document picker is
        // answered.
        String id = post("RrAppd", "saveFile", new JSONObject().put("conn", conn).put("path", "notes.txt").put("filename", "n.txt"));
        // The launched picker intent carries the requested filename as its title, and it is
        // answered with the destination file's URI.
        assertEquals("n.txt", answerActivity(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(dest))).getStringExtra(Intent.EXTRA_TITLE));
        JSONObject saved = await(id).getJSONObject("data").getJSONObject("result");
        assertTrue(saved.getBoolean("saved"));
        assertEquals(12, saved.getLong("bytes"));
        assertEquals("remote notes", new String(Files.readAllBytes(dest.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void uploadFileWritesThePickedDocument() throws Exception {
        File local = new File(activity.getFilesDir(), "local.txt");
        Files.write(local.toPath(), "local data".getBytes(StandardCharsets.UTF_8));
        // Registers for progress events so they are collected in events during the upload.
        listen("RrAppd", "uploadProgress");
        String id = post("RrAppd", "uploadFile", new JSONObject().put("conn", conn).put("path", "up.txt").put("opId", "op1"));
        answerActivity(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(local)));
        JSONObject uploaded = await(id).getJSONObject("data");
        assertTrue(uploaded.toString(), uploaded.getBoolean("ok"));
        assertEquals("local data", new String(Files.readAllBytes(new File(root.getRoot(), "up.txt").toPath()), StandardCharsets.UTF_8));
        assertTrue(events.stream().anyMatch(e -> "uploadProgress".equals(e.optString("eventName"))));
        // Without an opId the upload is rejected at the bridge.
        assertFalse(call("RrAppd", "uploadFile", new JSONObject().put("conn", conn).put("path", "up.txt")).getBoolean("success"));
    }

    @Test
    public void terminalRunsCommandsUntilTheActivityEnds() throws Exception {
        listen("RrAppd", "termData");
        JSONObject opened = call("RrAppd", "termOpen", new JSONObject().put("conn", conn).put("cols", 80).put("rows", 24)).getJSONObject("data");
        long stream = opened.getJSONObject("result").getLong("stream");
        // Base64 without line breaks. The echoed command text holds no "42", so finding it can
        // only come from the shell's output of 6*7.
        String command = Base64.encodeToString("echo $((6*7))\n".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        assertTrue(call("RrAppd", "termWrite", new JSONObject().put("stream", stream).put("data", command)).getBoolean("success"));
        StringBuilder output = new StringBuilder();
        // Polls at most 200 rounds of pump(20) and stops as soon as "42" has arrived. Output is
        // accumulated because it may come split over several termData events.
        for (int i = 0; i < 200 && output.indexOf("42") < 0; i++) {
            pump(20);
            for (JSONObject e : events) {
                if ("termData".equals(e.optString("eventName"))) {
                    output.append(new String(Base64.decode(e.getJSONObject("data").getString("data"), Base64.DEFAULT), StandardCharsets.UTF_8));
                }
            }
            // Clearing after each round keeps a chunk from being appended twice.
            events.clear();
        }
        assertTrue(output.toString(), output.indexOf("42") >= 0);
        // termOpen without cols and rows fails at the bridge.
        assertFalse(call("RrAppd", "termOpen", new JSONObject().put("conn", conn)).getBoolean("success"));
        // Ending the activity is expected to close the open terminal stream, which the native read
        // on the old handle then reports with -3.
        controller.pause().stop().destroy();
        assertEquals(-3, RrAppdNative.read(stream, new byte[1], 0, 1, 0));
    }
}
