/*
 * Stand-in for Capacitor's Cordova interface (its AAR is not served here). The app ships no
 * Cordova plugins, so no activity or permission result is ever claimed and no callback waits.
 */
package com.getcapacitor.cordova;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;

import unnamed.PluginManager;

public class MockCordovaInterfaceImpl {
    public final Activity activity;
    public PluginManager pluginManager;

    public MockCordovaInterfaceImpl(Activity activity) {
        this.activity = activity;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
        return false;
    }

    public boolean handlePermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        return false;
    }

    public Object getActivityResultCallback() {
        return null;
    }

    public void restoreInstanceState(Bundle savedInstanceState) {
    }

    public void onCordovaInit(PluginManager pluginManager) {
        this.pluginManager = pluginManager;
    }
}
