/*
 * Lets a JavaScript-facing plugin make HTTP requests, file uploads, downloads and WebSocket
 * connections over a network chosen by transport: "lan" for Wi-Fi or Ethernet, "vpn", or the
 * default internet network. Request, download and upload paths follow the same steps. Each checks
 * the URL with StateDefaults, picks a network through pickTransportNetwork, opens the connection
 * with openOn, applies any pinned TLS, streams the body, then resolves with status, headers and
 * body or rejects through rejectRequest. Picked files are kept in pickedFiles under random ids so
 * later calls can upload them by range, and a save-mode download waits in pendingDownload until
 * the save picker returns. A persistent callback registered in load watches network changes, which
 * are debounced on mainHandler before networkChanged is emitted.
 */
package net.privarix.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.RouteInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.AcquireNetworkCallback;
import unnamed.ActionRunnable;
import unnamed.ActivityCallback;
import unnamed.ActivityResult;
import unnamed.ActivityStartTask;
import unnamed.FilePickTask;
import unnamed.GatewayTask;
import unnamed.JsonList;
import unnamed.JsonMap;
import unnamed.PeerAddressResolver;
import unnamed.PersistentNetworkCallback;
import unnamed.PluginBase;
import unnamed.PluginCall;
import unnamed.PluginMethod;
import unnamed.StateDefaults;
import unnamed.UploadTask;
import unnamed.WebViewAuthStore;

/**
 * Registers the plugin under the name LanBind. The public static helpers named ...For and ...Of
 * give code outside this class access to private fields and methods.
 */
@unnamed.CapacitorPlugin(
    name = "LanBind"
)
public class LanBindPlugin extends PluginBase {
  private static final String TAG = "LanBind";
  /**
   * Progress events for one stream are sent at most once per this interval, plus a final event
   * after the last chunk.
   */
  private static final long PROGRESS_INTERVAL_MS = 250;
  /**
   * Used as both the message and the code of a certificate rejection, so callers can match on
   * either.
   */
  private static final String CODE_CERT_UNTRUSTED = "cert_untrusted";
  /**
   * Runs the blocking work of the plugin's calls off the bridge's thread. Threads idle for a minute
   * end, so they don't pile up over a session.
   */
  private final ExecutorService worker = Executors.newCachedThreadPool();

  /**
   * Cached LAN network that acquireWifi reuses while it still reports Wi-Fi or Ethernet without
   * VPN. It is cleared as soon as that check fails.
   */
  private final AtomicReference<Network> heldNetwork = new AtomicReference<>(null);
  /**
   * Callback of the latest requestNetwork call. Swapping in a new one unregisters the previous
   * one, so at most one of these requests stays registered; handleOnDestroy unregisters the last.
   */
  private final AtomicReference<ConnectivityManager.NetworkCallback> heldCallback =
      new AtomicReference<>(null);
  /**
   * Registered in load and unregistered in handleOnDestroy.
   */
  private ConnectivityManager.NetworkCallback connectivityCallback;
  /**
   * Main-looper handler used to debounce network-change events and to post work that must start on
   * the main thread.
   */
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * Kept as one instance so that removeCallbacks in scheduleNetworkChange and handleOnDestroy can
   * cancel a post that is still pending.
   */
  private final Runnable emitNetworkChange = new ActionRunnable(this, 5);
  /**
   * Budget for finding a LAN network. acquireWifi's latch waits this long plus 500 ms, so a "lan"
   * pick can block the caller for about two seconds.
   */
  private static final int ACQUIRE_TIMEOUT_MS = 1500;

  // Last capabilities signature seen per network, used by the persistent callback.
  private final Map<Network, String> lastCapsSig = new ConcurrentHashMap<>();
  /**
   * Created in load. The ws* methods assume load has already run.
   */
  private RouterWebSockets webSockets;

  /**
   * Static, so it tracks the process-wide binding no matter which instance set it.
   * bindProcessOnTransport sets it from the bind result, and unbindProcess and clearProcessBinding
   * reset it.
   */
  private static final AtomicBoolean processBound = new AtomicBoolean(false);

  /**
   * Does nothing unless a binding was recorded. The flag is reset only after
   * bindProcessToNetwork(null) runs on a non-null ConnectivityManager, so if the system service is
   * missing the flag stays set.
   */
  public static void clearProcessBinding(Context ctx, String reason) {
    if (!processBound.get()) return;
    try {
      ConnectivityManager cm = (ConnectivityManager) ctx
          .getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
      if (cm != null) {
        cm.bindProcessToNetwork(null);
        processBound.set(false);
        Log.i(TAG, "clearProcessBinding: cleared (" + reason + ")");
      }
    } catch (Throwable t) {
      Log.w(TAG, "clearProcessBinding failed: " + t.getMessage());
    }
  }

  /**
   * Maps caller-supplied cancel tokens to in-flight connections. Entries are added right after the
   * connection opens and removed in each request's finally block. cancelRequest removes an entry
   * and hands the connection to a new thread.
   */
  private final Map<String, HttpURLConnection> activeConns =
      Collections.synchronizedMap(new HashMap<String, HttpURLConnection>());

  /**
   * Maps ids issued by collectPickedFilesInternal to content URIs. Entries stay until releaseFile
   * removes them; uploadFileRange and pickedFileUri look them up here.
   */
  private final Map<String, Uri> pickedFiles =
      Collections.synchronizedMap(new HashMap<String, Uri>());

    /**
     * Temporary file written by downloadFile in save mode and consumed by handleDownloadSave. Only
     * one can be pending, so a second save before the picker returns replaces the first reference.
     */
    private volatile File pendingDownload;
    /**
     * HTTP status of the pending download, reported back in handleDownloadSave's result.
     */
    private volatile int pendingDownloadStatus;

  /**
   * Uses the application context, so the service does not depend on the current activity. Callers
   * handle a null result.
   */
  private ConnectivityManager cm() {
    return (ConnectivityManager) getContext()
        .getApplicationContext()
        .getSystemService(Context.CONNECTIVITY_SERVICE);
  }

  /**
   * VPN is checked first, so a VPN running over Wi-Fi counts as not LAN. A null network, missing
   * capabilities or any exception all give false.
   */
  private static boolean isWifiOrEthernet(ConnectivityManager cm, Network net) {
    if (net == null) return false;
    try {
      NetworkCapabilities caps = cm.getNetworkCapabilities(net);
      if (caps == null) return false;
      if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return false;
      return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
          || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
    } catch (Throwable ex) {
      return false;
    }
  }

  /**
   * Tries three sources in order: the cached heldNetwork, then any existing Wi-Fi or Ethernet
   * network (which is cached), then a fresh requestNetwork that waits on a latch. It returns null
   * on timeout or when the request cannot be made.
   */
  private Network acquireWifi(int timeoutMs) {
    ConnectivityManager cm = cm();
    if (cm == null) {
      Log.w(TAG, "acquireWifi: ConnectivityManager unavailable");
      return null;
    }
    Network held = heldNetwork.get();
    // A cached network that is still valid returns immediately, with no system query.
    if (held != null && isWifiOrEthernet(cm, held)) return held;
    // Drops a stale cache entry so it is not returned again after the link changes.
    if (held != null) heldNetwork.set(null);
    try {
      Network[] all = cm.getAllNetworks();
      if (all != null) {
        for (Network n : all) {
          if (isWifiOrEthernet(cm, n)) {
            heldNetwork.set(n);
            Log.i(TAG, "acquireWifi: matched existing network ip=" + describeNetwork(n));
            return n;
          }
        }
      }
    } catch (Throwable t) {
      Log.w(TAG, "acquireWifi: getAllNetworks failed: " + t.getMessage());
    }
    // No usable LAN network yet: request one and wait for the callback.
    CountDownLatch latch = new CountDownLatch(1);
    AtomicReference<Network> found = new AtomicReference<>(null);
    // The callback receives the result holder and the latch. After the wait, whatever it has
    // stored in found is what this method returns.
    AcquireNetworkCallback cb = new AcquireNetworkCallback(this, found, latch);
    NetworkRequest req = new NetworkRequest.Builder()
        .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
        .build();
    try {
      // The new request is registered before the previous callback is unregistered. This keeps a
      // request outstanding throughout the swap.
      cm.requestNetwork(req, cb, timeoutMs);
      ConnectivityManager.NetworkCallback previous = heldCallback.getAndSet(cb);
      if (previous != null) {
        try { cm.unregisterNetworkCallback(previous); } catch (Throwable ignored) {}
      }
      // Waits 500 ms longer than the request's own timeout. The await result is ignored: on
      // timeout found is still null and null is returned.
      latch.await(timeoutMs + 500L, TimeUnit.MILLISECONDS);
    } catch (Throwable t) {
      Log.w(TAG, "acquireWifi: requestNetwork failed: " + t.getMessage());
      return null;
    }
    Network got = found.get();
    Log.i(TAG, "acquireWifi: "
        + (got != null ? "got network ip=" + describeNetwork(got) : "timed out"));
    return got;
  }

  private String describeNetwork(Network n) {
    if (n == null) return "";
    ConnectivityManager cm = cm();
    if (cm == null) return "";
    try {
      android.net.LinkProperties lp = cm.getLinkProperties(n);
      if (lp == null) return "";
      for (android.net.LinkAddress la : lp.getLinkAddresses()) {
        InetAddress a = la.getAddress();
        if (a != null && !a.isLoopbackAddress() && !a.isMulticastAddress() && a.getAddress().length == 4) {
          return a.getHostAddress();
        }
      }
    } catch (Throwable ignored) {
    }
    return "";
  }

  /**
   * Encodes seven flags in a fixed order: Wi-Fi, Ethernet, cellular, VPN, internet,
   * not-VPN, validated. For example, validated Wi-Fi with internet and no VPN gives "1000111". A
   * null input gives "none", which can never equal a seven-character value.
   */
  private static String capsSignature(NetworkCapabilities caps) {
    if (caps == null) return "none";
    StringBuilder sb = new StringBuilder(8);
    sb.append(caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? '1' : '0');
    sb.append(caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ? '1' : '0');
    sb.append(caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? '1' : '0');
    sb.append(caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ? '1' : '0');
    sb.append(caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ? '1' : '0');
    sb.append(caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) ? '1' : '0');
    sb.append(caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) ? '1' : '0');
    return sb.toString();
  }

  public static String capsSignatureOf(NetworkCapabilities caps) {
    return capsSignature(caps);
  }

  public static AtomicReference<Network> heldNetworkOf(LanBindPlugin p) {
    return p.heldNetwork;
  }

  public static Map<Network, String> lastCapsSignaturesOf(LanBindPlugin p) {
    return p.lastCapsSig;
  }

  /**
   * The payload carries only a timestamp, so listeners must query network state themselves after
   * the event.
   */
  public static void emitNetworkChanged(LanBindPlugin p) {
    JsonMap payload = new JsonMap();
    payload.putLong("ts", System.currentTimeMillis());
    p.notifyListeners("networkChanged", payload);
  }

  /**
   * Builds every part except the file bytes and the closing delimiter. Each field with a non-empty
   * name becomes its own part; field values are written as given, while names, the filename and
   * the MIME type are sanitized. For example, field a=1 with boundary B starts
   * "--B\r\nContent-Disposition: form-data; name=\"a\"\r\n\r\n1\r\n". The file part ends with a
   * blank line so raw bytes can follow directly.
   */
  private static byte[] buildMultipartHead(JsonList fields, String boundary,
                                           String fileField, String filename,
                                           String mimeType) {
    StringBuilder head = new StringBuilder();
    for (int i = 0; i < fields.length(); i++) {
      JSONObject f = fields.optJSONObject(i);
      if (f == null) continue;
      String name = f.optString("name", "");
      if (name.isEmpty()) continue;
      String val = f.optString("value", "");
      head.append("--").append(boundary).append("\r\n")
          .append("Content-Disposition: form-data; name=\"")
          .append(sanitizeFormValue(name)).append("\"\r\n\r\n")
          .append(val).append("\r\n");
    }
    head.append("--").append(boundary).append("\r\n")
        .append("Content-Disposition: form-data; name=\"")
        .append(sanitizeFormValue(fileField)).append("\"; filename=\"")
        .append(sanitizeFormValue(filename)).append("\"\r\n")
        .append("Content-Type: ")
        .append(sanitizeFormValue(mimeType)).append("\r\n\r\n");
    // The UTF-8 byte length, not the character count, is what callers add to the fixed
    // Content-Length.
    return head.toString().getBytes(StandardCharsets.UTF_8);
  }

  /**
   * Variant without progress events, used to read a whole URI into memory.
   */
  private long copyUriInto(Uri src, OutputStream out) throws IOException {
    return copyUriInto(src, out, null, -1);
  }

  /**
   * Copies in 32 KiB chunks and returns the byte count. lastEmitAt starts at 0, so the first chunk
   * always emits progress, and one more event after the loop reports the exact final count. total
   * is passed through unchanged and may be -1. A null stream from the resolver throws.
   */
  private long copyUriInto(Uri src, OutputStream out, String reqId, long total)
      throws IOException {
    long readTotal = 0;
    try (InputStream in = getContext().getContentResolver().openInputStream(src)) {
      if (in == null) throw new RuntimeException("cannot open picked file");
      byte[] buf = new byte[32 * 1024];
      int n;
      long lastEmitAt = 0;
      while ((n = in.read(buf)) != -1) {
        out.write(buf, 0, n);
        readTotal += n;
        long now = System.currentTimeMillis();
        if (reqId != null && now - lastEmitAt >= PROGRESS_INTERVAL_MS) {
          emitUploadProgress(reqId, readTotal, total);
          lastEmitAt = now;
        }
      }
      emitUploadProgress(reqId, readTotal, total);
    }
    return readTotal;
  }

  /**
   * A null reqId means the caller asked for no progress, so nothing is sent.
   */
  private void emitUploadProgress(String reqId, long sent, long total) {
    if (reqId == null) return;
    JsonMap payload = new JsonMap();
    payload.putString("id", reqId);
    payload.putLong("sent", sent);
    payload.putLong("total", total);
    notifyListeners("uploadProgress", payload);
  }

  /**
   * Holds the whole file in memory. It is used only when the provider does not report a size.
   */
  private byte[] readUriFully(Uri src) throws IOException {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    copyUriInto(src, bos);
    return bos.toByteArray();
  }

  /**
   * Tries the provider's DISPLAY_NAME first, then the text after the last '/' in the URI's last
   * path segment, then "upload.bin", and trims the result. For example, a segment
   * "primary:Download/fw.bin" gives "fw.bin". Query errors are swallowed and fall through to the
   * next step.
   */
  private String queryDisplayName(Uri uri) {
    String name = null;
    try (Cursor c = getContext().getContentResolver()
        .query(uri, new String[] {
            android.provider.OpenableColumns.DISPLAY_NAME }, null, null, null)) {
      if (c != null && c.moveToFirst()) {
        int idx = c.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
        if (idx >= 0 && !c.isNull(idx)) name = c.getString(idx);
      }
    } catch (Throwable ignored) {}
    if (name == null || name.trim().isEmpty()) {
      String last = uri.getLastPathSegment();
      if (last != null) name = last.substring(last.lastIndexOf('/') + 1);
    }
    if (name == null || name.trim().isEmpty()) name = "upload.bin";
    return name.trim();
  }

  /**
   * Returns -1 when the query fails, the column is missing or null, or the size is negative.
   * Callers treat any negative value as unknown.
   */
  private long querySize(Uri uri) {
    try (Cursor c = getContext().getContentResolver()
        .query(uri, new String[] {
            android.provider.OpenableColumns.SIZE }, null, null, null)) {
      if (c != null && c.moveToFirst()) {
        int idx = c.getColumnIndex(android.provider.OpenableColumns.SIZE);
        if (idx >= 0 && !c.isNull(idx)) {
          long sz = c.getLong(idx);
          if (sz >= 0) return sz;
        }
      }
    } catch (Throwable ignored) {}
    return -1;
  }

  private static String sanitizeFormValue(String s) {
    if (s == null) return "";
    // Replaces double quotes, CR, LF and backslash with '_', so a value can neither close the
    // quoted header parameter nor start a new header line. For example, a"b becomes a_b.
    return s.replaceAll("[\"\\r\\n\\\\]", "_");
  }

  /**
   * Returns the first filename= value, quoted or bare, up to a quote or semicolon, matched
   * case-insensitively. For example, attachment; filename="backup.tar.gz" gives "backup.tar.gz".
   * It returns null when there is no header or no match.
   */
  private static String filenameFromDisposition(String cd) {
    if (cd == null) return null;
    Matcher m = java.util.regex.Pattern
        .compile("filename\\s*=\\s*\"?([^\";]+)\"?",
                 java.util.regex.Pattern.CASE_INSENSITIVE)
        .matcher(cd);
    if (m.find()) return m.group(1).trim();
    return null;
  }

  /**
   * Keeps only the text after the last '/' or '\', replaces control characters and : * ? " < > |
   * with '_', and trims. It returns null for an empty result, "." or "..", so callers fall back to
   * another name. For example, "../../etc/x:y" becomes "x_y".
   */
  private static String sanitizeFilename(String name) {
    if (name == null) return null;
    int cut = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
    String base = name.substring(cut + 1);
    base = base.replaceAll("[\\x00-\\x1f:*?\"<>|]", "_").trim();
    if (base.isEmpty() || base.equals(".") || base.equals("..")) return null;
    return base;
  }

  /**
   * Skips the null key that holds the status line and lowercases header names. A single value is
   * stored as a string and repeated values as an array, so two Set-Cookie headers become one
   * array. Names that differ only in case collapse to one key, and the one iterated last wins.
   */
  private static JsonMap collectHeaders(HttpURLConnection conn) {
    JsonMap out = new JsonMap();
    Map<String, List<String>> fields = conn.getHeaderFields();
    if (fields != null) {
      for (Map.Entry<String, List<String>> entry : fields.entrySet()) {
        if (entry.getKey() == null) continue;
        String key = entry.getKey().toLowerCase();
        List<String> values = entry.getValue();
        if (values == null || values.isEmpty()) continue;
        if (values.size() == 1) {
          out.putString(key, values.get(0));
          continue;
        }
        JSONArray arr = new JSONArray();
        for (String v : values) arr.put(v);
        out.putValue(arr, key);
      }
    }
    return out;
  }

  /**
   * Always decodes as UTF-8 whatever charset the response declares. It returns "" for a null
   * stream, and also on any read error, which drops the partial text.
   */
  private static String readAll(InputStream in) {
    if (in == null) return "";
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
      StringBuilder sb = new StringBuilder();
      char[] buf = new char[4096];
      int n;
      while ((n = reader.read(buf)) != -1) sb.append(buf, 0, n);
      return sb.toString();
    } catch (Throwable ignored) {
      return "";
    }
  }

  /**
   * Returns null when getInputStream throws, which HttpURLConnection does for error statuses.
   */
  private static InputStream safeInputStream(HttpURLConnection conn) {
    try {
      return conn.getInputStream();
    } catch (Throwable ignored) {
      return null;
    }
  }

  /**
   * Only JSON numbers are accepted, so a string such as "10" yields def. Fractions are truncated
   * by longValue, for example 2.9 gives 2.
   */
  private static long numberArg(PluginCall call, String key, long def) {
    Object v = call.data.opt(key);
    if (v instanceof Number) return ((Number) v).longValue();
    return def;
  }

  /**
   * Passes the host, the port (-1 when the URL has none) and whether the scheme is https.
   * CertPinStore decides the key format.
   */
  private static String pinKeyFor(URL u) {
    return CertPinStore.hostPortKey(u.getHost(), u.getPort(), "https".equalsIgnoreCase(u.getProtocol()));
  }

  /**
   * Reads and clears the pending state first, so a later callback cannot reuse the same file. If
   * the user cancels or nothing is pending, the temp file is deleted and the call resolves with
   * saved false and cancelled true. Otherwise the copy runs on a background thread, and the
   * finally block deletes the temp file after success or failure.
   */
  @ActivityCallback
  private void handleDownloadSave(final PluginCall call, final ActivityResult result) {
    if (call == null) return;
    final File src = pendingDownload;
    final int status = pendingDownloadStatus;
    pendingDownload = null;
    Uri dest = null;
    if (result != null && result.resultCode == Activity.RESULT_OK && result.data != null) {
      dest = result.data.getData();
    }
    if (dest == null || src == null) {
      if (src != null) src.delete();
      JsonMap out = new JsonMap();
      out.putInt(status, "status");
      out.putBoolean("saved", false);
      out.putBoolean("cancelled", true);
      call.resolve(out);
      return;
    }
    final Uri destUri = dest;
    // Copying can be slow for large files, so it runs off the thread that delivers the activity
    // result.
    worker.execute(() -> {
      try {
        try (InputStream in = new FileInputStream(src);
             OutputStream out = getContext().getContentResolver().openOutputStream(destUri, "w")) {
          if (out == null) throw new RuntimeException("cannot open the chosen file");
          byte[] buf = new byte[32 * 1024];
          int n;
          while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
          }
          JsonMap ret = new JsonMap();
          ret.putInt(status, "status");
          ret.putBoolean("saved", true);
          ret.putBoolean("cancelled", false);
          // Size comes from the temp file, which is complete because downloadFile closes it before
          // the picker starts.
          ret.putLong("size", src.length());
          ret.putString("filename", queryDisplayName(destUri));
          call.resolve(ret);
        }
      } catch (Throwable t) {
        Log.w(TAG, "download save failed: " + t.getMessage());
        call.reject("save failed: " + t.getMessage(), null, null, null);
      } finally {
        src.delete();
      }
    });
  }

  /**
   * The picker's result is routed by name to handleDownloadSave. If no picker can be launched, the
   * call is rejected.
   */
  public static void openDownloadPicker(LanBindPlugin p, final PluginCall call, Intent intent) {
    try {
      p.startActivityForResult(call, intent, "handleDownloadSave");
    } catch (Throwable t) {
      call.reject("no document picker available: " + t.getMessage(), null, null, null);
    }
  }

  /**
   * For each URI the size comes from the provider, or else from reading the whole stream and
   * counting bytes, so this can be slow. Any failure rejects the whole call at once. The top-level
   * id, name and size copy the first file for single-pick callers, so uris must not be empty;
   * handleFilePick only schedules this with at least one URI.
   */
  private void collectPickedFilesInternal(final ArrayList<Uri> uris, final PluginCall call,
                                    final JsonMap base) {
    JsonList arr = new JsonList();
    for (int i = 0; i < uris.size(); i++) {
      Uri u = uris.get(i);
      long sz = -1;
      try {
        sz = querySize(u);
        if (sz < 0) {
          long total = 0;
          try (InputStream is = getContext().getContentResolver().openInputStream(u)) {
            byte[] buf = new byte[64 * 1024];
            int n;
            while (is != null && (n = is.read(buf)) != -1) total += n;
          }
          sz = total;
        }
      } catch (Throwable t) {
        call.reject("cannot read picked file: " + t.getMessage(), null, null, null);
        return;
      }
      // Ids are "f" plus a random 64-bit value in hex, for example "f3c9a0e1b2d4f567". A repeated
      // id would overwrite the earlier entry in pickedFiles.
      String id = "f" + Long.toHexString(new SecureRandom().nextLong());
      pickedFiles.put(id, u);
      JsonMap e = new JsonMap();
      e.putString("id", id);
      e.putString("name", queryDisplayName(u));
      e.putLong("size", sz);
      arr.put(e);
    }
    JsonMap first = (JsonMap) arr.opt(0);
    base.putBoolean("cancelled", false);
    base.putString("id", first.getString("id"));
    base.putString("name", first.getString("name"));
    // opt keeps the size as a raw long, so it appears unchanged in the base result.
    base.putValue(first.opt("size"), "size");
    base.putValue(arr, "files");
    call.resolve(base);
  }

  public static void runUploadFromPick(LanBindPlugin p, final PluginCall call, final Uri uri) {
    p.runMultipartUpload(call, uri);
  }

  public static void runFileRangeUpload(LanBindPlugin p, final PluginCall call, final Uri uri) {
    p.runFileRangeUploadInternal(call, uri);
  }

  /**
   * Sends only the bytes in [offset, offset+length) as the file part and returns a SHA-256 of
   * exactly those bytes. Content length is fixed in advance; for example, a 200-byte head, a
   * 1048576-byte range and a 48-byte tail give 1048824. The request is resolved with any HTTP
   * status; only exceptions reject.
   */
  private void runFileRangeUploadInternal(final PluginCall call, final Uri uri) {
    // Resets any recorded certificate challenge before connecting, so rejectRequest looks only at
    // failures from this attempt.
    PinningTrustManager.clearChallenge();
    final String url = call.optString("url", null);
    if (StateDefaults.isUnsupported(url)) {
      call.reject("unsupported_firmware", null, null, null);
      return;
    }
    final String transport = call.optString("transport", "default");
    final String fileField = call.optString("fileField", "filedata");
    final String mimeType = call.optString("mimeType", "application/octet-stream");
    final int connectTimeout = call.optInt("connectTimeout", 8000);
    final int readTimeout = call.optInt("readTimeout", 60000);
    final String reqId = call.optString("progressId", null);
    final JsonList fields = call.optJsonList("fields", new JsonList());
    final long offset = numberArg(call, "offset", 0);
    final long length = numberArg(call, "length", 0);

    // A negative offset or a non-positive length is rejected before any connection. The length is
    // not checked against the file size here; the copy loop throws if the file ends early.
    if (offset < 0 || length <= 0) {
      call.reject("bad range: offset=" + offset + " length=" + length, null, null, null);
      return;
    }

    HttpURLConnection conn = null;
    try {
      String filename = queryDisplayName(uri);
      // The boundary is the current time in hex followed by 32 random bits in hex. The mask keeps
      // the random part to at most 8 hex digits.
      String boundary = "----privarix"
          + Long.toHexString(System.currentTimeMillis())
          + Long.toHexString(new SecureRandom().nextLong() & 0xFFFFFFFFL);
      byte[] head = buildMultipartHead(fields, boundary, fileField, filename, mimeType);
      // The leading CRLF ends the file data, and "--" after the boundary marks the final
      // delimiter.
      byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
      long contentLength = head.length + length + tail.length;

      Network net = pickTransportNetwork(transport);
      if (net == null) {
        call.reject("transport_unavailable: " + transport, null, null, null);
        return;
      }
      URL u = new URL(url);
      conn = openOn(net, u, transport);
      applyPinnedTls(conn, u);
      conn.setConnectTimeout(connectTimeout);
      conn.setReadTimeout(readTimeout);
      conn.setRequestMethod("POST");
      // Redirects are not followed, so a 3xx status comes back to the caller as is.
      conn.setInstanceFollowRedirects(false);
      conn.setUseCaches(false);
      conn.setDoOutput(true);
      conn.setRequestProperty("Content-Type",
          "multipart/form-data; boundary=" + boundary);
      // The body must match contentLength exactly. This is why the loop below sends exactly length
      // bytes and never more.
      conn.setFixedLengthStreamingMode(contentLength);

      MessageDigest md = MessageDigest.getInstance("SHA-256");

      try (InputStream in = getContext().getContentResolver().openInputStream(uri);
           OutputStream out = new BufferedOutputStream(conn.getOutputStream(), 32 * 1024)) {
        if (in == null) throw new RuntimeException("cannot open picked file");
        // skip may return 0 before end of file. In that case a single read tells real progress
        // apart from end of stream.
        long skipped = 0;
        while (skipped < offset) {
          long n = in.skip(offset - skipped);
          if (n <= 0) {
            int b = in.read();
            if (b == -1) throw new RuntimeException("file shorter than offset");
            skipped += 1;
          } else skipped += n;
        }
        out.write(head);
        byte[] buf = new byte[32 * 1024];
        long remaining = length;
        long sent = 0;
        long lastEmitAt = 0;
        emitUploadProgress(reqId, 0, length);
        while (remaining > 0) {
          // Reads at most the remaining count, so the last read stops exactly at the end of the
          // range. The digest is updated with the same bytes that were written.
          int want = (int) Math.min(buf.length, remaining);
          int got = in.read(buf, 0, want);
          if (got == -1) throw new RuntimeException("file ended early");
          out.write(buf, 0, got);
          md.update(buf, 0, got);
          remaining -= got;
          sent += got;
          long now = System.currentTimeMillis();
          if (now - lastEmitAt >= PROGRESS_INTERVAL_MS) {
            emitUploadProgress(reqId, sent, length);
            lastEmitAt = now;
          }
        }
        emitUploadProgress(reqId, sent, length);
        out.write(tail);
      }

      // Asked only after the output stream has closed, which completes the request body.
      int code = conn.getResponseCode();
      JsonMap responseHeaders = collectHeaders(conn);
      InputStream stream;
      // getInputStream throws for error statuses, so the error stream is used instead. That may be
      // null, and readAll turns null into "".
      try { stream = conn.getInputStream(); }
      catch (Throwable ignored) { stream = conn.getErrorStream(); }
      String body = readAll(stream);

      StringBuilder hexDigest = new StringBuilder();
      // Two lowercase hex digits per byte give a 64-character digest.
      for (byte b : md.digest()) hexDigest.append(String.format("%02x", b));

      JsonMap ret = new JsonMap();
      ret.putInt(code, "status");
      ret.putValue(responseHeaders, "headers");
      ret.putString("data", body);
      ret.putString("sha256", hexDigest.toString());
      call.resolve(ret);
    } catch (Throwable t) {
      rejectRequest(call, t);
    } finally {
      if (conn != null) disconnectQuietly(conn);
    }
  }

  public static void bindProcessOnTransportFor(LanBindPlugin p, PluginCall call, String transport) {
    p.bindProcessOnTransport(call, transport);
  }

  /**
   * With no ConnectivityManager it resolves bound false and nothing else. Otherwise it resolves
   * whether or not a network was found: with no target, bound is false and address is "" because
   * describeNetwork(null) returns "". Only an exception rejects.
   */
  private void bindProcessOnTransport(PluginCall call, String transport) {
    ConnectivityManager cm = cm();
    if (cm == null) {
      JsonMap ret = new JsonMap();
      ret.putBoolean("bound", false);
      call.resolve(ret);
      return;
    }
    try {
      Network target = pickTransportNetwork(transport);
      boolean ok = false;
      if (target != null) {
        ok = cm.bindProcessToNetwork(target);
        // Mirrors the system's answer, so a failed bind also resets the flag.
        processBound.set(ok);
        Log.i(TAG, "bindProcessToTransport(" + transport + "): "
            + (ok ? "bound" : "bind returned false")
            + " ip=" + describeNetwork(target));
      } else {
        Log.w(TAG, "bindProcessToTransport(" + transport + "): no network available");
      }
      JsonMap ret = new JsonMap();
      ret.putBoolean("bound", ok);
      ret.putString("address", describeNetwork(target));
      call.resolve(ret);
    } catch (Throwable t) {
      Log.w(TAG, "bindProcessToTransport failed: " + t.getMessage());
      call.reject("bindProcessToTransport failed: " + t.getMessage(), null, null, null);
    }
  }

  /**
   * A null or unrecognised transport falls back to the default internet network. "lan" can block
   * for the acquireWifi timeout, so callers run this off the main thread.
   */
  private Network pickTransportNetwork(String transport) {
    String t = transport == null ? "default" : transport;
    switch (t) {
      case "lan":
        return acquireWifi(ACQUIRE_TIMEOUT_MS);
      case "vpn":
        return findVpnNetwork();
      case "default":
      default:
        return findUnboundInternetNetwork();
    }
  }

  public Network networkFor(String transport) {
    return pickTransportNetwork(transport);
  }

  /**
   * Skips VPN networks and networks without internet capability. It prefers a
   * network other than the one the process is bound to, so a LAN binding does not capture default
   * traffic. For example, if the process is bound to Wi-Fi W and the networks are [W, cellular C],
   * it returns C; if the list is only [W], W comes back as the fallback.
   */
  private Network findUnboundInternetNetwork() {
    ConnectivityManager cm = cm();
    if (cm == null) return null;
    Network bound = null;
    try { bound = cm.getBoundNetworkForProcess(); } catch (Throwable ignored) {}
    Network[] all;
    try {
      all = cm.getAllNetworks();
    } catch (Throwable ignored) { return null; }
    if (all == null) return null;
    Network fallback = null;
    for (Network n : all) {
      try {
        NetworkCapabilities caps = cm.getNetworkCapabilities(n);
        if (caps == null) continue;
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue;
        if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) continue;
        if (bound != null && !n.equals(bound)) return n;
        if (bound == null) return n;
        if (fallback == null) fallback = n;
      } catch (Throwable ignored) {}
    }
    return fallback;
  }

  /**
   * Returns the first network reporting the VPN transport, or null. Errors reading one network's
   * capabilities skip that network only.
   */
  private Network findVpnNetwork() {
    ConnectivityManager cm = cm();
    if (cm == null) return null;
    Network[] all;
    try {
      all = cm.getAllNetworks();
    } catch (Throwable ignored) { return null; }
    if (all == null) return null;
    for (Network n : all) {
      try {
        NetworkCapabilities caps = cm.getNetworkCapabilities(n);
        if (caps == null) continue;
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return n;
      } catch (Throwable ignored) {}
    }
    return null;
  }

  /**
   * Always resolves. Any failure is logged and returns gateway "".
   */
  public static void resolveGatewayAddress(LanBindPlugin p, PluginCall call) {
    String gw = "";
    try {
      gw = p.resolveWifiGateway();
    } catch (Throwable t) {
      Log.w(TAG, "getGatewayAddress failed: " + t.getMessage());
    }
    JsonMap out = new JsonMap();
    out.putString("gateway", gw);
    call.resolve(out);
  }

  private String resolveWifiGateway() {
    ConnectivityManager cm = cm();
    if (cm == null) return "";
    Network wifi = acquireWifi(ACQUIRE_TIMEOUT_MS);
    if (wifi == null) return "";
    LinkProperties lp = cm.getLinkProperties(wifi);
    if (lp == null) return "";
    for (RouteInfo r : lp.getRoutes()) {
      if (!r.isDefaultRoute()) continue;
      InetAddress gw = r.getGateway();
      if (gw instanceof Inet4Address && !gw.isAnyLocalAddress() && !gw.isLoopbackAddress()) {
        String host = gw.getHostAddress();
        Log.i(TAG, "getGatewayAddress: " + host);
        return host != null ? host : "";
      }
    }
    return "";
  }

  public static void scheduleNetworkChangeFor(LanBindPlugin p) {
    p.scheduleNetworkChange();
  }

  // Debounces network change events before notifying listeners.
  private void scheduleNetworkChange() {
    // Removing before posting means a burst of changes within 300 ms produces one emission, 300 ms
    // after the last change.
    mainHandler.removeCallbacks(emitNetworkChange);
    mainHandler.postDelayed(emitNetworkChange, 300);
  }

  /**
   * Only HTTPS connections are changed. If PinningTrustManager has no factory for this host and
   * port, the platform's default TLS checks stay in place. Otherwise the pinned factory and a
   * verifier are installed, and the verifier checks against the URL's own host. That matters when
   * openOn has replaced the host with an IP address.
   */
  private void applyPinnedTls(HttpURLConnection conn, URL u) {
    if (!(conn instanceof HttpsURLConnection)) return;
    String key = pinKeyFor(u);
    SSLSocketFactory f = PinningTrustManager.socketFactoryFor(getContext(), key);
    if (f == null) return;
    HttpsURLConnection h = (HttpsURLConnection) conn;
    h.setSSLSocketFactory(f);
    final HostnameVerifier pinned =
        PinningTrustManager.verifierFor(getContext(), key);
    final String hostHeader = u.getHost();
    h.setHostnameVerifier((reqHost, s) -> applyPinnedTlsVerify(pinned, hostHeader, reqHost, s));
  }

  // Verifies against the original URL host, not the host actually connected to.
  private static boolean applyPinnedTlsVerify(HostnameVerifier verifier, String host,
                                          String requestedHost, SSLSession s) {
    return verifier.verify(host, s);
  }

  private HttpURLConnection openOn(Network net, URL u, String transport) throws IOException {
      final Context ctx = getContext();
    URL conUrl = u;
    if ("vpn".equals(transport)
        && !(ctx.getSharedPreferences("tailscale_local", Context.MODE_PRIVATE).getBoolean("acceptDns", true))) {
      String mapped = PeerAddressResolver.findPeerIpv4(u.getHost());
      if (mapped != null) {
        conUrl = new URL(u.getProtocol(), mapped, u.getPort(), u.getFile());
      }
    }
    HttpURLConnection conn = (HttpURLConnection) net.openConnection(conUrl);
    // Reference comparison: true only when the URL was rebuilt above.
    if (conUrl != u) {
      int port = u.getPort();
      conn.setRequestProperty("Host",
          port == -1 ? u.getHost() : u.getHost() + ":" + port);
      Log.i(TAG, "tailnet name " + u.getHost() + " -> " + conUrl.getHost()
          + " (Tailscale DNS off)");
    }
    return conn;
  }

  /**
   * Exceptions are swallowed because this runs in finally blocks and must not hide the real
   * result.
   */
  public static void disconnectQuietly(HttpURLConnection c) {
    try { c.disconnect(); } catch (Throwable ignored) {}
  }

  /**
   * Each call makes a new bridge; load calls it once, when it creates webSockets.
   */
  private RouterWebSockets.Events webSocketEvents() {
    return new WebSocketEventsBridge(this);
  }

  public static void collectPickedFiles(LanBindPlugin p, ArrayList<Uri> uris, PluginCall call, JsonMap base) {
    p.collectPickedFilesInternal(uris, call, base);
  }

  /**
   * With multiple selection the URIs arrive in ClipData; with single selection they arrive in
   * getData. getData is used only when ClipData gave nothing. No URIs resolves cancelled true.
   * Otherwise size lookups, which may read whole files, run on a separate executor.
   */
  @ActivityCallback
  private void handleFilePick(final PluginCall call, final ActivityResult result) {
    if (call == null) return;
    final ArrayList<Uri> uris = new ArrayList<>();
    if (result != null && result.resultCode == Activity.RESULT_OK && result.data != null) {
      ClipData clip = result.data.getClipData();
      if (clip != null) {
        for (int i = 0; i < clip.getItemCount(); i++) {
          Uri u = clip.getItemAt(i).getUri();
          if (u != null) uris.add(u);
        }
      }
      if (uris.isEmpty() && result.data.getData() != null) uris.add(result.data.getData());
    }
    final JsonMap base = new JsonMap();
    if (uris.isEmpty()) {
      base.putBoolean("cancelled", true);
      call.resolve(base);
      return;
    }
    worker.execute(new FilePickTask(this, uris, call, base));
  }

  /**
   * Only the single URI in getData is used. A cancelled picker resolves cancelled true without any
   * network work.
   */
  @ActivityCallback
  private void handleUploadPick(final PluginCall call, final ActivityResult result) {
    if (call == null) return;
    Uri uri = null;
    if (result != null && result.resultCode == Activity.RESULT_OK && result.data != null) {
      uri = result.data.getData();
    }
    if (uri == null) {
      JsonMap out = new JsonMap();
      out.putBoolean("cancelled", true);
      call.resolve(out);
      return;
    }
    worker.execute(
        new UploadTask(this, call, uri, 0));
  }

  /**
   * When the provider reports a size, the file is streamed with throttled progress and the byte
   * count is checked. When the size is unknown, the file is buffered and a single final progress
   * event is sent. The cancel token is registered only after the connection opens and is removed
   * in finally.
   */
  private void runMultipartUpload(final PluginCall call, final Uri uri) {
    PinningTrustManager.clearChallenge();
    final String url = call.optString("url", null);
    if (StateDefaults.isUnsupported(url)) {
      call.reject("unsupported_firmware", null, null, null);
      return;
    }
    final String transport = call.optString("transport", "default");
    final String fileField = call.optString("fileField", "filedata");
    final String mimeType = call.optString("mimeType", "application/octet-stream");
    final int connectTimeout = call.optInt("connectTimeout", 8000);
    final int readTimeout = call.optInt("readTimeout", 300000);
    final String cancelToken = call.optString("cancelToken", null);
    final JsonList fields = call.optJsonList("fields", new JsonList());
    final String reqId = call.optString("progressId", null);

    HttpURLConnection conn = null;
    try {
    String filename = queryDisplayName(uri);
      long totalSize = querySize(uri);
      // This first event may carry total -1 when the size is still unknown, before buffering finds
      // the real length.
      emitUploadProgress(reqId, 0, totalSize);
      String boundary = "----privarix"
          + Long.toHexString(System.currentTimeMillis())
          + Long.toHexString(new SecureRandom().nextLong() & 0xFFFFFFFFL);
      byte[] head = buildMultipartHead(fields, boundary, fileField, filename, mimeType);
      byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);

      // Size unknown: buffer the whole file to get a fixed content length.
      byte[] buffered = null;
      if (totalSize < 0) {
        buffered = readUriFully(uri);
        totalSize = buffered.length;
      }

      Network net = pickTransportNetwork(transport);
      if (net == null) {
        call.reject("transport_unavailable: " + transport, null, null, null);
        return;
      }
      URL u = new URL(url);
      Log.i(TAG, "upload POST " + url + " transport=" + transport
          + " file=" + filename + " size=" + totalSize);
      conn = openOn(net, u, transport);
      if (cancelToken != null) activeConns.put(cancelToken, conn);
      applyPinnedTls(conn, u);
      conn.setConnectTimeout(connectTimeout);
      conn.setReadTimeout(readTimeout);
      conn.setRequestMethod("POST");
      conn.setInstanceFollowRedirects(false);
      conn.setUseCaches(false);
      conn.setDoOutput(true);
      conn.setRequestProperty("Content-Type",
          "multipart/form-data; boundary=" + boundary);
      // For example, a 180-byte head, a 5000-byte file and a 46-byte tail declare 5226 bytes.
      conn.setFixedLengthStreamingMode(head.length + totalSize + tail.length);

      try (OutputStream out = new BufferedOutputStream(conn.getOutputStream(), 32 * 1024)) {
        out.write(head);
        if (buffered != null) {
          out.write(buffered);
          emitUploadProgress(reqId, totalSize, totalSize);
        } else {
          long copied = copyUriInto(uri, out, reqId, totalSize);
          // If the provider reported a SIZE larger than what is actually read, the call ends with
          // a size mismatch instead of a response.
          if (copied != totalSize) {
            throw new RuntimeException("size mismatch: declared " + totalSize
                + ", read " + copied);
          }
        }
        out.write(tail);
      }
      int code = conn.getResponseCode();
      JsonMap responseHeaders = collectHeaders(conn);
      InputStream stream;
      try { stream = conn.getInputStream(); }
      catch (Throwable ignored) { stream = conn.getErrorStream(); }
      String body = readAll(stream);
      Log.i(TAG, "upload response status=" + code);
      JsonMap ret = new JsonMap();
      ret.putBoolean("cancelled", false);
      ret.putInt(code, "status");
      ret.putValue(responseHeaders, "headers");
      ret.putString("data", body);
      ret.putString("name", filename);
      ret.putLong("size", totalSize);
      call.resolve(ret);
    } catch (Throwable t) {
      rejectRequest(call, t);
    } finally {
      // Removing an already-cancelled token is harmless because cancelRequest has removed it.
      if (cancelToken != null) activeConns.remove(cancelToken);
      if (conn != null) disconnectQuietly(conn);
    }
  }

  /**
   * Creates the WebSocket manager, then registers one long-lived callback for Wi-Fi, Ethernet,
   * cellular and VPN networks. NOT_VPN is removed so VPN networks match too. If registration
   * fails, the failure is only logged; requests still work but no change events arrive.
   */
  @Override
  public void load() {
    super.load();
    webSockets = new RouterWebSockets(getContext(), webSocketEvents());
    ConnectivityManager cmInst = cm();
    if (cmInst == null) return;
    try {
      NetworkRequest request = new NetworkRequest.Builder()
          .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
          .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
          .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
          .addTransportType(NetworkCapabilities.TRANSPORT_VPN)
          .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
          .build();
      connectivityCallback = new PersistentNetworkCallback(this);
      cmInst.registerNetworkCallback(request, connectivityCallback);
      Log.i(TAG, "registered persistent NetworkCallback");
    } catch (Throwable t) {
      Log.w(TAG, "registerNetworkCallback failed: " + t.getMessage());
    }
  }

  @Override
  public void handleOnDestroy() {
    super.handleOnDestroy();
    ConnectivityManager cmInst = cm();
    if (cmInst != null) {
      if (connectivityCallback != null) {
        try { cmInst.unregisterNetworkCallback(connectivityCallback); }
        catch (Throwable ignored) {}
        connectivityCallback = null;
      }
      ConnectivityManager.NetworkCallback held = heldCallback.getAndSet(null);
      if (held != null) {
        try { cmInst.unregisterNetworkCallback(held); }
        catch (Throwable ignored) {}
      }
    }
    mainHandler.removeCallbacks(emitNetworkChange);
    if (webSockets != null) webSockets.closeAll();
  }

  /**
   * If a pinned-certificate failure is found in t, the call gets a structured challenge. Otherwise
   * the message is the exception's simple class name plus its message, for example "request
   * failed: SocketTimeoutException timeout".
   */
  private void rejectRequest(PluginCall call, Throwable t) {
    PinningTrustManager.CertificateUntrustedException challenge = PinningTrustManager.challengeFrom(t);
    if (challenge != null) {
      rejectWithChallenge(call, challenge);
      return;
    }
    call.reject("request failed: " + t.getClass().getSimpleName() + " "
        + (t.getMessage() == null ? "" : t.getMessage()), null, null, null);
  }

  /**
   * The data carries what a caller needs to show the certificate and then call trustCertificate
   * with the same hostPort and spki.
   */
  private static void rejectWithChallenge(PluginCall call,
                                          PinningTrustManager.CertificateUntrustedException e) {
    JsonMap ch = new JsonMap();
    ch.putString("hostPort", e.hostPort);
    ch.putString("spki", e.spki);
    ch.putString("fingerprint", e.fingerprint);
    ch.putString("subject", e.subject);
    ch.putString("issuer", e.issuer);
    ch.putLong("notAfter", e.notAfter);
    ch.putBoolean("changed", e.changed);
    call.reject(CODE_CERT_UNTRUSTED, CODE_CERT_UNTRUSTED, null, ch);
  }

  public static void rejectWithChallengeFor(PluginCall call,
                                            PinningTrustManager.CertificateUntrustedException e) {
    rejectWithChallenge(call, e);
  }

  /**
   * Arguments are read on the calling thread; the work runs on the worker executor. The method is
   * uppercased, header values are turned into strings and nulls are skipped. Redirects are followed
   * unless disableRedirects is set. Any HTTP status resolves; only exceptions reject.
   */
  @PluginMethod
  public void request(final PluginCall call) {
    final String url = call.optString("url", null);
    if (url == null || url.isEmpty()) { call.reject("url required", null, null, null); return; }
    final String method = call.optString("method", "GET").toUpperCase();
    final JsonMap headers = call.optJsonMap("headers", new JsonMap());
    final String body = call.optString("body", null);
    final boolean disableRedirects = call.optBoolean("disableRedirects", false);
    final int connectTimeout = call.optInt("connectTimeout", 4000);
    final int readTimeout = call.optInt("readTimeout", 8000);
    final String transport = call.optString("transport", "default");
    final String cancelToken = call.optString("cancelToken", null);

    worker.execute(() -> {
      HttpURLConnection conn = null;
      PinningTrustManager.clearChallenge();
      try {
        if (StateDefaults.isUnsupported(url)) {
          call.reject("unsupported_firmware", null, null, null);
          return;
        }
        Network net = pickTransportNetwork(transport);
        if (net == null) {
          call.reject("transport_unavailable: " + transport, null, null, null);
          return;
        }
        URL u = new URL(url);
        Log.i(TAG, "request " + method + " " + url + " transport=" + transport
            + " ip=" + describeNetwork(net));
        conn = openOn(net, u, transport);
        if (cancelToken != null) activeConns.put(cancelToken, conn);
        applyPinnedTls(conn, u);
        conn.setConnectTimeout(connectTimeout);
        conn.setReadTimeout(readTimeout);
        conn.setRequestMethod(method);
        conn.setInstanceFollowRedirects(!disableRedirects);
        conn.setUseCaches(false);
        Iterator<String> keys = headers.keys();
        while (keys.hasNext()) {
          String k = keys.next();
          Object v = headers.opt(k);
          if (v == null) continue;
          conn.setRequestProperty(k, String.valueOf(v));
        }
        // A body is sent only for these four methods. For GET or HEAD it is silently ignored.
        if (body != null && (method.equals("POST") || method.equals("PUT")
            || method.equals("PATCH") || method.equals("DELETE"))) {
          conn.setDoOutput(true);
          try (OutputStream out = conn.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
          }
        }
        int code = conn.getResponseCode();
        {
          // Logs only whether Set-Cookie is present, never its value.
          String setCookie = conn.getHeaderField("Set-Cookie");
          Log.i(TAG, "response status=" + code + " set-cookie="
              + (setCookie != null ? "present" : "absent"));
        }
        JsonMap responseHeaders = collectHeaders(conn);
        InputStream stream;
        try { stream = conn.getInputStream(); } catch (Throwable ignored) { stream = conn.getErrorStream(); }
        String resp = readAll(stream);
        // Each response body, including error bodies, goes to StateDefaults.recordResponse before
        // the call resolves.
        StateDefaults.recordResponse(url, resp);
        JsonMap ret = new JsonMap();
        ret.putInt(code, "status");
        ret.putValue(responseHeaders, "headers");
        ret.putString("data", resp);
        call.resolve(ret);
      } catch (Throwable t) {
        rejectRequest(call, t);
      } finally {
        if (cancelToken != null) activeConns.remove(cancelToken);
        if (conn != null) disconnectQuietly(conn);
      }
    });
  }

  /**
   * The method defaults to POST, and the body is sent only for POST. A non-2xx status resolves,
   * not rejects, with saved false and an error snippet. The filename comes from the caller, then
   * Content-Disposition, then "download.bin", each sanitized. Share mode launches a chooser and
   * resolves at once; save mode resolves later in handleDownloadSave.
   */
  @PluginMethod
  public void downloadFile(final PluginCall call) {
    final String url = call.optString("url", null);
    if (url == null || url.isEmpty()) { call.reject("url required", null, null, null); return; }
    final String method = call.optString("method", "POST").toUpperCase();
    final JsonMap headers = call.optJsonMap("headers", new JsonMap());
    final String body = call.optString("body", null);
    final String transport = call.optString("transport", "default");
    final String mode = call.optString("mode", "save");
    final int connectTimeout = call.optInt("connectTimeout", 8000);
    final int readTimeout = call.optInt("readTimeout", 120000);
    final String cancelToken = call.optString("cancelToken", null);
    worker.execute(() -> {
      HttpURLConnection conn = null;
      PinningTrustManager.clearChallenge();
      try {
        if (StateDefaults.isUnsupported(url)) {
          call.reject("unsupported_firmware", null, null, null);
          return;
        }
        Network net = pickTransportNetwork(transport);
        if (net == null) { call.reject("transport_unavailable: " + transport, null, null, null); return; }
        URL u = new URL(url);
        Log.i(TAG, "download " + method + " " + url + " transport=" + transport);
        conn = openOn(net, u, transport);
        if (cancelToken != null) activeConns.put(cancelToken, conn);
        applyPinnedTls(conn, u);
        conn.setConnectTimeout(connectTimeout);
        conn.setReadTimeout(readTimeout);
        conn.setRequestMethod(method);
        conn.setInstanceFollowRedirects(false);
        conn.setUseCaches(false);
        Iterator<String> keys = headers.keys();
        while (keys.hasNext()) {
          String k = keys.next();
          Object v = headers.opt(k);
          if (v == null) continue;
          conn.setRequestProperty(k, String.valueOf(v));
        }
        if (body != null && method.equals("POST")) {
          conn.setDoOutput(true);
          try (OutputStream out = conn.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
          }
        }
        int code = conn.getResponseCode();
        // For example, 204 continues to the save step, while 304 or 404 resolve with the error
        // fields.
        if (code < 200 || code >= 300) {
          InputStream es = conn.getErrorStream();
          if (es == null) es = safeInputStream(conn);
          String errBody = readAll(es);
          JsonMap out = new JsonMap();
          out.putInt(code, "status");
          out.putBoolean("saved", false);
          out.putBoolean("cancelled", false);
          // Keeps at most the first 500 characters of the error body.
          out.putString("error", errBody.length() > 500 ? errBody.substring(0, 500) : errBody);
          call.resolve(out);
          return;
        }
        String name = sanitizeFilename(call.optString("filename", null));
        if (name == null) name = sanitizeFilename(
            filenameFromDisposition(conn.getHeaderField("Content-Disposition")));
        if (name == null) name = "download.bin";
        File dir = new File(getContext().getCacheDir(), "download");
        if (!dir.exists() && !dir.mkdirs()) {
          throw new RuntimeException("could not create download dir");
        }
        // Empties the download cache folder first, so only the newest download stays there.
        File[] prior = dir.listFiles();
        if (prior != null) for (File f : prior) f.delete();
        File out = new File(dir, name);
        long size = 0;
        try (InputStream in = conn.getInputStream();
             OutputStream fos = new BufferedOutputStream(new FileOutputStream(out), 32 * 1024)) {
          byte[] buf = new byte[32 * 1024];
          int n;
          while ((n = in.read(buf)) != -1) { fos.write(buf, 0, n); size += n; }
        }
        Log.i(TAG, "download done status=" + code + " size=" + size);
        String mime = call.optString("mimeType", "application/octet-stream");
        // In share mode the file stays in the cache folder until the next download clears it.
        if ("share".equals(mode)) {
          Uri shareUri = FileProvider.getUriForFile(getContext(),
              getContext().getPackageName() + ".fileprovider", out);
          Intent send = new Intent(Intent.ACTION_SEND);
          send.setType(mime);
          send.putExtra(Intent.EXTRA_STREAM, shareUri);
          send.putExtra(Intent.EXTRA_SUBJECT, name);
          send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
          Intent chooser = Intent.createChooser(send, call.optString("dialogTitle", "Share"));
          chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
          getContext().startActivity(chooser);
          JsonMap outResult = new JsonMap();
          outResult.putInt(code, "status");
          outResult.putBoolean("saved", true);
          outResult.putBoolean("cancelled", false);
          outResult.putLong("size", size);
          outResult.putString("filename", name);
          call.resolve(outResult);
          return;
        }
        // Stored before the picker is posted, so handleDownloadSave finds the file when the result
        // arrives.
        pendingDownload = out;
        pendingDownloadStatus = code;
        Intent save = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        save.addCategory(Intent.CATEGORY_OPENABLE);
        save.setType(mime);
        save.putExtra(Intent.EXTRA_TITLE, name);
        mainHandler.post(new ActivityStartTask(this, call, save));
      } catch (Throwable t) {
        rejectRequest(call, t);
      } finally {
        if (cancelToken != null) activeConns.remove(cancelToken);
        if (conn != null) disconnectQuietly(conn);
      }
    });
  }

  /**
   * The id must come from a pickFile result and must not have been released. Unknown or missing
   * ids reject at once.
   */
  @PluginMethod
  public void uploadFileRange(final PluginCall call) {
    final String id = call.optString("id", null);
    final Uri uri = id != null ? pickedFiles.get(id) : null;
    if (uri == null) {
      call.reject("unknown file id", null, null, null);
      return;
    }
    worker.execute(
        new UploadTask(this, call, uri, 1));
  }

  public static void rejectRequestFor(LanBindPlugin p, PluginCall call, Throwable t) {
    p.rejectRequest(call, t);
  }

  @PluginMethod
  public void bindProcessToTransport(PluginCall call) {
    // Defaults to "lan", unlike the request methods, which default to "default".
    String transport = call.optString("transport", "lan");
    worker.execute(new ActivityStartTask(this, call, transport));
  }

  /**
   * Always resolves bound false, even when there is no ConnectivityManager or the unbind throws.
   */
  @PluginMethod
  public void unbindProcess(PluginCall call) {
    try {
      ConnectivityManager cm = cm();
      if (cm != null) {
        cm.bindProcessToNetwork(null);
        processBound.set(false);
        Log.i(TAG, "unbindProcess: cleared");
      }
    } catch (Throwable t) {
      Log.w(TAG, "unbindProcess failed: " + t.getMessage());
    }
    JsonMap ret = new JsonMap();
    ret.putBoolean("bound", false);
    call.resolve(ret);
  }

  /**
   * A missing or unknown token still resolves. A matched connection is removed here and handed to
   * a new thread, so the request's own finally finds nothing left to remove.
   */
  @PluginMethod
  public void cancelRequest(PluginCall call) {
    String token = call.optString("cancelToken", null);
    if (token == null) {
      call.resolve();
      return;
    }
    HttpURLConnection conn = activeConns.remove(token);
    if (conn != null) {
      new Thread(new ActionRunnable(conn, 6)).start();
    }
    call.resolve();
  }

  /**
   * Clears two separate stores: the java.net default handler, when it is a CookieManager, and the
   * WebView store. Each failure is logged on its own, and the call always resolves.
   * removeAllCookies runs without a completion callback, and flush persists the change.
   */
  @PluginMethod
  public void clearCookies(PluginCall call) {
    try {
      java.net.CookieHandler h = java.net.CookieHandler.getDefault();
      if (h instanceof CookieManager) {
        ((CookieManager) h).getCookieStore().removeAll();
      }
    } catch (Throwable t) {
      Log.w(TAG, "clearCookies (CookieHandler) failed: " + t.getMessage());
    }
    try {
      android.webkit.CookieManager cm = android.webkit.CookieManager.getInstance();
      cm.removeAllCookies(null);
      cm.flush();
    } catch (Throwable t) {
      Log.w(TAG, "clearCookies (WebView) failed: " + t.getMessage());
    }
    call.resolve();
  }

  @PluginMethod
  public void clearWebViewBasicAuth(PluginCall call) {
    // Clears the stored credentials for every host.
    WebViewAuthStore.credentials.clear();
    call.resolve();
  }

  /**
   * Host keys are lowercased. A missing username removes that host's entry, and a missing password
   * is stored as "". The stored value is {username, password}.
   */
  @PluginMethod
  public void setWebViewBasicAuth(PluginCall call) {
    String host = call.optString("host", null);
    if (host == null || host.isEmpty()) {
      call.reject("host is required", null, null, null);
      return;
    }
    String username = call.optString("username", null);
    if (username == null || username.isEmpty()) {
      // No username clears the stored credentials for this host.
      WebViewAuthStore.credentials.remove(host.toLowerCase());
      call.resolve();
      return;
    }
    String password = call.optString("password", "");
    if (!host.isEmpty()) {
      WebViewAuthStore.credentials.put(host.toLowerCase(),
          new String[] {username, password != null ? password : ""});
    }
    call.resolve();
  }

  @PluginMethod
  public void getGatewayAddress(PluginCall call) {
    // Runs on the worker executor because finding the LAN network can wait up to the acquire timeout.
    worker.execute(new GatewayTask(this, call));
  }

  /**
   * Lists every non-loopback IPv4 and IPv6 address on non-VPN Wi-Fi or Ethernet networks, without
   * waiting for a network request. An error part-way leaves a partial or empty list, which still
   * resolves.
   */
  @PluginMethod
  public void getLocalAddresses(PluginCall call) {
    JsonList addresses = new JsonList();
    ConnectivityManager cm = cm();
    if (cm != null) {
      try {
        for (Network n : cm.getAllNetworks()) {
          if (!isWifiOrEthernet(cm, n)) continue;
          LinkProperties lp = cm.getLinkProperties(n);
          if (lp == null) continue;
          for (LinkAddress la : lp.getLinkAddresses()) {
            InetAddress a = la.getAddress();
            if (a == null || a.isLoopbackAddress()) continue;
            String host = a.getHostAddress();
            if (host == null) continue;
            // Drop the IPv6 scope suffix.
            int pct = host.indexOf('%');
            // For example, "fe80::1%wlan0" becomes "fe80::1".
            if (pct >= 0) host = host.substring(0, pct);
            addresses.put(host);
          }
        }
      } catch (Throwable ignored) {}
    }
    JsonMap ret = new JsonMap();
    ret.putValue(addresses, "addresses");
    call.resolve(ret);
  }

  @PluginMethod
  public void openWifiSettings(PluginCall call) {
    try {
      Intent intent;
      // API 29 and later use the panel action; older versions open the full Wi-Fi settings screen.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        intent = new Intent("android.settings.panel.action.WIFI");
      } else {
        intent = new Intent("android.settings.WIFI_SETTINGS");
      }
      Activity activity = getActivity();
      if (activity != null) {
        activity.startActivity(intent);
      } else {
        // Starting an activity from a non-activity context needs NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
      }
      call.resolve();
    } catch (Throwable t) {
      call.reject("cannot open Wi-Fi settings: " + t.getMessage(), null, null, null);
    }
  }

  /**
   * Only checks that url exists; runMultipartUpload reads url and the other options again from the
   * same call once the picker returns through handleUploadPick.
   */
  @PluginMethod
  public void pickAndUploadFile(PluginCall call) {
    String url = call.optString("url", null);
    if (url == null || url.isEmpty()) {
      call.reject("url required", null, null, null);
      return;
    }
    String accept = call.optString("accept", "*/*");
    String type = accept != null && !accept.isEmpty() ? accept : "*/*";
    try {
      Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
      intent.addCategory(Intent.CATEGORY_OPENABLE);
      intent.setType(type);
      startActivityForResult(call, intent, "handleUploadPick");
    } catch (Throwable t) {
      Log.w(TAG, "pickAndUploadFile: cannot open picker: " + t.getMessage());
      call.reject("no file picker available: " + t.getMessage(), null, null, null);
    }
  }

  @PluginMethod
  public void pickFile(PluginCall call) {
    String accept = call.optString("accept", "*/*");
    String type = accept != null && !accept.isEmpty() ? accept : "*/*";
    try {
      Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
      intent.addCategory(Intent.CATEGORY_OPENABLE);
      intent.setType(type);
      // With multiple set, the picker returns ClipData, which handleFilePick reads first.
      if (call.optBoolean("multiple", false)) {
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
      }
      startActivityForResult(call, intent, "handleFilePick");
    } catch (Throwable t) {
      call.reject("no file picker available: " + t.getMessage(), null, null, null);
    }
  }

  /**
   * Returns null for a null or unknown id.
   */
  public Uri pickedFileUri(String id) {
    if (id != null) return pickedFiles.get(id);
    return null;
  }

  /**
   * Always resolves; unknown ids are ignored.
   */
  @PluginMethod
  public void releaseFile(PluginCall call) {
    String id = call.optString("id", null);
    if (id != null) pickedFiles.remove(id);
    call.resolve();
  }

  /**
   * Decodes the Base64 into cache/share/filename and opens a share chooser through the app's
   * FileProvider. A file with the same name is overwritten. The call resolves with the absolute
   * path after the chooser starts.
   */
  @PluginMethod
  public void shareFile(final PluginCall call) {
    final String filename = call.optString("filename", "share.bin");
    final String base64 = call.optString("base64", null);
    final String mimeType = call.optString("mimeType", "application/octet-stream");
    final String dialogTitle = call.optString("dialogTitle", "Share");
    if (base64 == null || base64.isEmpty()) {
      call.reject("base64 required", null, null, null);
      return;
    }
    worker.execute(() -> {
      try {
        File dir = new File(getContext().getCacheDir(), "share");
        if (!dir.exists() && !dir.mkdirs()) {
          throw new RuntimeException("could not create share dir");
        }
        File file = new File(dir, filename);
        String dirPath = dir.getCanonicalPath() + File.separator;
        // The canonical-path prefix check rejects names that leave the share folder, such as
        // "../x". The trailing separator also stops a sibling folder like "share2" from passing.
        if (!file.getCanonicalPath().startsWith(dirPath)) {
          throw new RuntimeException("invalid filename");
        }
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        try (FileOutputStream fos = new FileOutputStream(file)) {
          fos.write(bytes);
        }
        String authority = getContext().getPackageName() + ".fileprovider";
        Uri shareUri = FileProvider.getUriForFile(getContext(), authority, file);
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType(mimeType);
        send.putExtra(Intent.EXTRA_STREAM, shareUri);
        send.putExtra(Intent.EXTRA_SUBJECT, filename);
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(send, dialogTitle);
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        getContext().startActivity(chooser);
        JsonMap ret = new JsonMap();
        ret.putString("path", file.getAbsolutePath());
        call.resolve(ret);
      } catch (Throwable t) {
        Log.w(TAG, "shareFile failed: " + t.getMessage());
        call.reject("share failed: " + t.getMessage(), null, null, null);
      }
    });
  }

  @PluginMethod
  public void trustCertificate(PluginCall call) {
    String hostPort = call.optString("hostPort", null);
    String spki = call.optString("spki", null);
    if (hostPort == null || hostPort.isEmpty() || spki == null || spki.isEmpty()) {
      call.reject("hostPort and spki are required", null, null, null);
      return;
    }
    // addedAt is the current time. notAfter must be a JSON number, or it is stored as 0.
    CertPinStore.put(getContext(),
        new CertPinStore.Pin(hostPort, spki, call.optString("fingerprint", ""),
            call.optString("subject", ""), call.optString("issuer", ""),
            numberArg(call, "notAfter", 0L), System.currentTimeMillis()));
    // Clearing the factory cache makes the next connection build its TLS setup from the updated
    // pins.
    PinningTrustManager.clearFactoryCache();
    Log.i(TAG, "trusted certificate for ".concat(hostPort));
    call.resolve();
  }

  /**
   * hostPort takes precedence over host. With hostPort, removed is reported as 1 whether or not a
   * pin existed; with host, the count comes from CertPinStore.forgetHost.
   */
  @PluginMethod
  public void forgetCertificate(PluginCall call) {
    String hostPort = call.optString("hostPort", null);
    String host = call.optString("host", null);
    int removed;
    if (hostPort != null && !hostPort.isEmpty()) {
      CertPinStore.forget(getContext(), hostPort);
      removed = 1;
    } else {
      if (host == null || host.isEmpty()) {
        call.reject("hostPort or host is required", null, null, null);
        return;
      }
      removed = CertPinStore.forgetHost(getContext(), host);
    }
    PinningTrustManager.clearFactoryCache();
    JsonMap ret = new JsonMap();
    ret.putInt(removed, "removed");
    call.resolve(ret);
  }

  /**
   * Returns every stored pin with the same fields a challenge carries, plus addedAt.
   */
  @PluginMethod
  public void listTrustedCertificates(PluginCall call) {
    JsonList certs = new JsonList();
    for (CertPinStore.Pin pin : CertPinStore.list(getContext())) {
      JsonMap entry = new JsonMap();
      entry.putString("hostPort", pin.hostPort);
      entry.putString("spki", pin.spki);
      entry.putString("fingerprint", pin.fingerprint);
      entry.putString("subject", pin.subject);
      entry.putString("issuer", pin.issuer);
      entry.putLong("notAfter", pin.notAfter);
      entry.putLong("addedAt", pin.addedAt);
      certs.put(entry);
    }
    JsonMap ret = new JsonMap();
    ret.putValue(certs, "certificates");
    call.resolve(ret);
  }

  /**
   * id and url are checked on the calling thread. The URL check, network pick and socket open run
   * on a new executor, and the result comes back through WebSocketOpenCallback rather than here.
   */
  @PluginMethod
  public void wsOpen(final PluginCall call) {
    final String id = call.optString("id", null);
    final String url = call.optString("url", null);
    if (id == null || id.isEmpty() || url == null || url.isEmpty()) {
      call.reject("id and url required", null, null, null);
      return;
    }
    final String transport = call.optString("transport", "default");
    final JsonMap headers = call.optJsonMap("headers", new JsonMap());
    final int connectTimeout = call.optInt("connectTimeout", 8000);
    worker.execute(() -> {
      if (StateDefaults.isUnsupported(url)) {
        call.reject("unsupported_firmware", null, null, null);
        return;
      }
      Network net = pickTransportNetwork(transport);
      if (net == null) {
        call.reject("transport_unavailable: " + transport, null, null, null);
        return;
      }
      HashMap<String, String> requestHeaders = new HashMap<>();
      Iterator<String> keys = headers.keys();
      while (keys.hasNext()) {
        String k = keys.next();
        Object v = headers.opt(k);
        if (v != null) requestHeaders.put(k, String.valueOf(v));
      }
      Log.i(TAG, "wsOpen " + url + " transport=" + transport + " ip=" + describeNetwork(net));
      webSockets.open(id, net, transport, url, requestHeaders, connectTimeout,
          new WebSocketOpenCallback(this, call));
    });
  }

  @PluginMethod
  public void wsSend(PluginCall call) {
    String id = call.optString("id", null);
    String data = call.optString("data", null);
    if (id == null || data == null) {
      call.reject("id and data required", null, null, null);
      return;
    }
    // data is Base64 text without line wrapping, decoded to raw bytes. sent reflects what
    // webSockets.send reports for that id.
    boolean sent = webSockets.send(id, Base64.decode(data, Base64.NO_WRAP));
    JsonMap ret = new JsonMap();
    ret.putBoolean("sent", sent);
    call.resolve(ret);
  }

  @PluginMethod
  public void wsClose(PluginCall call) {
    String id = call.optString("id", null);
    if (id != null) {
      // Defaults to close code 1000 with an empty reason. A missing id resolves without closing
      // anything.
      webSockets.close(id, call.optInt("code", 1000), call.optString("reason", ""));
    }
    call.resolve();
  }
}
