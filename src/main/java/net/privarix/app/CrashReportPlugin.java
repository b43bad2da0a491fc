/*
 * The crash report plugin that MainActivity registers. Once loaded it keeps the app context for
 * DiagnosticsUtil and writes each uncaught Java exception to the crash file before the previous
 * handler runs. Its methods hand the page the last exit record, the last Java crash, each with the
 * logcat of the process it names, and the device info, all passed through redactSecrets.
 */
package net.privarix.app;

import android.app.ApplicationExitInfo;
import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import unnamed.CapacitorPlugin;
import unnamed.DiagnosticsUtil;
import unnamed.ExitRecord;
import unnamed.JsonMap;
import unnamed.PluginBase;
import unnamed.PluginCall;
import unnamed.PluginMethod;

@CapacitorPlugin(name = "CrashReport")
public class CrashReportPlugin extends PluginBase {

    @Override
    public void load() {
        DiagnosticsUtil.appContext = getContext().getApplicationContext();
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            try {
                DiagnosticsUtil.writeJavaCrashReport(thread, e);
            } catch (IOException ignored) {
                // The crash itself is still handed on below.
            }
            if (previous != null) previous.uncaughtException(thread, e);
        });
    }

    /** The last exit not yet acknowledged, as text with its process's logcat; empty when none. */
    @PluginMethod
    public void getLastExit(PluginCall call) {
        final ExitRecord exit = DiagnosticsUtil.getLastExitInfo(getContext());
        final JsonMap ret = new JsonMap();
        if (exit != null) {
            ret.put("timestamp", exit.timestamp);
            ret.put("reason", exit.reason);
            ret.put("report", DiagnosticsUtil.formatExitInfo(exit));
            ret.put("logcat", DiagnosticsUtil.redactSecrets(DiagnosticsUtil.readLogcatForPid(exit.pid)));
        }
        call.resolve(ret);
    }

    /** Marks the latest exit as seen, so getLastExit leaves it out from now on. */
    @PluginMethod
    public void acknowledgeExit(PluginCall call) {
        final ApplicationExitInfo info = DiagnosticsUtil.findRelevantExitInfo(getContext());
        if (info != null) {
            getContext().getSharedPreferences("crash_reports", Context.MODE_PRIVATE)
                .edit().putLong("ackedExitTimestamp", info.getTimestamp()).apply();
        }
        call.resolve();
    }

    /** The last Java crash file, with the logcat of the process it names; empty when none. */
    @PluginMethod
    public void getJavaCrash(PluginCall call) {
        final File file = new File(getContext().getFilesDir(), "crash-reports/java-crash.txt");
        final JsonMap ret = new JsonMap();
        if (file.exists()) {
            try {
                final String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                ret.put("report", DiagnosticsUtil.redactSecrets(text));
                ret.put("logcat", DiagnosticsUtil.redactSecrets(DiagnosticsUtil.readLogcatForPid(DiagnosticsUtil.parsePid(text))));
            } catch (IOException e) {
                call.reject(e.getMessage(), null, e, null);
                return;
            }
        }
        call.resolve(ret);
    }

    @PluginMethod
    public void getDeviceInfo(PluginCall call) {
        try {
            call.resolve(new JsonMap().put("info", DiagnosticsUtil.redactSecrets(DiagnosticsUtil.buildDeviceInfo(getContext()))));
        } catch (IOException e) {
            call.reject(e.getMessage(), null, e, null);
        }
    }
}
