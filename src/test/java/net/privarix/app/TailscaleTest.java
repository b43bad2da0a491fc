/*
 * Tests of the Tailscale plugin over the VPN engine stand-in: enrolling and switching logins,
 * status and events, profiles, ping, exit nodes, restarts, prefs and the app list.
 */
package net.privarix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import com.lannodor.ipn.ui.model.Netmap;
import com.lannodor.ipn.ui.model.Tailcfg;
import com.lannodor.ipn.ui.notifier.Notifier;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowVpnService;

/**
 * Each test starts from fresh VPN consent state via ShadowVpnService. Calls expected to succeed go
 * through data, and expected failures go through call.
 */
public class TailscaleTest extends BridgeTestSupport {
    /**
     * Fails the test with the full reply text unless the bridge reported success. It returns only
     * the data object.
     */
    private JSONObject data(String method, JSONObject options) throws Exception {
        JSONObject reply = call("Tailscale", method, options);
        assertTrue(reply.toString(), reply.getBoolean("success"));
        return reply.getJSONObject("data");
    }

    /** Logs in a new profile as uid and leaves it running. */
    private JSONObject enroll(String uid) throws Exception {
        // A null prepare result means VPN consent is already granted, so connect can bring the
        // tunnel up.
        ShadowVpnService.setPrepareResult(null);
        // The key is derived from uid, so each uid enrolls with its own key. The fixed login
        // server is what lets a later connect without a key match the saved login.
        return data("connect", new JSONObject().put("accountId", uid).put("uid", uid)
            .put("bundleId", "tskey-" + uid.hashCode()).put("loginServer", "https://login.test"));
    }

    @Test
    public void connectEnrollsThenSwitchesBetweenSavedLogins() throws Exception {
        // A non-null prepare intent means consent is still needed, so connect is refused with
        // vpn_not_prepared before any login.
        ShadowVpnService.setPrepareResult(new Intent("android.net.VpnService"));
        JSONObject refused = call("Tailscale", "connect", new JSONObject().put("accountId", "x").put("uid", "erin"));
        assertEquals("vpn_not_prepared", refused.getJSONObject("error").getString("code"));

        JSONObject erin = enroll("erin");
        assertEquals("Running", erin.getString("state"));
        assertTrue(erin.getBoolean("enrolled"));
        JSONObject frank = enroll("frank");
        assertTrue(frank.getBoolean("switched"));
        assertFalse(frank.getString("nativeProfileId").equals(erin.getString("nativeProfileId")));

        // No bundleId is sent. Returning to erin reuses her saved profile (same nativeProfileId)
        // instead of enrolling again.
        JSONObject back = data("connect", new JSONObject().put("accountId", "erin").put("uid", "erin").put("loginServer", "https://login.test"));
        assertFalse(back.getBoolean("enrolled"));
        assertTrue(back.getBoolean("switched"));
        assertEquals(erin.getString("nativeProfileId"), back.getString("nativeProfileId"));
        assertEquals("Running", back.getString("state"));
        // The same account on a different login server does not match the saved login and needs a
        // key again.
        JSONObject otherServer = call("Tailscale", "connect", new JSONObject().put("accountId", "erin").put("uid", "erin").put("loginServer", "https://other.test"));
        assertEquals("key_required", otherServer.getJSONObject("error").getString("code"));

        JSONObject noKey = call("Tailscale", "connect", new JSONObject().put("accountId", "g").put("uid", "gina"));
        assertEquals("key_required", noKey.getJSONObject("error").getString("code"));
    }

    @Test
    public void statusListsProfilesAndStateEventsFollow() throws Exception {
        JSONObject running = enroll("hank");
        JSONObject status = data("getStatus", null);
        assertEquals(running.getString("nativeProfileId"), status.getString("profileId"));
        assertTrue(status.getJSONArray("profiles").toString().contains("\"name\":\"hank\""));
        listen("Tailscale", "stateChanged");
        events.clear();
        // Posted before logout so it is still pending while the state moves from Running. It
        // resolves with NeedsLogin.
        String change = post("Tailscale", "awaitChange", new JSONObject().put("state", "Running"));
        data("logout", null);
        // Lets the stateChanged event be delivered. Only the last collected event is checked.
        pump(500);
        JSONObject last = events.get(events.size() - 1);
        assertEquals("stateChanged", last.getString("eventName"));
        assertEquals("NeedsLogin", last.getJSONObject("data").getString("state"));
        assertEquals("NeedsLogin", await(change).getJSONObject("data").getString("state"));
    }

    @Test
    public void logoutLeavesTheProfileLoggedOut() throws Exception {
        enroll("ivan");
        JSONObject out = data("logout", null);
        assertEquals("NeedsLogin", out.getString("state"));
        assertTrue(out.getBoolean("loggedOut"));
    }

    @Test
    public void removeProfileDeletesAnotherAndLogsOutTheCurrent() throws Exception {
        enroll("judy");
        enroll("kate");
        // kate is current after the second enroll, so removing judy is not the current profile.
        JSONObject removed = data("removeProfile", new JSONObject().put("accountId", "judy"));
        assertTrue(removed.getBoolean("removed"));
        assertFalse(removed.getBoolean("wasCurrent"));
        assertFalse(data("getStatus", null).getJSONArray("profiles").toString().contains("\"judy\""));
        JSONObject current = data("removeProfile", new JSONObject().put("accountId", "kate"));
        assertTrue(current.getBoolean("wasCurrent"));
        assertEquals("NeedsLogin", current.getString("state"));
        // An unknown profileId is answered with removed false, not an error.
        assertFalse(data("removeProfile", new JSONObject().put("profileId", "none")).getBoolean("removed"));
    }

    @Test
    public void pingMeasuresAPeerAndRejectsAnUnknownName() throws Exception {
        // The netmap is set directly on the notifier. nas lists an IPv6 address first, yet the
        // test expects its IPv4 address with the /32 stripped.
        Notifier.INSTANCE.getNetmap().setValue(new Netmap.NetworkMap(Arrays.asList(
            new Tailcfg.Node("nas", Arrays.asList("fd7a::2/128", "127.0.0.2/32")), new Tailcfg.Node("tv", Arrays.asList("127.0.0.3/32")))));
        JSONObject ping = data("pingPeer", new JSONObject().put("name", "nas"));
        assertEquals("127.0.0.2", ping.getString("ip"));
        assertTrue(ping.toString(), ping.getDouble("latency") > 0);
        JSONObject unknown = call("Tailscale", "pingPeer", new JSONObject().put("name", "nobody"));
        assertEquals("no_such_peer", unknown.getJSONObject("error").getString("code"));
    }

    @Test
    public void exitNodeIsSetOnceTheTunnelIsUp() throws Exception {
        enroll("liam");
        JSONObject set = data("setExitNode", new JSONObject().put("nodeId", "tv"));
        assertEquals("tv", set.getString("exitNodeId"));
        assertEquals("Running", set.getString("state"));
        ShadowVpnService.setPrepareResult(new Intent("android.net.VpnService"));
        // After consent is revoked, setting an exit node times out.
        JSONObject noTunnel = call("Tailscale", "setExitNode", new JSONObject().put("nodeId", ""));
        assertEquals("timeout", noTunnel.getJSONObject("error").getString("code"));
    }

    @Test
    public void restartVpnRebuildsTheTunnel() throws Exception {
        enroll("mia");
        assertEquals("Running", data("restartVpn", null).getString("state"));
        ShadowVpnService.setPrepareResult(new Intent("android.net.VpnService"));
        // With consent required, restarting leaves the state Stopped.
        assertEquals("Stopped", data("restartVpn", null).getString("state"));
    }

    @Test
    public void dnsAndAcceptPrefsReachTheEngine() throws Exception {
        enroll("nina");
        assertFalse(data("setDns", new JSONObject().put("enabled", false)).getBoolean("enabled"));
        // Only acceptRoutes is sent. The reply still reports acceptDns as true right after setDns
        // turned DNS off.
        JSONObject prefs = data("setAcceptPrefs", new JSONObject().put("acceptRoutes", false));
        assertFalse(prefs.getBoolean("acceptRoutes"));
        assertTrue(prefs.getBoolean("acceptDns"));
    }

    @Test
    public void appsAndTheirIconsAreListed() throws Exception {
        shadowOf(activity.getPackageManager()).setApplicationIcon("net.privarix.app", new ColorDrawable(Color.BLUE));
        JSONArray apps = data("listApps", null).getJSONArray("apps");
        assertTrue(apps.toString(), apps.toString().contains("\"packageName\":\"net.privarix.app\""));
        // An unknown package is left out of icons rather than failing the call.
        JSONObject icons = data("getAppIcons", new JSONObject().put("packageNames", new JSONArray().put("net.privarix.app").put("no.such")).put("size", 24)).getJSONObject("icons");
        assertTrue(icons.toString(), icons.getString("net.privarix.app").startsWith("data:image/png;base64,"));
        assertFalse(icons.has("no.such"));
    }
}
