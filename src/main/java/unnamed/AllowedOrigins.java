/*
 * Hosts the config's server.allowNavigation lets load in the WebView; "*.example.org" matches subdomains.
 */
package unnamed;

import org.json.JSONArray;

/**
 * isAllowed walks the patterns in order and accepts a host that equals a pattern, or that ends
 * with the pattern minus its star when the pattern starts with "*."; a null host is refused.
 */
public class AllowedOrigins {
    public final JSONArray patterns;

    public AllowedOrigins(JSONArray patterns) {
        this.patterns = patterns;
    }

    public boolean isAllowed(String host) {
        if (host == null) {
            return false;
        }
        for (int i = 0; i < patterns.length(); i++) {
            String pattern = patterns.optString(i);
            // substring(1) keeps the dot, so "*.example.org" accepts "a.example.org" but neither
            // "example.org" itself nor "badexample.org".
            if (pattern.equals(host) || pattern.startsWith("*.") && host.endsWith(pattern.substring(1))) {
                return true;
            }
        }
        return false;
    }
}
