/*
 * Exposes a native stream library to the web layer as plugin calls that answer with an {ok,
 * result} or {ok:false, error{code, message}} envelope, and reject only missing arguments or a
 * picker that cannot start. Each public method checks its arguments on the calling thread and
 * probes the library once. It then hands blocking work to the cached io pool, or terminal writes
 * to one ordered thread. Document pickers are launched on the main looper, and their results come
 * back through two activity callbacks that each read a single pending-request slot. Downloads,
 * uploads and terminal output all loop over RrAppdNative.read/write return codes: a positive
 * count, 0 or -2 for end, -1 for an elapsed wait, -3 for an unknown stream. Open terminal streams
 * are tracked so handleOnDestroy can close them before stopping both executors.
 */
package net.privarix.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Network;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import unnamed.ActivityCallback;
import unnamed.ActivityResult;
import unnamed.CapacitorPlugin;
import unnamed.Defaults;
import unnamed.JsonMap;
import unnamed.PluginBase;
import unnamed.PluginCall;
import unnamed.PluginEntry;
import unnamed.PluginMethod;
import unnamed.SaveRequest;
import unnamed.UploadRequest;

/**
 * Native rr-appd wrapper for large-file and interactive terminal i/o.
 *
 * Large transfers run as many framed reads/writes over one stream
 * through the calls in {@link RrAppdNative}. Those calls BLOCK
 * (bounded by their timeout argument) - they run on background
 * executors, never on the bridge or main thread.
 *
 * Plugin methods:
 *
 *   connect(host, port?, timeoutMs?, transport?)
 *     an unavailable transport yields code "io" with the message
 *     "transport_unavailable: " naming it
 *     -> the raw rr-appd envelope.
 *     The pin stored for host:port is used first, then the one
 *     stored for host:443. A tls_untrusted error gains
 *     details.hostPort, details.fingerprint (cert_sha256 in
 *     colon-separated pairs) and details.changed (a pin was
 *     already stored).
 *
 *   invoke(method, args) - any request/response rr-appd method
 *     except connect; the envelope is returned verbatim, so
 *     app-level failures are ordinary data.
 *
 *   readFile(conn, path, maxBytes?, timeoutMs?)
 *     -> {text, bytes}; content decoded as UTF-8 with replacement
 *     characters for invalid bytes.
 *     Failures: "timeout" on host silence past timeoutMs,
 *     "too_large" past maxBytes (default 16 MiB).
 *
 *   saveFile(conn, path, filename, mimeType?, timeoutMs?)
 *     -> {saved, bytes}; shows a system document picker (title
 *     prefilled with filename), streams the download into the chosen
 *     location. Cancelling resolves {saved:false, bytes:0}.
 *
 *   termOpen(conn, cols, rows) -> the term_open envelope; starts
 *     streaming termData / termEnd events keyed by stream.
 *   termWrite(stream, data) -> blocking stream write of base64 data
 *     (bounded by a 5s deadline).
 *
 *   uploadFile(conn, path, opId, mode?, accept?, fileId?, timeoutMs?)
 *     -> {cancelled, bytes, name, size} or a raw rr-appd envelope.
 *     A fileId that LanBind resolves to a picked file is uploaded
 *     directly; otherwise an OPEN_DOCUMENT picker is shown (accept
 *     is its MIME type; a cancelled picker resolves
 *     {cancelled:true}). Without a provider-reported size the file
 *     is spooled to a temp file first. upload_open -> framed stream
 *     writes -> upload_finish; uploadProgress {opId, sent, total}
 *     events throttled to ~4/s plus one final event at 100%,
 *     default timeout 30 min.
 */
@CapacitorPlugin(name = "RrAppd")
public class RrAppdPlugin extends PluginBase {

    private static final String TAG = "RrAppd";

    /**
     * Per-call wait passed to RrAppdNative.read; the loops treat a -1 return as this wait passing
     * with no data, and only then compare the clock with their own overall deadline.
     */
    private static final int READ_WAIT_MS = 1000;
    /**
     * 64 KiB chunk size shared by download reads, upload reads and writes, temp-file spooling, and
     * the upper bound on each termData piece.
     */
    private static final int IO_BUF = 65536;
    /**
     * Minimum gap between uploadProgress events inside the write loop; 250 ms allows at most four
     * per second, plus the unconditional 100% event sent before upload_finish.
     */
    private static final long PROGRESS_INTERVAL_MS = 250L;

    // false once loading the native library failed - checked by every
    // entry point so the plugin degrades to an error envelope instead
    // of crashing the first call.
    private static volatile boolean libChecked;
    /**
     * Written before libChecked is set, so a thread that sees libChecked true through the volatile
     * read also sees the final libOk.
     */
    private static volatile boolean libOk;

    /**
     * Single slot carrying a save request from saveFile to handleRrAppdSave; a second saveFile
     * before the picker returns replaces it, and the callback clears it whatever the outcome.
     */
    private volatile SaveRequest pendingSave;
    /**
     * Single slot for an upload waiting on the file picker; it is set only on the picker path,
     * never when a fileId resolves directly.
     */
    private volatile UploadRequest pendingUpload;

    /**
     * Unbounded pool for connects, request calls, downloads, uploads and one long-lived reader per
     * open terminal; the daemon threads do not keep the VM from exiting.
     */
    private final ExecutorService io = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "rr-appd-io");
        thread.setDaemon(true);
        return thread;
    });

    // Terminal writes run one at a time, in order.
    private final ExecutorService termInput = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "rr-appd-term-input");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Used so startActivityForResult is always called from the main looper rather than the thread
     * that delivered the plugin call.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Double-checked probe: the first caller reads RrAppdNative.VERSION inside a try, and any
     * Throwable marks the library unusable for the rest of the process. Later callers return the
     * cached answer without locking.
     */
    private static boolean libraryReady() {
        if (libChecked) return libOk;
        synchronized (RrAppdPlugin.class) {
            if (libChecked) return libOk;
            try {
                int v = RrAppdNative.VERSION;
                libOk = true;
            } catch (Throwable t) {
                Log.w(TAG, "rr-appd library unavailable: " + t.getClass().getSimpleName());
                libOk = false;
            }
            // Set last, after libOk, so the unlocked fast path above never returns a libOk that is
            // still being decided.
            libChecked = true;
        }
        return libOk;
    }

    // ---- wire-shape helpers ----------------------------------------

    private static JsonMap errorEnvelope(String code, String message) {
        // Every locally produced failure goes through this shape, so callers test ok and
        // error.code the same way for local and native results.
        JsonMap error = new JsonMap();
        error.putString("code", code);
        error.putString("message", message);
        JsonMap envelope = new JsonMap();
        envelope.putBoolean("ok", false);
        envelope.putValue(error, "error");
        return envelope;
    }

    /**
     * The result may be a JsonMap payload or, for termWrite, Boolean.TRUE.
     */
    private static JsonMap okEnvelope(Object result) {
        JsonMap envelope = new JsonMap();
        envelope.putBoolean("ok", true);
        envelope.putValue(result, "result");
        return envelope;
    }

    /** Bytes as UTF-8 text, invalid bytes replaced. */
    private static String utf8Replace(byte[] bytes) {
        // A fresh decoder per call with both error actions set to REPLACE, so malformed sequences
        // become U+FFFD instead of throwing.
        try {
            CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder()
                    .onMalformedInput(CodingErrorAction.REPLACE)
                    .onUnmappableCharacter(CodingErrorAction.REPLACE);
            CharBuffer text = decoder.decode(ByteBuffer.wrap(bytes));
            decoder.flush(text);
            return text.toString();
        } catch (Throwable t) {
            // Fallback path: String's own UTF-8 constructor also substitutes replacement
            // characters for malformed input, so the result keeps the same contract.
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }

    // ---- native call wrappers --------------------------------------

    /** One request/response call; any native fault becomes an
     *  envelope, never an escaping throwable. */
    private static JsonMap invokeNative(String method, JSONObject args) {
        // Arguments are serialized to JSON text and the native reply is JSON text parsed back into
        // a JsonMap; a thrown native error becomes the unavailable envelope and is logged by class
        // name only.
        String raw;
        try {
            raw = RrAppdNative.invoke(method, args.toString());
        } catch (Throwable t) {
            Log.w(TAG, "native " + method + " failed: " + t.getClass().getSimpleName());
            return unavailableEnvelope();
        }
        // A reply that JsonMap cannot parse becomes an internal error, so callers that look for a
        // result object see none and pass this envelope on.
        try {
            return new JsonMap(raw);
        } catch (Throwable t) {
            return internalEnvelope("bad response from rr-appd library");
        }
    }

    /**
     * Releases a stream through the stream_close method and discards the reply, so a failed close
     * never alters the outcome already chosen; the catch exists because JSONObject.put declares
     * JSONException.
     */
    private static void closeStream(long stream) {
        JSONObject args = new JSONObject();
        try { args.put("stream", stream); } catch (Exception ignored) { }
        invokeNative("stream_close", args);
    }

    /**
     * Asks for the final status of a finished stream; every caller treats a missing result object
     * as failure and passes this envelope through unchanged.
     */
    private static JsonMap streamResult(long stream) {
        JSONObject args = new JSONObject();
        try { args.put("stream", stream); } catch (Exception ignored) { }
        return invokeNative("stream_result", args);
    }

    private static JsonMap unavailableEnvelope() {
        return errorEnvelope("internal", "rr-appd library unavailable");
    }

    private static JsonMap internalEnvelope(String message) {
        return errorEnvelope("internal", message);
    }

    private static JsonMap timeoutEnvelope() {
        return errorEnvelope("timeout", "timed out");
    }

    private static JsonMap unknownStreamEnvelope() {
        return errorEnvelope("unknown_stream", "unknown stream");
    }

    private static JsonMap ioEnvelope(String message) {
        return errorEnvelope("io", message);
    }

    private static JsonMap badArgsEnvelope(String message) {
        return errorEnvelope("bad_args", message);
    }

    private static JsonMap tooLargeEnvelope(long maxBytes) {
        return errorEnvelope("too_large", "file exceeds " + maxBytes + " bytes");
    }

    /** The pin stored for hostPort, if any. */
    private static String pinnedSpkiFor(Context context, String hostPort) {
        return CertPinStore.pinnedSpki(context, hostPort);
    }

    // ---- uploads ----------------------------------------------------

    /** Best-available display name for a picked URI: the
     *  provider's DISPLAY_NAME column, else the last URI path
     *  segment. "upload.bin" only when even that is empty. */
    private String queryDisplayName(Uri uri) {
        // Display-name lookup on the content resolver; a query that throws or returns no usable
        // row is handled the same as a blank name.
        String name = null;
        try (Cursor cursor = getContext().getContentResolver().query(
                uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int column = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (column >= 0 && !cursor.isNull(column)) {
                    name = cursor.getString(column);
                }
            }
        } catch (Throwable ignored) { }
        if (name == null || name.trim().isEmpty()) {
            String last = uri.getLastPathSegment();
            // Example: a last segment "primary:Download/report.pdf" yields "report.pdf"; a segment
            // without '/' is kept whole because lastIndexOf returns -1 and the substring starts at
            // 0.
            name = last == null ? "" : last.substring(last.lastIndexOf('/') + 1);
        }
        if (name == null || name.trim().isEmpty()) {
            return "upload.bin";
        }
        return name.trim();
    }

    /** Bytes behind a picked URI via the OpenableColumns.SIZE
     *  column, or -1 when the provider does not report it (or the
     *  query fails) - uploads then spool through a temp file
     *  instead. */
    private long queryFileSize(Uri uri) {
        // Reads the size column on the content resolver; any exception from the query is swallowed
        // and counts as unreported.
        try (Cursor cursor = getContext().getContentResolver().query(
                uri, new String[]{OpenableColumns.SIZE}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int column = cursor.getColumnIndex(OpenableColumns.SIZE);
                if (column >= 0 && !cursor.isNull(column)) {
                    long size = cursor.getLong(column);
                    // A negative size is treated as unreported as well, so it falls through to -1.
                    if (size >= 0) return size;
                }
            }
        } catch (Throwable ignored) { }
        return -1L;
    }

    /** Reads exactly {@code length} bytes or until EOF; returns
     *  the number read. */
    private static int readFully(
            InputStream input, byte[] buffer, int length) throws java.io.IOException {
        // Loops because a single InputStream.read may return fewer bytes than asked for.
        int total = 0;
        while (total < length) {
            int read = input.read(buffer, total, length - total);
            // At EOF the short count is returned; example: asking for 65536 with 1000 bytes left
            // returns 1000, and a further call returns 0, which runUpload treats as an unexpected
            // end.
            if (read < 0) break;
            total += read;
        }
        return total;
    }

    /**
     * Null is allowed, since runUpload reaches its finally block without a temp file whenever the
     * provider reported a size.
     */
    private static void cleanupTemp(File temp) {
        if (temp != null) {
            try { temp.delete(); } catch (Throwable ignored) { }
        }
    }

    /** Upload progress event: cumulative bytes sent of total. */
    private void emitUploadProgress(String opId, long sent, long total) {
        JsonMap event = new JsonMap();
        event.putString("opId", opId);
        event.putLong("sent", sent);
        event.putLong("total", total);
        notifyListeners("uploadProgress", event);
    }

    // ---- connect ---------------------------------------------------

    private void doConnect(
            PluginCall call, String host, int port, String transport, int timeoutMs) {
        // The session is bound to the chosen transport's Network;
        // resolved BEFORE any TLS work so an unavailable transport
        // fails fast with its own message.
        LanBindPlugin lanBind = lanBindPlugin();
        // Runs on io and resolves the call once, either with a local error or with the native
        // connect envelope, tls_untrusted errors augmented. A missing LanBind plugin counts as no
        // network, like an unknown transport.
        Network network = lanBind != null ? lanBind.networkFor(transport) : null;
        if (network == null) {
            call.resolve(ioEnvelope("transport_unavailable: " + transport));
            return;
        }
        Context context = getContext();
        // Pin lookup: the dialed host:port first, then host:443.
        // The dialed key is the one later reported as details.hostPort, even when the pin actually
        // came from the host:443 key.
        String key = CertPinStore.hostPortKey(host, port, true);
        String legacyKey = CertPinStore.hostPortKey(host, 443, true);
        String pin = pinnedSpkiFor(context, key);
        if (pin == null || pin.isEmpty()) {
            pin = pinnedSpkiFor(context, legacyKey);
            if (pin == null || pin.isEmpty()) {
                // With no stored pin under either key, Defaults.DEFAULT_TEXT is sent as the spki
                // value.
                pin = Defaults.DEFAULT_TEXT;
            }
        }
        // True when either key has any pin stored; computed before the call and independent of
        // whether the presented certificate matches it.
        boolean changed = CertPinStore.hasPin(context, key) || CertPinStore.hasPin(context, legacyKey);
        JSONObject args = new JSONObject();
        try {
            args.put("host", host);
            args.put("port", port);
            args.put("server_name", host);
            // The numeric handle from Network.getNetworkHandle is how the chosen transport's
            // network is passed to native code.
            args.put("net_handle", network.getNetworkHandle());
            args.put("connect_timeout_ms", timeoutMs);
            args.put("client", "privarix-connect-android");
            args.put("app_version", "3.0.26");
            JSONObject pinObject = new JSONObject();
            pinObject.put("spki", pin);
            args.put("pin", pinObject);
        } catch (Exception e) {
            call.resolve(internalEnvelope("could not build connect arguments"));
            return;
        }
        JsonMap envelope = invokeNative("connect", args);
        JSONObject error = envelope.optJSONObject("error");
        // Only the tls_untrusted code gains extra details; a missing details object is created and
        // attached, and any failure while adding fields is swallowed so the envelope is still
        // delivered.
        if (error != null && "tls_untrusted".equals(error.optString("code"))) {
            JSONObject details = error.optJSONObject("details");
            if (details == null) details = new JSONObject();
            try {
                details.put("hostPort", key);
                // A missing cert_sha256 becomes an empty fingerprint string.
                details.put("fingerprint", formatColonSha256(details.optString("cert_sha256", "")));
                details.put("changed", changed);
                error.put("details", details);
            } catch (Exception ignored) { }
        }
        Log.i(TAG, "connect " + host + ":" + port + " transport=" + transport + " ok=" + envelope.optBoolean("ok"));
        call.resolve(envelope);
    }

    /**
     * Groups the hex string in two-character pairs joined by ':'; example: "a1b2c3" gives
     * "a1:b2:c3", an odd length leaves a single final character ("abc" gives "ab:c"), and empty
     * input stays empty.
     */
    private static String formatColonSha256(String sha256) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < sha256.length(); i += 2) {
            if (i > 0) out.append(':');
            out.append(sha256, i, Math.min(i + 2, sha256.length()));
        }
        return out.toString();
    }

    // ---- readFile ---------------------------------------------------

    private void doReadFile(
            PluginCall call, long conn, String path, long maxBytes, int timeoutMs) {
        // Opens the download with download_open, collects every byte in memory up to maxBytes, and
        // confirms the transfer with stream_result before decoding. A failed open returns its
        // envelope as is, since no stream exists to close.
        JSONObject args = new JSONObject();
        try {
            args.put("conn", conn);
            args.put("path", path);
        } catch (Exception e) {
            call.resolve(internalEnvelope("could not build download_open arguments"));
            return;
        }
        JsonMap envelope = invokeNative("download_open", args);
        JSONObject result = envelope.optJSONObject("result");
        if (result == null) {
            call.resolve(envelope);
            return;
        }
        long stream = result.optLong("stream", -1);
        // A size announced by the host is checked before any byte is read; example: maxBytes
        // 16777216 with size 20000000 resolves too_large at once. An absent or null size relies on
        // the running count instead.
        if (result.has("size") && !result.isNull("size")) {
            long size = result.optLong("size", -1);
            if (size > maxBytes) {
                closeStream(stream);
                call.resolve(tooLargeEnvelope(maxBytes));
                return;
            }
        }
        ByteArrayOutputStream collected = new ByteArrayOutputStream();
        byte[] buffer = new byte[IO_BUF];
        // The deadline is fixed once, before the first read, and is checked only when a read
        // returns -1.
        long deadline = System.currentTimeMillis() + timeoutMs;
        boolean tooLarge = false;
        boolean timedOut = false;
        while (true) {
            int read = RrAppdNative.read(stream, buffer, 0, IO_BUF, READ_WAIT_MS);
            if (read > 0) {
                collected.write(buffer, 0, read);
                // The limit is strict: exactly maxBytes is accepted and one byte more aborts. The
                // check follows the write, so up to one extra buffer beyond the limit can be held
                // before the stream is closed.
                if (collected.size() > maxBytes) {
                    tooLarge = true;
                    break;
                }
                continue;
            }
            if (read == 0 || read == -2) break; // stream finished
            if (read == -3) break; // unknown stream
            if (read == -1 && System.currentTimeMillis() > deadline) {
                timedOut = true;
                break;
            }
        }
        if (tooLarge) {
            closeStream(stream);
            call.resolve(tooLargeEnvelope(maxBytes));
            return;
        }
        if (timedOut) {
            closeStream(stream);
            call.resolve(timeoutEnvelope());
            return;
        }
        // Reached on normal end and on -3; stream_result then decides between success and the
        // stream's own failure.
        JsonMap end = streamResult(stream);
        if (end.optJSONObject("result") == null) {
            call.resolve(end); // stream_result carries the stream failure itself
            return;
        }
        byte[] bytes = collected.toByteArray();
        JsonMap payload = new JsonMap();
        // Text is decoded with replacement while bytes is the raw count, so bytes can differ from
        // the text length for multi-byte or invalid input.
        payload.putString("text", utf8Replace(bytes));
        payload.putInt(bytes.length, "bytes");
        call.resolve(okEnvelope(payload));
    }

    // ---- saveFile ---------------------------------------------------

    @ActivityCallback
    private void handleRrAppdSave(PluginCall call, ActivityResult activityResult) {
        // A null call returns before the slot is read. Otherwise pendingSave is taken and cleared
        // first, so the slot is free for the next request, and the download is moved off the
        // callback thread onto io.
        if (call == null) return;
        SaveRequest request = pendingSave;
        pendingSave = null;
        Uri uri = null;
        if (activityResult != null
                && activityResult.resultCode == Activity.RESULT_OK
                && activityResult.data != null) {
            uri = activityResult.data.getData();
        }
        if (uri == null || request == null) {
            // Cancelled picker (or lost callback state) is a normal
            // outcome, not an error.
            JsonMap payload = new JsonMap();
            payload.putBoolean("saved", false);
            payload.putInt(0, "bytes");
            call.resolve(okEnvelope(payload));
            return;
        }
        Uri chosen = uri;
        io.execute(() -> doSaveFile(call, request.conn, request.path, chosen, request.timeoutMs));
    }

    /**
     * Streams the download into the picked document. A failure deletes the document the picker
     * created, closes the stream and resolves that failure. Success still requires stream_result
     * before reporting saved with the count actually written.
     */
    private void doSaveFile(
            PluginCall call, long conn, String path, Uri uri, int timeoutMs) {
        JSONObject args = new JSONObject();
        try {
            args.put("conn", conn);
            args.put("path", path);
        } catch (Exception e) {
            call.resolve(internalEnvelope("could not build download_open arguments"));
            return;
        }
        JsonMap envelope = invokeNative("download_open", args);
        JSONObject result = envelope.optJSONObject("result");
        if (result == null) {
            call.resolve(envelope);
            return;
        }
        long stream = result.optLong("stream", -1);
        long written = 0;
        OutputStream output = null;
        JsonMap failure = null;
        boolean failed = false;
        try {
            // The destination is opened before the read loop, so an unwritable target fails, and
            // the document is deleted, before any transfer.
            output = getContext().getContentResolver().openOutputStream(uri);
            if (output == null) {
                throw new java.io.IOException("cannot open the chosen file");
            }
            byte[] buffer = new byte[IO_BUF];
            long deadline = System.currentTimeMillis() + timeoutMs;
            while (true) {
                int read = RrAppdNative.read(stream, buffer, 0, IO_BUF, READ_WAIT_MS);
                if (read > 0) {
                    output.write(buffer, 0, read);
                    written += read;
                    continue;
                }
                if (read == 0 || read == -2) break; // finished
                // Here -3 is a local unknown_stream failure, which, like a timeout, leads to
                // deleting the document rather than asking stream_result.
                if (read == -3) {
                    failed = true;
                    failure = unknownStreamEnvelope();
                    break;
                }
                if (read == -1 && System.currentTimeMillis() > deadline) {
                    failed = true;
                    failure = timeoutEnvelope();
                    break;
                }
            }
            // Flushing inside the try makes a flush error count as a save failure.
            output.flush();
        } catch (Throwable t) {
            failed = true;
            failure = ioEnvelope(t.getMessage() == null ? "save failed" : t.getMessage());
        } finally {
            // Closed in finally before the failure branch runs, so deleteDocument acts on a closed
            // document.
            closeQuietly(output);
        }
        if (failed) {
            deleteDocument(uri);
            closeStream(stream);
            call.resolve(failure);
            return;
        }
        JsonMap end = streamResult(stream);
        // A failed stream_result also deletes the document, even though every byte was written.
        if (end.optJSONObject("result") == null) {
            deleteDocument(uri);
            call.resolve(end);
            return;
        }
        JsonMap payload = new JsonMap();
        payload.putBoolean("saved", true);
        payload.putLong("bytes", written);
        call.resolve(okEnvelope(payload));
    }

    /**
     * Accepts null and swallows close errors, so cleanup never replaces the outcome already
     * chosen.
     */
    private static void closeQuietly(Closeable stream) {
        if (stream != null) {
            try { stream.close(); } catch (Throwable ignored) { }
        }
    }

    /**
     * Best effort: a provider that refuses deletion throws, and that exception is ignored.
     */
    private void deleteDocument(Uri uri) {
        try {
            DocumentsContract.deleteDocument(getContext().getContentResolver(), uri);
        } catch (Throwable ignored) { }
    }

    // ---- termOpen / termWrite ----------------------------------------

    private void openTerminal(long conn, int cols, int rows, PluginCall call) {
        // The stream is registered in openTerminals before the call is resolved, so
        // handleOnDestroy can close it. The reader starts only after resolve, so the stream id
        // goes back to the caller before any termData event is emitted.
        JSONObject args = new JSONObject();
        try {
            args.put("conn", conn);
            args.put("cols", cols);
            args.put("rows", rows);
        } catch (Exception e) {
            call.resolve(internalEnvelope("could not build term_open arguments"));
            return;
        }
        JsonMap envelope = invokeNative("term_open", args);
        JSONObject result = envelope.optJSONObject("result");
        if (result == null) {
            call.resolve(envelope);
            return;
        }
        long stream = result.optLong("stream", -1);
        openTerminals.add(stream);
        call.resolve(envelope); // the open result carries the stream id
        startTermReader(stream);
    }


    /**
     * Writes the whole payload, advancing by each accepted count; example: 10 bytes accepted as 6
     * then 4 take two calls and resolve ok true. A -1 return is retried until this method's own 5
     * s deadline from the start of the call. After that -1 maps to timeout, -3 to unknown_stream,
     * 0 or other negatives to io, and a thrown native error to the unavailable envelope.
     */
    private static void writeToTerminal(
            byte[] payload, long stream, PluginCall call) {
        long deadline = System.currentTimeMillis() + 5000L;
        boolean failed = false;
        JsonMap failure = null;
        int offset = 0;
        while (offset < payload.length && !failed) {
            try {
                int accepted = RrAppdNative.write(
                        stream, payload, offset, payload.length - offset, 5000);
                if (accepted > 0) {
                    offset += accepted;
                    continue;
                }
                if (accepted == -1 && System.currentTimeMillis() <= deadline) {
                    continue; // write deadline, still under ours
                }
                failed = true;
                failure = accepted == -3
                        ? unknownStreamEnvelope()
                        : (accepted == -1
                                ? timeoutEnvelope()
                                : ioEnvelope("terminal write failed"));
            } catch (Throwable t) {
                failed = true;
                failure = unavailableEnvelope();
            }
        }
        if (failed) {
            call.resolve(failure);
        } else {
            call.resolve(okEnvelope(Boolean.TRUE));
        }
    }

    // ---- plugin methods ----------------------------------------------

    @PluginMethod
    public void connect(PluginCall call) {
        // Only host is required; transport defaults to "default", port to 7443 and the timeout to
        // 5000 ms, and non-numeric values also fall back to these defaults.
        String host = call.getString("host", null);
        String transport = call.getString("transport", "default");
        if (host == null || host.isEmpty()) {
            call.reject("host is required", null, null, null);
            return;
        }
        if (!libraryReady()) {
            call.resolve(unavailableEnvelope());
            return;
        }
        long port = numberArg(call, "port", 7443L);
        int timeoutMs = (int) numberArg(call, "timeoutMs", 5000L);
        // Handed to io because the native connect blocks for up to the timeout.
        io.execute(() -> doConnect(call, host, (int) port, transport, timeoutMs));
    }

    /**
     * Accepts any method name except connect, which must go through doConnect so the network
     * binding and pin lookup are added; args defaults to an empty object.
     */
    @PluginMethod
    public void invoke(PluginCall call) {
        String method = call.getString("method", null);
        JsonMap args = call.getObject("args", new JsonMap());
        if (method == null || method.isEmpty()) {
            call.reject("method is required", null, null, null);
            return;
        }
        if (method.equals("connect")) {
            call.resolve(badArgsEnvelope("connect is not an invoke method"));
            return;
        }
        if (!libraryReady()) {
            call.resolve(unavailableEnvelope());
            return;
        }
        Log.i(TAG, "invoke " + method);
        // The native envelope is resolved verbatim, so application-level failures arrive as data
        // rather than rejections.
        io.execute(() -> call.resolve(invokeNative(method, args)));
    }

    /**
     * Defaults are maxBytes 16777216 (16 MiB) and a 120000 ms timeout; conn must be a JSON number,
     * because numberArgOrNull treats a string id as missing.
     */
    @PluginMethod
    public void readFile(PluginCall call) {
        Long conn = numberArgOrNull(call, "conn");
        String path = call.getString("path", null);
        if (conn == null) {
            call.reject("conn is required", null, null, null);
            return;
        }
        if (path == null || path.isEmpty()) {
            call.reject("path is required", null, null, null);
            return;
        }
        if (!libraryReady()) {
            call.resolve(unavailableEnvelope());
            return;
        }
        long connId = conn;
        long maxBytes = numberArg(call, "maxBytes", 16777216L);
        int timeoutMs = (int) numberArg(call, "timeoutMs", 120000L);
        io.execute(() -> doReadFile(call, connId, path, maxBytes, timeoutMs));
    }

    /**
     * Rejects on missing conn, path or filename. Otherwise it records pendingSave before posting
     * the picker, so the callback can find the request. The filename only prefills the picker
     * title, and the MIME type defaults to application/octet-stream.
     */
    @PluginMethod
    public void saveFile(PluginCall call) {
        Long conn = numberArgOrNull(call, "conn");
        String path = call.getString("path", null);
        String filename = call.getString("filename", null);
        if (conn == null) {
            call.reject("conn is required", null, null, null);
            return;
        }
        if (path == null || path.isEmpty()) {
            call.reject("path is required", null, null, null);
            return;
        }
        if (filename == null || filename.isEmpty()) {
            call.reject("filename is required", null, null, null);
            return;
        }
        if (!libraryReady()) {
            call.resolve(unavailableEnvelope());
            return;
        }
        long connId = conn;
        String mimeType = call.getString("mimeType", "application/octet-stream");
        int timeoutMs = (int) numberArg(call, "timeoutMs", 120000L);
        // Stored before the picker is posted; if startActivityForResult throws, the slot is
        // cleared and the call rejected.
        pendingSave = new SaveRequest(connId, path, timeoutMs);
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_TITLE, filename);
        mainHandler.post(() -> {
            try {
                startActivityForResult(call, intent, "handleRrAppdSave");
            } catch (Throwable t) {
                pendingSave = null;
                call.reject("no document picker available: " + t.getMessage(), null, null, null);
            }
        });
    }

    /**
     * cols and rows must both be present as integers and conn as a number; the term_open call
     * itself runs on io.
     */
    @PluginMethod
    public void termOpen(PluginCall call) {
        Long conn = numberArgOrNull(call, "conn");
        Integer cols = call.getInt("cols", null);
        Integer rows = call.getInt("rows", null);
        if (conn == null) {
            call.reject("conn is required", null, null, null);
            return;
        }
        if (cols == null || rows == null) {
            call.reject("cols and rows are required", null, null, null);
            return;
        }
        if (!libraryReady()) {
            call.resolve(unavailableEnvelope());
            return;
        }
        long connId = conn;
        int colCount = cols;
        int rowCount = rows;
        io.execute(() -> openTerminal(connId, colCount, rowCount, call));
    }

    /**
     * Data arrives as base64 and is decoded on the calling thread, so undecodable input resolves
     * bad_args before anything is queued.
     */
    @PluginMethod
    public void termWrite(PluginCall call) {
        Long stream = numberArgOrNull(call, "stream");
        String data = call.getString("data", null);
        if (stream == null) {
            call.reject("stream is required", null, null, null);
            return;
        }
        if (data == null || data.isEmpty()) {
            call.reject("data is required", null, null, null);
            return;
        }
        if (!libraryReady()) {
            call.resolve(unavailableEnvelope());
            return;
        }
        long streamId = stream;
        byte[] payload;
        try {
            payload = Base64.decode(data, Base64.DEFAULT);
        } catch (Throwable t) {
            call.resolve(badArgsEnvelope("data must be base64"));
            return;
        }
        // Queued on the single-thread termInput executor, so writes from successive calls reach
        // the stream in call order and one blocked write delays those after it.
        termInput.execute(() -> writeToTerminal(payload, streamId, call));
    }

    // ---- uploadFile --------------------------------------------------

    @ActivityCallback
    private void handleRrAppdUploadPick(PluginCall call, ActivityResult activityResult) {
        // Mirrors the save callback: a null call returns without touching the slot; otherwise
        // pendingUpload is taken and cleared. A cancel or an empty slot resolves {cancelled:true},
        // and anything else uploads on io.
        if (call == null) return;
        UploadRequest request = pendingUpload;
        pendingUpload = null;
        Uri uri = null;
        if (activityResult != null
                && activityResult.resultCode == Activity.RESULT_OK
                && activityResult.data != null) {
            uri = activityResult.data.getData();
        }
        if (uri == null || request == null) {
            // A cancelled picker resolves normally.
            JsonMap payload = new JsonMap();
            payload.putBoolean("cancelled", true);
            call.resolve(okEnvelope(payload));
            return;
        }
        Uri chosen = uri;
        io.execute(() -> runUpload(call, request, chosen));
    }

    @PluginMethod
    public void uploadFile(PluginCall call) {
        Long conn = numberArgOrNull(call, "conn");
        String path = call.getString("path", null);
        String opId = call.getString("opId", null);
        if (conn == null) { call.reject("conn is required", null, null, null); return; }
        if (path == null || path.isEmpty()) { call.reject("path is required", null, null, null); return; }
        if (opId == null || opId.isEmpty()) { call.reject("opId is required", null, null, null); return; }
        if (!libraryReady()) { call.resolve(unavailableEnvelope()); return; }
        long connId = conn;
        String mode = call.getString("mode", null);
        String accept = call.getString("accept", "*/*");
        String fileId = call.getString("fileId", null);
        int timeoutMs = (int) numberArg(call, "timeoutMs", 1800000L);
        UploadRequest request = new UploadRequest(
                connId, path, opId, mode, timeoutMs);
        // A fileId that LanBind still resolves skips the picker.
        Uri pickedUri = null;
        // A fileId that LanBind cannot resolve, or a missing LanBind plugin, falls back to the
        // picker without an error.
        if (fileId != null && !fileId.isEmpty()) {
            LanBindPlugin lanBind = lanBindPlugin();
            pickedUri = lanBind != null ? lanBind.pickedFileUri(fileId) : null;
        }
        if (pickedUri == null) {
            pendingUpload = request;
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            if (accept != null && !accept.isEmpty() && !"*/*".equals(accept)) {
                intent.setType(accept);
            }
            mainHandler.post(() -> {
                try {
                    startActivityForResult(call, intent, "handleRrAppdUploadPick");
                } catch (Throwable t) {
                    pendingUpload = null;
                    call.reject("no file picker available: " + t.getMessage(), null, null, null);
                }
            });
            return;
        }
        Uri source = pickedUri;
        io.execute(() -> runUpload(call, request, source));
    }

    /**
     * Learns the name and size, opens the input directly or through a spooled cache file, then
     * runs upload_open, the write loop, a final 100% event and upload_finish. Once inside the main
     * try, the finally block always closes the input and deletes any temp file.
     */
    private void runUpload(
            PluginCall call, UploadRequest request, Uri source) {
        Context context = getContext();
        String name = queryDisplayName(source);
        long size = queryFileSize(source);
        File temp = null;
        InputStream input;
        if (size >= 0) {
            try {
                input = context.getContentResolver().openInputStream(source);
            } catch (Throwable t) {
                call.resolve(ioEnvelope(t.getMessage() == null ? "cannot open the picked file" : t.getMessage()));
                return;
            }
            if (input == null) {
                call.resolve(ioEnvelope("cannot open the picked file"));
                return;
            }
        } else {
            // Provider reports no size: spool to a temp file to learn it.
            temp = new File(context.getCacheDir(), "rrappd-upload-" + System.currentTimeMillis());
            // The temp file in the cache dir is named from the current millisecond, and its length
            // after copying becomes the size sent to upload_open.
            try (InputStream picked = context.getContentResolver().openInputStream(source)) {
                if (picked == null) {
                    call.resolve(ioEnvelope("cannot read the picked file"));
                    return;
                }
                try (OutputStream spool = new FileOutputStream(temp)) {
                    copyStreams(picked, spool);
                }
                size = temp.length();
                input = new FileInputStream(temp);
            } catch (Throwable t) {
                cleanupTemp(temp);
                call.resolve(ioEnvelope(t.getMessage() == null ? "cannot read the picked file" : t.getMessage()));
                return;
            }
        }
        try {
            JSONObject args = new JSONObject();
            args.put("conn", request.conn);
            args.put("path", request.path);
            args.put("size", size);
            args.put("op_id", request.opId);
            if (request.mode != null && !request.mode.isEmpty()) {
                args.put("mode", request.mode);
            }
            JsonMap open = invokeNative("upload_open", args);
            JSONObject openResult = open.optJSONObject("result");
            if (openResult == null) {
                call.resolve(open);
                return;
            }
            // A done result skips every write and still resolves success with the local size and
            // name; no stream is written, closed or finished in that case.
            if (openResult.optBoolean("done", false)) {
                // The server reports this upload as already done.
                call.resolve(uploadSuccessEnvelope(size, name));
                return;
            }
            long stream = openResult.optLong("stream", -1);
            byte[] buffer = new byte[IO_BUF];
            long sent = 0;
            long last = 0;
            boolean failed = false;
            JsonMap failure = null;
            // The deadline is measured from the start of the transfer, so the 30 min default
            // bounds the whole upload rather than a single write.
            long deadline = System.currentTimeMillis() + request.timeoutMs;
            while (sent < size && !failed) {
                // Example: a size of 100000 reads 65536 and then 34464 bytes. A size of 0 skips
                // the loop, emits one 0-of-0 progress event and goes straight to upload_finish.
                int want = (int) Math.min(IO_BUF, size - sent);
                int read = readFully(input, buffer, want);
                // A source shorter than size ends here when readFully returns 0 at EOF; a longer
                // source is cut at size bytes, since no read asks beyond size - sent.
                if (read <= 0) {
                    failed = true;
                    failure = ioEnvelope("unexpected end of file");
                    break;
                }
                int offset = 0;
                while (offset < read) {
                    int accepted;
                    try {
                        accepted = RrAppdNative.write(
                                stream, buffer, offset, read - offset, 5000);
                    } catch (Throwable t) {
                        failed = true;
                        failure = unavailableEnvelope();
                        break;
                    }
                    if (accepted > 0) {
                        offset += accepted;
                        sent += accepted;
                        long now = System.currentTimeMillis();
                        // last starts at 0, so the first accepted write always emits an event;
                        // later ones need at least 250 ms since the previous one.
                        if (now - last >= PROGRESS_INTERVAL_MS) {
                            emitUploadProgress(request.opId, sent, size);
                            last = now;
                        }
                        continue;
                    }
                    if (accepted == -1 && System.currentTimeMillis() <= deadline) {
                        continue;
                    }
                    failed = true;
                    failure = accepted == -3
                            ? unknownStreamEnvelope()
                            : (accepted == -1
                                    ? timeoutEnvelope()
                                    : ioEnvelope("upload stream failed"));
                    break;
                }
            }
            // The stream is closed explicitly only on failure; on success it is handed to
            // upload_finish instead.
            if (failed) {
                closeStream(stream);
                call.resolve(failure);
                return;
            }
            // 100% pulse before finish, so the UI never stops
            // one stride short even when sent-events were idle.
            emitUploadProgress(request.opId, size, size);
            // upload_finish is called only after all size bytes were accepted; its error envelope
            // is passed through unchanged.
            JSONObject finishArgs = new JSONObject();
            finishArgs.put("stream", stream);
            JsonMap finish = invokeNative("upload_finish", finishArgs);
            if (finish.optJSONObject("result") == null) {
                call.resolve(finish); // raw rr-appd error envelope
                return;
            }
            call.resolve(uploadSuccessEnvelope(size, name));
        } catch (Throwable t) {
            // Also covers JSONException from building the arguments; the input and temp file are
            // still released in finally.
            call.resolve(ioEnvelope(t.getMessage() == null ? "upload failed" : t.getMessage()));
        } finally {
            closeQuietly(input);
            cleanupTemp(temp);
        }
    }

    /**
     * bytes and size both repeat the size given to upload_open rather than a count of bytes
     * written; in the done case nothing was written this time.
     */
    private static JsonMap uploadSuccessEnvelope(long bytes, String name) {
        JsonMap payload = new JsonMap();
        payload.putBoolean("cancelled", false);
        payload.putLong("bytes", bytes);
        payload.putString("name", name);
        payload.putLong("size", bytes);
        return okEnvelope(payload);
    }

    /**
     * Copies until EOF without closing either stream; the callers close both through
     * try-with-resources.
     */
    private static void copyStreams(InputStream input, OutputStream output)
            throws java.io.IOException {
        byte[] buffer = new byte[IO_BUF];
        int read;
        while ((read = input.read(buffer)) != -1) {
            output.write(buffer, 0, read);
        }
    }

    // ---- shared helpers ----------------------------------------------

    private LanBindPlugin lanBindPlugin() {
        // Looks up the plugin registered as "LanBind" on the bridge; a lookup failure, or
        // a plugin of another class, yields null, which callers treat as no network or no picked
        // file.
        try {
            PluginEntry handle = getBridge().plugins.get("LanBind");
            Object plugin = handle.plugin;
            if (plugin instanceof LanBindPlugin) return (LanBindPlugin) plugin;
        } catch (Throwable ignored) { }
        return null;
    }

    /**
     * Only JSON numbers count: 7443 and 7443.0 both give 7443, 7443.9 truncates to 7443, and a
     * string "7443" or a missing key gives the fallback.
     */
    private static long numberArg(PluginCall call, String key, long fallback) {
        Object value = call.data.opt(key);
        return value instanceof Number ? ((Number) value).longValue() : fallback;
    }

    /**
     * Same number rule, but absence yields null so required arguments can be told apart from a
     * default.
     */
    private static Long numberArgOrNull(PluginCall call, String key) {
        Object value = call.data.opt(key);
        return value instanceof Number ? ((Number) value).longValue() : null;
    }

    /**
     * Each open terminal holds one io thread for as long as its reader loop runs.
     */
    private void startTermReader(long stream) {
        io.execute(() -> readTerminal(stream));
    }

    /**
     * Forwards output as base64 termData events. A -1 return waits indefinitely, with no deadline.
     * Each exit path removes the stream from openTerminals and emits one termEnd, which carries an
     * error only when stream_result reported one or the native read threw.
     */
    private void readTerminal(long stream) {
        byte[] buffer = new byte[16384];
        JsonMap end = null;
        while (true) {
            int read;
            try {
                read = RrAppdNative.read(stream, buffer, 0, buffer.length, READ_WAIT_MS);
            } catch (Throwable t) {
                end = new JsonMap();
                end.putString("code", "internal");
                end.putString("message", "rr-appd library unavailable");
                break;
            }
            if (read > 0) {
                // Split into pieces of at most 64 KiB per termData event.
                byte[] chunk = new byte[read];
                System.arraycopy(buffer, 0, chunk, 0, read);
                int offset = 0;
                while (offset < chunk.length) {
                    int take = Math.min(IO_BUF, chunk.length - offset);
                    byte[] piece = new byte[take];
                    System.arraycopy(chunk, offset, piece, 0, take);
                    JsonMap event = new JsonMap();
                    event.putLong("stream", stream);
                    // NO_WRAP keeps each event's base64 on one line with no inserted line breaks.
                    event.putString("data", Base64.encodeToString(piece, Base64.NO_WRAP));
                    notifyListeners("termData", event);
                    offset += take;
                }
                continue;
            }
            // On normal end, stream_result decides the outcome; an error object there is copied
            // into termEnd, and a success leaves termEnd without an error.
            if (read == 0 || read == -2) {
                JsonMap outcome = streamResult(stream);
                JSONObject error = outcome.optJSONObject("error");
                if (error != null) {
                    try {
                        end = new JsonMap(error.toString());
                    } catch (Exception ignored) { }
                }
                break;
            }
            // An unknown stream ends the loop with no error attached to termEnd.
            if (read == -3) break; // unknown stream
            if (read == -1) continue; // quiet shell, keep waiting
        }
        // Removal after handleOnDestroy has already cleared the set simply does nothing.
        openTerminals.remove(stream);
        JsonMap event = new JsonMap();
        event.putLong("stream", stream);
        if (end != null) event.putValue(end, "error");
        notifyListeners("termEnd", event);
    }

    /** Terminal streams still open from this plugin instance - closed
     *  on destroy. */
    private final Set<Long> openTerminals = Collections.synchronizedSet(new HashSet<>());

    /**
     * Closes every terminal still registered, then stops both executors; shutdownNow drops queued
     * work and interrupts running threads before the base class is destroyed.
     */
    @Override
    public void handleOnDestroy() {
        HashSet<Long> live;
        // The copy and clear happen under the set's own lock, since iterating a synchronized set
        // requires it; the closes then run outside the lock.
        synchronized (openTerminals) {
            live = new HashSet<>(openTerminals);
            openTerminals.clear();
        }
        for (long stream : live) {
            try {
                JSONObject args = new JSONObject();
                args.put("stream", stream);
                RrAppdNative.invoke("stream_close", args.toString());
            } catch (Throwable ignored) { }
        }
        io.shutdownNow();
        termInput.shutdownNow();
        super.handleOnDestroy();
    }
}
