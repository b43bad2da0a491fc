/*
 * Base of every plugin the Bridge registers: reaches the bridge, activity and context, sends
 * events to the page, keeps one saved call, and starts activities whose results come back to a
 * method marked @ActivityCallback, named when the activity was started.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PluginBase {
    /** Request code of activities started by startActivityForResult. */
    public static final int ACTIVITY_REQUEST_CODE = 0x5a17;

    public Bridge bridge;
    public PluginCall savedCall;
    /** Callback ids of the page's addListener calls, by event name. */
    public final Map<String, List<String>> eventListeners = new ConcurrentHashMap<>();
    /** Callback method waiting for the activity started by startActivityForResult, or null. */
    public String activityCallbackName;

    public Bridge getBridge() {
        return bridge;
    }

    public HostActivity getActivity() {
        return bridge.activity;
    }

    public Context getContext() {
        return bridge.context;
    }

    /** Called once the plugin is registered. */
    public void load() {
    }

    /** Sends the event to the page while the page listens for it. */
    public void notifyListeners(String eventName, JsonMap data) {
        if (!eventListeners.containsKey(eventName)) {
            return;
        }
        bridge.sendToPage(new JsonMap().put("eventName", eventName).put("pluginId", bridge.pluginName(this)).put("data", data == null ? new JsonMap() : data));
    }

    @PluginMethod
    public void addListener(PluginCall call) {
        eventListeners.computeIfAbsent(call.getString("eventName"), name -> new ArrayList<>()).add(call.callbackId);
        call.resolve();
    }

    @PluginMethod
    public void removeListener(PluginCall call) {
        eventListeners.remove(call.getString("eventName"));
        call.resolve();
    }

    public void removeAllListeners() {
        eventListeners.clear();
    }

    /** A non-null answer decides whether the WebView leaves this URL to the plugin. */
    public Boolean shouldOverrideLoad(Uri url) {
        return null;
    }

    public void saveCall(PluginCall call) {
        savedCall = call;
    }

    public PluginCall getSavedCall() {
        return savedCall;
    }

    public void freeSavedCall() {
        savedCall = null;
    }

    /**
     * Starts the activity for a result that handleOnActivityResult hands to the named callback
     * method with the call; the call is kept as the bridge's last call so it outlives recreation.
     */
    public void startActivityForResult(PluginCall call, Intent intent, String callbackName) {
        activityCallbackName = callbackName;
        saveCall(call);
        bridge.lastPluginCall = call;
        getActivity().startActivityForResult(intent, ACTIVITY_REQUEST_CODE);
    }

    public void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        PluginCall call = savedCall;
        String name = activityCallbackName;
        freeSavedCall();
        activityCallbackName = null;
        if (call == null || name == null) {
            return;
        }
        for (Class<?> c = getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod(name, PluginCall.class, ActivityResult.class);
                m.setAccessible(true);
                m.invoke(this, call, new ActivityResult(resultCode, data));
                return;
            } catch (NoSuchMethodException e) {
                // look in the superclass
            } catch (Exception e) {
                call.reject("Activity result callback failed: " + name, null, e, null);
                return;
            }
        }
        call.reject("No activity callback " + name, null, null, null);
    }

    public void handleRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void handleOnConfigurationChanged(Configuration newConfig) {
    }

    public void handleOnNewIntent(Intent intent) {
    }

    public void handleOnStart() {
    }

    public void handleOnRestart() {
    }

    public void handleOnResume() {
    }

    public void handleOnPause() {
    }

    public void handleOnStop() {
    }

    public void handleOnDestroy() {
    }

    /** State kept for the saved call across recreation; null saves nothing. */
    public Bundle saveInstanceState() {
        if (savedCall == null) {
            return null;
        }
        Bundle state = new Bundle();
        state.putString("activityCallbackName", activityCallbackName);
        return state;
    }

    public void restoreState(Bundle state) {
        activityCallbackName = state.getString("activityCallbackName");
    }
}
