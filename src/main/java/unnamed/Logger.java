/*
 * The host's logging, through android.util.Log under one tag.
 */
package unnamed;

import android.util.Log;

public final class Logger {
    /**
     * Every message from the three methods below goes to android.util.Log under this one tag, so
     * one logcat filter on it catches them all.
     */
    public static final String TAG = "Capacitor";

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }

    public static void error(String message, Throwable error) {
        Log.e(TAG, message, error);
    }
}
