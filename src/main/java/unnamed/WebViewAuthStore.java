/*
 * HTTP basic-auth credentials for the WebView, by lowercased host: {username, password}.
 */
package unnamed;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class WebViewAuthStore {
    public static final Map<String, String[]> credentials = new ConcurrentHashMap<>();

    private WebViewAuthStore() {
    }
}
