/*
 * The host's logging, through android.util.Log under one tag, and the keys under which a
 * CoroutineContextImpl holds its job and its dispatcher.
 */
package unnamed;

import android.util.Log;

public final class DispatcherKeys {
    public static final String TAG = "Capacitor";
    public static final Object jobKey = "Job";
    public static final Object dispatcherKey = "Dispatcher";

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
