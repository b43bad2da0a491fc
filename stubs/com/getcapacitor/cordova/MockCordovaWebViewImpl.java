/*
 * Stand-in for Capacitor's Cordova web view (its AAR is not served here): wraps the Bridge's
 * WebView and owns an empty Cordova plugin manager; its lifecycle hooks have no plugins to tell.
 */
package com.getcapacitor.cordova;

import android.content.Context;
import android.webkit.WebView;

import java.util.Map;

import unnamed.CapacitorConfig;
import unnamed.PluginManager;

public class MockCordovaWebViewImpl {
    public final Context context;
    public final PluginManager pluginManager = new PluginManager();
    public WebView webView;

    public MockCordovaWebViewImpl(Context context) {
        this.context = context;
    }

    public void init(MockCordovaInterfaceImpl cordovaInterface, Map<String, String> preferences, CapacitorConfig config, WebView webView) {
        this.webView = webView;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public void handleDestroy() {
    }

    public void onNewIntent(android.content.Intent intent) {
    }

    public void handlePause(boolean keepRunning) {
    }

    public void handleResume(boolean keepRunning) {
    }

    public void handleStart() {
    }

    public void handleStop() {
    }
}
