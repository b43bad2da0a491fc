/*
 * Hosts the app's web UI as a Capacitor bridge activity. onCreate registers the app's own plugin
 * classes, then initBridge inflates the WebView layout, merges in plugin classes loaded from
 * assets, wires a Cordova layer and builds the Bridge, after which the window is made edge to
 * edge. Each later lifecycle callback goes to every entry in bridge.plugins and, when present, to
 * the Cordova web view, and is skipped while bridge is null. The last plugin call is written to
 * the instance-state Bundle and rebuilt by the next initBridge, so a call waiting on an activity
 * result can outlive recreation.
 */
package net.privarix.app;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.capacitorjs.plugins.app.AppPlugin;
import com.getcapacitor.CapacitorWebView;
import com.getcapacitor.cordova.MockCordovaInterfaceImpl;
import com.getcapacitor.cordova.MockCordovaWebViewImpl;

import java.util.ArrayList;

import org.json.JSONException;

import unnamed.AppPluginHolder;
import unnamed.AppCompatSavedStateProvider;
import unnamed.AppState;
import unnamed.Bridge;
import unnamed.BridgeWebViewClient;
import unnamed.CapacitorConfig;
import unnamed.CapacitorSetup;
import unnamed.ContextListener;
import unnamed.Logger;
import unnamed.DisplayCutoutHelper;
import unnamed.EdgeToEdgeHelper;
import unnamed.HostActivity;
import unnamed.JsonMap;
import unnamed.PluginBase;
import unnamed.PluginCall;
import unnamed.PluginEntry;
import unnamed.PluginLoadException;
import unnamed.PluginLoader;
import unnamed.PluginManager;
import unnamed.PluginRegistry;

public class MainActivity extends HostActivity {

    public static final int DEFAULT_FLAGS = 0;
    /**
     * Number of onStart calls not yet matched by onStop; the app is marked inactive only when it
     * falls back to 0. It rises even while bridge is null but falls only once a bridge exists, and
     * is clamped at 0.
     */
    public int startedCount = 0;

    /**
     * Stays null when the WebView layout could not be inflated; every handler below checks for
     * that and then does no plugin work.
     */
    public Bridge bridge;
    /**
     * Holds the plugin class list, the saved-state Bundle and the owning activity, all read back
     * by initBridge.
     */
    public final PluginRegistry pluginRegistry;
    /**
     * Appended to the plugin list in initBridge, after the classes loaded from assets.
     */
    public final ArrayList<Class<? extends PluginBase>> extraPluginClasses;

    /**
     * Registers the appcompat saved-state provider and a context listener at construction, before
     * onCreate can run.
     */
    public MainActivity() {
        savedStateRegistryController.registry.registerProvider("androidx:appcompat", new AppCompatSavedStateProvider(this));
        addContextListener(new ContextListener(this));
        extraPluginClasses = new ArrayList<>();
        pluginRegistry = new PluginRegistry(this);
    }

    /**
     * Only takes effect before initBridge, which passes this same list to the Bridge.
     */
    public final void addPlugin(Class plugin) {
        pluginRegistry.pluginClasses.add(plugin);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (bridge == null) {
            return;
        }
        // A request code with no plugin entry belongs to a Cordova plugin or to the activity
        // itself.
        PluginEntry entry = bridge.findPluginEntry(requestCode);
        if (entry != null && entry.plugin != null) {
            // After recreation the plugin has no saved call, but initBridge may have rebuilt
            // bridge.lastPluginCall; attaching it here lets the plugin answer the original call.
            if (entry.plugin.getSavedCall() == null && bridge.lastPluginCall != null) {
                entry.plugin.saveCall(bridge.lastPluginCall);
            }
            entry.plugin.handleOnActivityResult(requestCode, resultCode, intent);
            // Cleared so a later result cannot be matched to the same call again.
            bridge.lastPluginCall = null;
        } else {
            Logger.log("Unable to find a Capacitor plugin to handle requestCode, trying Cordova plugins " + requestCode);
            // Reaches the framework only when Cordova did not consume the result.
            if (!this.bridge.cordovaInterface.onActivityResult(requestCode, resultCode, intent)) {
                super.onActivityResult(requestCode, resultCode, intent);
            }
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (this.bridge == null) {
            return;
        }
        for (PluginEntry entry : this.bridge.plugins.values()) {
            entry.plugin.handleOnConfigurationChanged(newConfig);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // These must be queued before initBridge, which reads the class list when it builds the
        // bridge.
        this.addPlugin(LanBindPlugin.class);
        this.addPlugin(StatusBarStylePlugin.class);
        this.addPlugin(OrientationPlugin.class);
        this.addPlugin(TailscalePlugin.class);
        this.addPlugin(CrashReportPlugin.class);
        this.addPlugin(AppCheckPlugin.class);
        this.addPlugin(RrAppdPlugin.class);
        // initBridge also runs super.onCreate, so it has to come before the window and view work
        // below.
        this.initBridge(savedInstanceState);
        Window window = this.getWindow();

        // Each branch lays content out behind the system bars: helpers for API 35 and API 30, the
        // legacy layout flags below that.
        if (Build.VERSION.SDK_INT >= 35) {
            EdgeToEdgeHelper.applyApi35(window);
        } else if (Build.VERSION.SDK_INT >= 30) {
            EdgeToEdgeHelper.applyApi30(window);
        } else {
            View decorView = window.getDecorView();
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | (View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN));
        }

        // Transparent bars let the content drawn behind them show through.
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);

        if (Build.VERSION.SDK_INT >= 29) {
            DisplayCutoutHelper.applyShortEdges(window);
        }

        // Null when initBridge fell back to the no-WebView layout, in which case the settings
        // below are skipped.
        WebView webView = this.bridge != null ? this.bridge.webView : null;

        if (webView != null) {
            webView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
            WebSettings settings = webView.getSettings();
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);

            // Installs a BridgeWebViewClient bound to this activity and bridge in place of the
            // WebView's current client.
            webView.setWebViewClient(new BridgeWebViewClient(this, this.bridge));
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        if (bridge != null) {
            // Plugins are told first; then the bridge's handler thread is stopped with quitSafely,
            // which still runs messages already due, and the Cordova web view is torn down last.
            for (PluginEntry entry : bridge.plugins.values()) {
                entry.plugin.handleOnDestroy();
            }
            bridge.handlerThread.quitSafely();
            if (bridge.cordovaWebView != null) {
                bridge.cordovaWebView.handleDestroy();
            }
            Logger.log("App destroyed");
        }
    }

    @Override
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (bridge != null) {
            WebView webview = bridge.webView;
            // Child views are removed before destroy; the WebView cannot be used after this.
            webview.removeAllViews();
            webview.destroy();
        }
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (bridge != null) {
            // Every plugin sees the intent before the Cordova web view does; initBridge also sends
            // the launch intent through here.
            for (PluginEntry entry : bridge.plugins.values()) {
                entry.plugin.handleOnNewIntent(intent);
            }
            if (bridge.cordovaWebView != null) {
                bridge.cordovaWebView.onNewIntent(intent);
            }
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        if (this.bridge != null) {
            for (PluginEntry entry : this.bridge.plugins.values()) {
                entry.plugin.handleOnPause();
            }

            if (this.bridge.cordovaWebView != null) {
                // Cordova keeps running in the background when KeepRunning is true (the default)
                // or an activity result callback is still pending, so that callback is not dropped
                // during the pause.
                boolean keepRunning = this.bridge.config.getBoolean("KeepRunning", true) || this.bridge.cordovaInterface.getActivityResultCallback() != null;
                this.bridge.cordovaWebView.handlePause(keepRunning);
            }

            Logger.log("App paused");
        }

    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (bridge != null) {
            // With no plugin entry the result goes to Cordova, and on to the framework when
            // Cordova does not claim it or throws a JSONException.
            PluginEntry entry = bridge.findPluginEntry(requestCode);
            if (entry == null) {
                Logger.log("Unable to find a Capacitor plugin to handle permission requestCode, trying Cordova plugins " + requestCode);
                boolean result = false;
                try {
                    result = bridge.cordovaInterface.handlePermissionResult(requestCode, permissions, grantResults);
                } catch (JSONException e) {
                    Logger.log("Error on Cordova plugin permissions request " + e.getMessage());
                }
                if (!result) {
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
            } else {
                entry.plugin.handleRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    public final void onRestart() {
        super.onRestart();
        if (bridge != null) {
            for (PluginEntry entry : bridge.plugins.values()) {
                entry.plugin.handleOnRestart();
            }
            Logger.log("App restarted");
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (this.bridge != null) {
            // Marks the app active on every resume, while onStop marks it inactive only when
            // startedCount reaches 0.
            AppState appState = this.bridge.appState;
            appState.active = true;
            AppPluginHolder listener = appState.statusChangeListener;
            // The status listener is notified before the plugins' own resume hooks run.
            if (listener != null) {
                AppPlugin.notifyStateChange(listener.plugin, Boolean.TRUE);
            }

            for (PluginEntry entry : this.bridge.plugins.values()) {
                entry.plugin.handleOnResume();
            }

            if (this.bridge.cordovaWebView != null) {
                // Unlike onPause, only the KeepRunning setting (default true) is passed here.
                this.bridge.cordovaWebView.handleResume(this.bridge.config.getBoolean("KeepRunning", true));
            }

            Logger.log("App resumed");
        }

    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (bridge != null) {
            Logger.log("Saving instance state!");
            // Only the last plugin call is saved, and only when its plugin returns a non-null
            // state Bundle; initBridge reads back the four keys written below.
            PluginCall lastCall = bridge.lastPluginCall;
            if (lastCall != null) {
                String pluginId = lastCall.pluginId;
                String methodName = lastCall.methodName;
                PluginEntry entry = bridge.plugins.get(pluginId);

                // If the plugin id no longer resolves, nothing is saved.
                if (entry == null) {
                    return;
                }

                Bundle pluginState = entry.plugin.saveInstanceState();
                if (pluginState != null) {
                    outState.putString("capacitorLastActivityPluginId", pluginId);
                    outState.putString("capacitorLastActivityPluginMethod", methodName);
                    // Options are stored as JSON text and parsed again on restore.
                    outState.putString("capacitorLastPluginCallOptions", lastCall.options.toString());
                    outState.putBundle("capacitorLastPluginCallBundle", pluginState);
                } else {
                    Logger.warn("Couldn't save last " + pluginId + "'s Plugin " + methodName + " call");
                }
            }
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Counted even while bridge is null; see startedCount.
        ++this.startedCount;
        if (bridge != null) {
            for (PluginEntry entry : bridge.plugins.values()) {
                entry.plugin.handleOnStart();
            }

            if (bridge.cordovaWebView != null) {
                bridge.cordovaWebView.handleStart();
            }
            Logger.log("App started");
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        if (this.bridge != null) {
            // Example: after two starts and one stop the count is 1 and the app stays active; the
            // next stop gives 0 and marks it inactive; one more stop would give -1, which is
            // clamped to 0.
            --this.startedCount;
            this.startedCount = Math.max(0, this.startedCount);
            if (this.startedCount == 0) {
                AppState appState = this.bridge.appState;
                appState.active = false;
                AppPluginHolder listener = appState.statusChangeListener;
                if (listener != null) {
                    AppPlugin.notifyStateChange(listener.plugin, Boolean.FALSE);
                }
            }

            for (PluginEntry entry : this.bridge.plugins.values()) {
                entry.plugin.handleOnStop();
            }

            if (this.bridge.cordovaWebView != null) {
                this.bridge.cordovaWebView.handleStop();
            }

            Logger.log("App stopped");
        }
    }

    /**
     * Calls super.onCreate itself, so onCreate reaches the framework only through this method.
     */
    public final void initBridge(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pluginRegistry.savedState = savedInstanceState;
        // This is the registry's own list, not a copy, so the addAll calls below also grow
        // pluginRegistry.pluginClasses.
        ArrayList plugins = pluginRegistry.pluginClasses;

        getApplication().setTheme(R.style.AppTheme_NoActionBar);
        setTheme(R.style.AppTheme_NoActionBar);

        boolean loadWebView = true;

        // If the bridge layout cannot be inflated, the no-WebView layout is shown and bridge stays
        // null.
        try {
            setContentView(R.layout.capacitor_bridge_layout_main);
        } catch (Exception ex) {
            loadWebView = false;
        }

        if (!loadWebView) {
            setContentView(R.layout.no_webview);
        } else {
            PluginLoader loader = new PluginLoader(getAssets(), 23);
            // A load failure is logged, and startup goes on with only the classes already in the
            // list.
            try {
                ArrayList autoPlugins = loader.loadPluginClasses();
                plugins.addAll(autoPlugins);
            } catch (PluginLoadException ex) {
                Logger.error("Error loading plugins.", ex);
            }
            Logger.log("Starting BridgeActivity");

            // Extra classes come after both the addPlugin classes and the loaded ones.
            plugins.addAll(extraPluginClasses);

            CapacitorSetup capacitorSetup = new CapacitorSetup();
            MainActivity activity = (MainActivity) pluginRegistry.activity;
            capacitorSetup.attachContext(activity.getApplicationContext());

            CapacitorConfig config = capacitorSetup.config;

            MockCordovaInterfaceImpl cordovaInterface = new MockCordovaInterfaceImpl(activity);

            savedInstanceState = pluginRegistry.savedState;

            if (savedInstanceState != null) {
                // Cordova's saved state is restored before its web view is initialised.
                cordovaInterface.restoreInstanceState(savedInstanceState);
            }

            WebView webView = activity.findViewById(R.id.webview);
            MockCordovaWebViewImpl cordovaWebView = new MockCordovaWebViewImpl(activity.getApplicationContext());
            // The Cordova web view wraps the same WebView the Bridge gets, and its plugin manager
            // is shared with the Bridge.
            cordovaWebView.init(cordovaInterface, capacitorSetup.preferences, config, webView);

            PluginManager cordovaPluginManager = cordovaWebView.getPluginManager();
            cordovaInterface.onCordovaInit(cordovaPluginManager);
            Bridge bridge = new Bridge(
                (MainActivity) pluginRegistry.activity,
                webView,
                plugins,
                pluginRegistry.webViewPlugins,
                cordovaInterface,
                cordovaPluginManager,
                config
            );

            if (webView instanceof CapacitorWebView) {
                ((CapacitorWebView) webView).setBridge(bridge);
            }
            bridge.cordovaWebView = cordovaWebView;
            bridge.cordovaPluginList = pluginRegistry.cordovaPlugins;
            // Rebuilds the call that onSaveInstanceState stored, with callback id "-1"; it is kept
            // only when its options parse as JSON, and the plugin's state Bundle is restored
            // separately even when options are missing.
            if (savedInstanceState != null) {
                String pluginId = savedInstanceState.getString("capacitorLastActivityPluginId");
                String method = savedInstanceState.getString("capacitorLastActivityPluginMethod");
                String serializedOptions = savedInstanceState.getString("capacitorLastPluginCallOptions");
                if (pluginId != null) {
                    if (serializedOptions != null) {
                        try {
                            JsonMap options = new JsonMap(serializedOptions);
                            PluginCall call = new PluginCall(bridge.callbackHandler, pluginId, "-1", method, options);

                            bridge.lastPluginCall = call;
                        } catch (JSONException exception) {
                            Logger.error("Unable to restore plugin call, unable to parse persisted JSON object", exception);
                        }
                    }

                    Bundle bundle = savedInstanceState.getBundle("capacitorLastPluginCallBundle");
                    PluginEntry plugin = bridge.plugins.get(pluginId);

                    // Needs both the saved Bundle and a plugin still registered under the saved
                    // id.
                    if (bundle != null && plugin != null) {
                        plugin.plugin.restoreState(bundle);
                    } else {
                        Logger.warn("Unable to restore last plugin call");
                    }
                }
            }
            // Assigned before onNewIntent, which does nothing while bridge is null, so the launch
            // intent reaches the plugins as a new intent.
            this.bridge = bridge;
            onNewIntent(getIntent());
        }
    }

}
