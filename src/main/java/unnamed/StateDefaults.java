/*
 * Shared defaults: the NULL sentinel that state holders use for "no value", and the set of
 * devices (scheme://host:port) whose last response reported unsupported_firmware, which requests
 * to them are then refused with until a response no longer says so.
 */
package unnamed;

import android.net.Uri;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class StateDefaults {
    public static final Object NULL = new Object();
    private static final String MARKER = "unsupported_firmware";
    private static final Set<String> unsupported = ConcurrentHashMap.newKeySet();

    private StateDefaults() {
    }

    private static String origin(String url) {
        Uri u = Uri.parse(url);
        return u.getScheme() + "://" + u.getHost() + ":" + u.getPort();
    }

    public static boolean isUnsupported(String url) {
        return url != null && unsupported.contains(origin(url));
    }

    public static void recordResponse(String url, String body) {
        if (url == null) return;
        if (body != null && body.contains(MARKER)) unsupported.add(origin(url));
        else unsupported.remove(origin(url));
    }
}
