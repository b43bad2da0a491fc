/*
 * Tests of the Bridge itself as the page meets it: plugin calls and their rejections, app-state
 * events and listeners, and saved calls across activity recreation.
 */
package net.privarix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/**
 * Runs each case on a fresh MainActivity from BridgeTestSupport and drives it only through posted
 * calls, lifecycle moves of the controller and the WebView client's callbacks, then checks the
 * replies, the events collected from the page and the activity's state.
 */
public class BridgeTest extends BridgeTestSupport {
    @Test
    public void orientationCallsChangeTheActivity() throws Exception {
        assertTrue(call("Orientation", "setLandscape", null).getBoolean("success"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue(call("Orientation", "setKeepScreenOn", new JSONObject().put("enabled", true)).getBoolean("success"));
        // Running the main looper first lets any window change posted by the call take effect
        // before the flag is read.
        pump(50);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void bridgedPageLoadsNoPlainHttpSubresources() {
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, bridge().webView.getSettings().getMixedContentMode());
    }

    @Test
    public void unknownPluginOrMethodIsRejected() throws Exception {
        JSONObject reply = call("Nope", "x", null);
        assertFalse(reply.getBoolean("success"));
        assertEquals("UNIMPLEMENTED", reply.getJSONObject("error").getString("code"));
        // A known plugin with an unknown method is rejected as well.
        assertFalse(call("Orientation", "nope", null).getBoolean("success"));
    }

    @Test
    public void appStateChangesReachTheListeningPage() throws Exception {
        listen("App", "appStateChange");
        controller.pause().stop();
        controller.restart().resume();
        pump(50);
        // Going to the background sends isActive false and coming back sends true, in that order.
        assertEquals("[false, true]", appStates().toString());
    }

    @Test
    public void newPageStartDropsTheListeners() throws Exception {
        listen("App", "appStateChange");
        WebView webView = bridge().webView;
        // Calling onPageStarted for the app URL as a new page load must drop the page's listeners,
        // so the later lifecycle moves send no events.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, bridge().appUrl + "/", null);
        controller.pause().stop();
        controller.restart().resume();
        pump(50);
        assertTrue(events.toString(), appStates().isEmpty());
    }

    /**
     * Fails if any collected event is not appStateChange, and otherwise lists each event's
     * isActive in arrival order.
     */
    private List<Boolean> appStates() throws Exception {
        List<Boolean> states = new ArrayList<>();
        for (JSONObject e : events) {
            assertEquals("appStateChange", e.getString("eventName"));
            states.add(e.getJSONObject("data").getBoolean("isActive"));
        }
        return states;
    }

    @Test
    public void savedCallOutlivesRecreation() throws Exception {
        // The saved call carries a method name and options {a: 1}, both checked again after the
        // Bundle round trip.
        bridge().lastPluginCall = new unnamed.PluginCall(bridge(), "Orientation", "7", "setPortrait", new unnamed.JsonMap().put("a", 1));
        bridge().plugins.get("Orientation").plugin.saveCall(bridge().lastPluginCall);
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        assertEquals("setPortrait", state.getString("capacitorLastActivityPluginMethod"));
        // A new activity set up from the saved Bundle must rebuild the call with its method name
        // and options.
        MainActivity again = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup(state).get();
        assertEquals("setPortrait", again.bridge.lastPluginCall.methodName);
        assertEquals(1, again.bridge.lastPluginCall.options.getInt("a"));
    }
}
