/*
 * Joins the page and the plugins. Each plugin class is registered under its @CapacitorPlugin
 * name; the page posts {callbackId, pluginId, methodName, options} to the "androidBridge"
 * JavaScript interface, the method runs on handlerThread, and replies and events go back to the
 * page as window.Capacitor.fromNative(message) on the main thread.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.getcapacitor.cordova.MockCordovaInterfaceImpl;
import com.getcapacitor.cordova.MockCordovaWebViewImpl;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * The constructor builds appUrl from the config and starts handlerThread. It then registers each
 * plugin class, and only after that exposes itself to the page and loads appUrl, so plugins are
 * loaded before the page can post to them. postMessage parses a call, finds its plugin entry and
 * method, and runs the method on taskHandler, rejecting failures through the call. sendToPage
 * moves replies to the main thread. The plugins map keeps registration order, and findPluginEntry
 * and pluginName search it linearly.
 */
public class Bridge {
    public static final String JS_INTERFACE = "androidBridge";

    public final HostActivity activity;
    public final Context context;
    public final WebView webView;
    public final CapacitorConfig config;
    public final MockCordovaInterfaceImpl cordovaInterface;
    public final PluginManager cordovaPluginManager;
    /**
     * A later plugin with an already used name replaces the earlier entry but keeps the earlier
     * position in the order.
     */
    public final Map<String, PluginEntry> plugins = new LinkedHashMap<>();
    public final ArrayList<WebViewListener> webViewListeners;
    /**
     * postMessage posts every call to this single thread, so the page's calls run one at a time in
     * the order they were posted.
     */
    public final HandlerThread handlerThread = new HandlerThread("CapacitorPlugins");
    public final Handler taskHandler;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Replies to plugin calls go through this bridge. */
    public final Bridge callbackHandler = this;
    public final AppState appState = new AppState();
    public final String appUrl;
    public final AllowedOrigins allowedOrigins;
    public final WebViewLocalServer localServer;
    public HashMap<String, PluginCall> savedCalls = new HashMap<>();
    public PluginCall lastPluginCall;
    public MockCordovaWebViewImpl cordovaWebView;
    public ArrayList cordovaPluginList;

    public Bridge(HostActivity activity, WebView webView, List<Class<? extends PluginBase>> pluginClasses, ArrayList<WebViewListener> webViewPlugins,
                  MockCordovaInterfaceImpl cordovaInterface, PluginManager cordovaPluginManager, CapacitorConfig config) {
        this.activity = activity;
        this.context = activity;
        this.webView = webView;
        this.webViewListeners = webViewPlugins;
        this.cordovaInterface = cordovaInterface;
        this.cordovaPluginManager = cordovaPluginManager;
        this.config = config;
        this.appUrl = config.getServerString("androidScheme", "https") + "://" + config.getServerString("hostname", "localhost");
        this.allowedOrigins = new AllowedOrigins(config.getAllowNavigation());
        this.localServer = new WebViewLocalServer(activity.getAssets(), Uri.parse(appUrl).getHost());
        // The thread must be started before getLooper, which returns null for a thread that is not
        // running.
        handlerThread.start();
        taskHandler = new Handler(handlerThread.getLooper());
        for (Class<? extends PluginBase> pluginClass : pluginClasses) {
            registerPlugin(pluginClass);
        }
        // The interface is added before loadUrl, so the page already has it on its first load.
        webView.addJavascriptInterface(this, JS_INTERFACE);
        webView.loadUrl(appUrl + "/");
    }

    /**
     * Construction failures are logged and nothing is registered. If load throws, the entry was
     * already put in plugins and stays there.
     */
    private void registerPlugin(Class<? extends PluginBase> pluginClass) {
        CapacitorPlugin annotation = pluginClass.getAnnotation(CapacitorPlugin.class);
        if (annotation == null) {
            Logger.warn("Plugin " + pluginClass.getName() + " has no @CapacitorPlugin name");
            return;
        }
        try {
            PluginBase plugin = pluginClass.getDeclaredConstructor().newInstance();
            // bridge is set before load so the plugin can already use the bridge while loading.
            plugin.bridge = this;
            PluginEntry entry = new PluginEntry(annotation.name(), plugin);
            plugins.put(annotation.name(), entry);
            plugin.load();
        } catch (Exception e) {
            Logger.error("Unable to load plugin " + pluginClass.getName(), e);
        }
    }

    /** The entry whose annotation lists requestCode, or whose plugin waits on an activity result. */
    public PluginEntry findPluginEntry(int requestCode) {
        // Entries are checked in registration order. For ACTIVITY_REQUEST_CODE, an earlier entry
        // with a pending activityCallbackName wins over a later entry that lists the code. The
        // annotation is never null here, because registerPlugin skips classes without it.
        for (PluginEntry entry : plugins.values()) {
            for (int code : entry.plugin.getClass().getAnnotation(CapacitorPlugin.class).requestCodes()) {
                if (code == requestCode) {
                    return entry;
                }
            }
            if (requestCode == PluginBase.ACTIVITY_REQUEST_CODE && entry.plugin.activityCallbackName != null) {
                return entry;
            }
        }
        return null;
    }

    public String pluginName(PluginBase plugin) {
        for (PluginEntry entry : plugins.values()) {
            if (entry.plugin == plugin) {
                return entry.name;
            }
        }
        return null;
    }

    /** The page's error page from the config's server.errorPath, or null. */
    public String getErrorUrl() {
        String path = config.getServerString("errorPath", null);
        // errorPath "error.html" gives appUrl + "/error.html"; a leading slash is not stripped, so
        // "/error.html" gives a double slash.
        return path == null ? null : appUrl + "/" + path;
    }

    /** Entry point of the page: one call as JSON text. */
    @JavascriptInterface
    public void postMessage(String message) {
        // WebView calls this on a background thread, not the main thread. Only parsing and lookup
        // happen here; the plugin method itself is posted to taskHandler.
        PluginCall call;
        try {
            JsonMap json = new JsonMap(message);
            JsonMap options = json.optJsonMap("options");
            call = new PluginCall(this, json.optString("pluginId"), json.optString("callbackId"), json.optString("methodName"), options);
        } catch (JSONException e) {
            Logger.error("Unreadable message from the page", e);
            return;
        }
        PluginEntry entry = plugins.get(call.pluginId);
        // The method lookup is skipped when entry is null. Both kinds of unknown target are
        // rejected at once on this thread with code UNIMPLEMENTED.
        Method method = entry == null ? null : entry.methods.get(call.methodName);
        if (entry == null) {
            call.reject("\"" + call.pluginId + "\" plugin is not implemented on android", "UNIMPLEMENTED", null, null);
            return;
        }
        if (method == null) {
            call.reject("No method " + call.methodName + " in plugin " + call.pluginId, "UNIMPLEMENTED", null, null);
            return;
        }
        taskHandler.post(() -> {
            try {
                method.invoke(entry.plugin, call);
            } catch (InvocationTargetException e) {
                // InvocationTargetException wraps what the plugin method threw, so the cause gives
                // the message. A cause that is an Error is passed without an exception object.
                Throwable cause = e.getCause();
                call.reject(String.valueOf(cause), null, cause instanceof Exception ? (Exception) cause : null, null);
            } catch (IllegalAccessException e) {
                call.reject(String.valueOf(e), null, e, null);
            }
        });
    }

    /** Hands a reply or event to the page on the main thread. */
    public void sendToPage(JsonMap message) {
        // The message's string form is pasted into the script as the argument of fromNative.
        String js = "window.Capacitor.fromNative(" + message + ")";
        // WebView must be driven from the main thread, so the script is posted to mainHandler. The
        // script's result is ignored through the null callback.
        mainHandler.post(() -> webView.evaluateJavascript(js, null));
    }
}
