/*
 * Tests of the CrashReport plugin: the written Java crash, the last exit record and the device
 * info, each read back through the Bridge with secrets redacted.
 */
package net.privarix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivityManager;

import unnamed.DiagnosticsUtil;

/**
 * Each case reads a CrashReport method through the Bridge with the data helper, after first
 * setting up the state it reports: a crash thrown on a worker thread, a fake exit record added to
 * the shadow ActivityManager, or nothing for device info; the last case calls DiagnosticsUtil
 * directly with worked inputs.
 */
public class CrashReportTest extends BridgeTestSupport {
    /**
     * Fails with the whole reply as message when the call is rejected, so a broken method shows
     * its error code.
     */
    private JSONObject data(String method) throws Exception {
        JSONObject reply = call("CrashReport", method, null);
        assertTrue(reply.toString(), reply.getBoolean("success"));
        return reply.getJSONObject("data");
    }

    @Test
    public void anUncaughtExceptionIsWrittenAndReadBackRedacted() throws Exception {
        // The last error is set before the crash and cleared after it, so the report written
        // during the crash must hold the redacted error.
        TailscaleState.lastError.setValue("login failed: sessionid=s3cr3t");
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("Authorization: Basic dXNlcjpwYXNz");
        }, "worker");
        crashing.start();
        // Joining waits until the uncaught exception has been handled on the worker thread, so the
        // report exists before getJavaCrash reads it.
        crashing.join();
        TailscaleState.lastError.setValue(null);
        JSONObject crash = data("getJavaCrash");
        String report = crash.getString("report");
        assertTrue(report, report.contains("PID: " + android.os.Process.myPid() + "\nThread: worker\n"));
        assertTrue(report, report.contains("Last Tailscale error: login failed: sessionid=<redacted>\n\n"));
        assertTrue(report, report.contains("IllegalStateException: Authorization: Basic <redacted>"));
        assertFalse(report, report.contains("s3cr3t") || report.contains("dXNlcjpwYXNz"));
        // The crash names this process, whose own log is not read.
        assertEquals("", crash.getString("logcat"));
    }

    @Test
    public void theLastExitIsReportedUntilAcknowledged() throws Exception {
        ActivityManager am = activity.getSystemService(ActivityManager.class);
        // The exit record puts a secret both in the description and in the trace stream, to check
        // that each part is redacted.
        ApplicationExitInfo anr = ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
            .setProcessName(activity.getPackageName()).setPid(4242).setTimestamp(1_700_000_000_000L)
            .setReason(ApplicationExitInfo.REASON_ANR).setImportance(100).setDescription("input dispatching timed out ubus_rpc_session=abc")
            .setTraceInputStream(new ByteArrayInputStream("\"main\" tid=1\n  at x(authKey=hunter2)\n".getBytes(StandardCharsets.UTF_8)))
            .build();
        shadowOf(am).addApplicationExitInfo(anr);
        JSONObject exit = data("getLastExit");
        assertEquals("ANR (not responding)", exit.getString("reason"));
        assertEquals(1_700_000_000_000L, exit.getLong("timestamp"));
        String report = exit.getString("report");
        assertTrue(report, report.startsWith("Reason: ANR (not responding)\nTime: "));
        assertTrue(report, report.contains("PID: 4242\nImportance: 100\nDescription: input dispatching timed out ubus_rpc_session=<redacted>\n"));
        // Redaction replaces the value together with the closing parenthesis, so at
        // x(authKey=hunter2) becomes at x(authKey=<redacted>.
        assertTrue(report, report.endsWith("Trace:\n\"main\" tid=1\n  at x(authKey=<redacted>\n"));
        assertFalse(exit.getString("logcat").isEmpty());

        data("acknowledgeExit");
        // Once acknowledged, the same exit no longer yields a report.
        assertFalse(data("getLastExit").has("report"));
    }

    @Test
    public void deviceInfoDescribesThisAppAndDevice() throws Exception {
        String info = data("getDeviceInfo").getString("info");
        assertTrue(info, info.startsWith("App: " + activity.getPackageName() + " "));
        // The line before Device ends with the runtime's SDK level, expected to be 35.
        assertTrue(info, info.contains("(API 35)\nDevice: "));
        assertTrue(info, info.contains("\nGoogle Play services: absent\nWebView: "));
    }

    /**
     * Worked cases: sysauth_https=abc;path=/ keeps ;path=/ since the value ends at the semicolon;
     * JSON values are cut whether quoted or not; tskey-auth-k1_x keeps only tskey- while TSKEY-Ab
     * stays; a lone 32-digit lowercase hex run becomes <redacted-token> but a 33-digit or
     * uppercase one stays; parsePid takes the first PID: that starts a line, so 1234 and not 5,
     * and gives null when none starts a line or the number is too large for an int.
     */
    @Test
    public void redactSecretsAndParsePid() {
        assertEquals("sysauth_https=<redacted>;path=/ SysAuth=<redacted>",
            DiagnosticsUtil.redactSecrets("sysauth_https=abc;path=/ SysAuth=x"));
        assertEquals("{\"password\": \"<redacted>\", \"AUTHTOKEN\":<redacted>} bypass=<redacted>",
            DiagnosticsUtil.redactSecrets("{\"password\": \"pw\", \"AUTHTOKEN\":t} bypass=1"));
        assertEquals("tskey-<redacted> TSKEY-Ab", DiagnosticsUtil.redactSecrets("tskey-auth-k1_x TSKEY-Ab"));
        String hex32 = "0123456789abcdef0123456789abcdef";
        assertEquals("<redacted-token> " + hex32 + "0 " + hex32.toUpperCase(),
            DiagnosticsUtil.redactSecrets(hex32 + " " + hex32 + "0 " + hex32.toUpperCase()));
        assertEquals(Integer.valueOf(1234), DiagnosticsUtil.parsePid("Time: x\nPID: 1234\nPID: 5"));
        assertNull(DiagnosticsUtil.parsePid("Time: x PID: 1234"));
        assertNull(DiagnosticsUtil.parsePid("PID: 99999999999"));
    }
}
