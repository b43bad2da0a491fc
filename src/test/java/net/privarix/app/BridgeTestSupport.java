/*
 * Starts MainActivity and talks to its Bridge as the page does.
 */
package net.privarix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;

import unnamed.Bridge;

@RunWith(RobolectricTestRunner.class)
public abstract class BridgeTestSupport {
    private static final AtomicInteger ids = new AtomicInteger();
    private static final String PREFIX = "window.Capacitor.fromNative(";

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected final List<JSONObject> events = new ArrayList<>();
    private final List<JSONObject> replies = new ArrayList<>();
    private String lastSeen;

    @Before
    public void startActivity() {
        // Robolectric's default network lacks the capabilities of a device online over Wi-Fi.
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** Ends the activity as the system does, so its plugins let go of their threads. */
    @After
    public void destroyActivity() {
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    /** Posts one call and returns its reply {callbackId, pluginId, methodName, success, data|error}. */
    protected JSONObject call(String pluginId, String method, JSONObject options) throws Exception {
        return await(post(pluginId, method, options));
    }

    /** Posts one call as the page does and returns its callback id. */
    protected String post(String pluginId, String method, JSONObject options) throws Exception {
        String callbackId = String.valueOf(ids.incrementAndGet());
        JSONObject message = new JSONObject().put("callbackId", callbackId).put("pluginId", pluginId)
            .put("methodName", method).put("options", options == null ? new JSONObject() : options);
        activity.bridge.postMessage(message.toString());
        return callbackId;
    }

    /** Adds the page's listener for each event, as the page does before it expects them. */
    protected void listen(String pluginId, String... eventNames) throws Exception {
        for (String eventName : eventNames) {
            call(pluginId, "addListener", new JSONObject().put("eventName", eventName));
        }
    }

    /** Waits for the reply to a posted call. */
    protected JSONObject await(String callbackId) throws Exception {
        long end = SystemClock.uptimeMillis() + 20000;
        for (;;) {
            for (JSONObject reply : replies) {
                if (callbackId.equals(reply.optString("callbackId"))) {
                    replies.remove(reply);
                    return reply;
                }
            }
            if (SystemClock.uptimeMillis() > end) {
                throw new AssertionError("no reply to call " + callbackId);
            }
            pump(10);
        }
    }

    /** Waits for the activity that a call starts for a result, and answers it. */
    protected Intent answerActivity(int resultCode, Intent data) throws Exception {
        for (int i = 0; i < 2000; i++) {
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            if (started != null) {
                shadowOf(activity).receiveResult(started.intent, resultCode, data);
                return started.intent;
            }
            pump(10);
        }
        throw new AssertionError("no activity started");
    }

    /** Runs the main looper for about ms milliseconds, collecting what is sent to the page. */
    protected void pump(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        do {
            while (!looper.isIdle()) {
                looper.runOneTask();
                collect();
            }
            Thread.sleep(5);
            ShadowSystemClock.advanceBy(Duration.ofMillis(5));
        } while (System.currentTimeMillis() < end);
    }

    private void collect() throws Exception {
        WebView webView = activity.bridge.webView;
        ShadowWebView shadow = shadowOf(webView);
        String js = shadow.getLastEvaluatedJavascript();
        if (js == null || js == lastSeen || !js.startsWith(PREFIX)) {
            return;
        }
        lastSeen = js;
        JSONObject message = new JSONObject(js.substring(PREFIX.length(), js.length() - 1));
        (message.has("eventName") ? events : replies).add(message);
    }

    /** A TLS context for a loopback server with a new self-signed certificate (keytool). */
    protected SSLContext selfSignedTls() throws Exception {
        File keys = new File(activity.getCacheDir(), "server.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "EC",
            "-alias", "s", "-dname", "CN=router", "-storetype", "PKCS12", "-keystore", keys.getPath(),
            "-storepass", "secret", "-keypass", "secret", "-validity", "2").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keys)) {
            store.load(in, "secret".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, "secret".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        return tls;
    }

    /** Trusts the certificate of a cert_untrusted (LanBind) or tls_untrusted (RrAppd) challenge. */
    protected void trust(JSONObject challenge) throws Exception {
        assertTrue(call("LanBind", "trustCertificate", new JSONObject().put("hostPort", challenge.getString("hostPort"))
            .put("spki", challenge.getString("spki"))).getBoolean("success"));
    }

    protected Bridge bridge() {
        return activity.bridge;
    }
}
