/*
 * Capacitor plugin that lets the web layer fix or free the screen orientation, hide or show the
 * system bars and keep the screen on. Each window change is posted to the UI thread, and the call
 * is resolved at once, so a resolve means the change was queued, not that it has run. The public
 * static apply methods forward to the same private helpers that do the window work.
 */
package net.privarix.app;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import unnamed.CapacitorPlugin;
import unnamed.FlagRunnable;
import unnamed.HostActivity;
import unnamed.PluginBase;
import unnamed.PluginCall;
import unnamed.PluginLoader;
import unnamed.PluginMethod;
import unnamed.WindowInsetsHelper;
import unnamed.WindowInsetsHelperApi30;
import unnamed.WindowInsetsHelperApi35;
import unnamed.WindowInsetsHelperLegacy;

@CapacitorPlugin(name = "Orientation")
public class OrientationPlugin extends PluginBase {

    /**
     * With no attached activity the orientation methods still resolve but change nothing.
     */
    private void applyOrientation(int requestedOrientation) {
        final HostActivity activity = getActivity();
        if (activity == null) return;
        activity.runOnUiThread(() -> activity.setRequestedOrientation(requestedOrientation));
    }

    @PluginMethod
    public void setAuto(PluginCall call) {
        // FULL_USER follows the sensor in every direction while respecting the user's rotation
        // lock.
        applyOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
        call.resolve();
    }

    @PluginMethod
    public void setLandscape(PluginCall call) {
        // Either landscape direction, chosen by the sensor.
        applyOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        call.resolve();
    }

    @PluginMethod
    public void setPortrait(PluginCall call) {
        applyOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        call.resolve();
    }

    @PluginMethod
    public void setImmersive(PluginCall call) {
        // "enabled" defaults to false, so a call without it turns the mode off.
        final boolean enabled = call.getBoolean("enabled", Boolean.FALSE);
        final HostActivity activity = getActivity();
        // Unlike the orientation methods, a missing activity rejects the call here.
        if (activity == null) {
            call.reject("no activity", null, null, null);
            return;
        }
        activity.runOnUiThread(new FlagRunnable(activity, enabled, 0));
        call.resolve();
    }

    public static void applyImmersive(HostActivity activity, boolean enabled) {
        setSystemBarsImmersive(activity, enabled);
    }

    @PluginMethod
    public void setKeepScreenOn(PluginCall call) {
        final boolean enabled = call.getBoolean("enabled", Boolean.FALSE);
        final HostActivity activity = getActivity();
        if (activity == null) {
            call.reject("no activity", null, null, null);
            return;
        }
        activity.runOnUiThread(new FlagRunnable(activity, enabled, 1));
        call.resolve();
    }

    public static void applyKeepScreenOn(HostActivity activity, boolean enabled) {
        setKeepScreenOnFlag(activity, enabled);
    }

    private static void setKeepScreenOnFlag(Activity activity, boolean enabled) {
        Window window = activity.getWindow();
        // An activity without a window is left as it is.
        if (window == null) return;
        if (enabled) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    private static void setSystemBarsImmersive(Activity activity, boolean enabled) {
        Window window = activity.getWindow();
        if (window == null) return;

        View decorView = window.getDecorView();
        PluginLoader viewHolder = new PluginLoader(decorView);

        WindowInsetsHelper helper;

        // The insets helper is picked by SDK level: 35 and above, 30 and above, otherwise the
        // legacy one.
        if (Build.VERSION.SDK_INT >= 35) {
            helper = new WindowInsetsHelperApi35(window, viewHolder);
        } else if (Build.VERSION.SDK_INT >= 30) {
            helper = new WindowInsetsHelperApi30(window, viewHolder);
        } else {
            helper = new WindowInsetsHelperLegacy(window, viewHolder);
        }

        // 7 = status, navigation and caption bars
        if (enabled) {
            // Behaviour is set before the bars are hidden, so it is already in place when they go.
            helper.setTransientBehavior();
            helper.hide(7);
        } else {
            helper.show(7);
        }
    }

}
