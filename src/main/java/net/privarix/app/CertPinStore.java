/*
 * SPKI pins trusted by the user, one JSON entry per host:port in SharedPreferences.
 */
package net.privarix.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * All members are static helpers over the private "cert_pins" preferences. Each key is a
 * hostPortKey string and each value is a JSON object holding every Pin field except hostPort.
 */
public final class CertPinStore {
    private static final String PREFS = "cert_pins";

    private CertPinStore() {}

    /**
     * hostPort is the preferences key, not part of the stored JSON; notAfter and addedAt are kept
     * as plain longs.
     */
    public static final class Pin {
        public final String hostPort, spki, fingerprint, subject, issuer;
        public final long notAfter, addedAt;

        public Pin(String hostPort, String spki, String fingerprint, String subject, String issuer,
                   long notAfter, long addedAt) {
            this.hostPort = hostPort;
            this.spki = spki;
            this.fingerprint = fingerprint;
            this.subject = subject;
            this.issuer = issuer;
            this.notAfter = notAfter;
            this.addedAt = addedAt;
        }
    }

    /** host:port in lower case; a missing port (-1) becomes 443 for TLS, else 80. */
    public static String hostPortKey(String host, int port, boolean tls) {
        // hostPortKey("Router.LAN", -1, true) gives "router.lan:443", and a port of 0 also falls
        // back. Locale.ROOT keeps the lower-casing the same whatever the device locale.
        int p = port > 0 ? port : (tls ? 443 : 80);
        return host.toLowerCase(Locale.ROOT) + ":" + p;
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void put(Context ctx, Pin pin) {
        try {
            JSONObject o = new JSONObject().put("spki", pin.spki).put("fingerprint", pin.fingerprint)
                    .put("subject", pin.subject).put("issuer", pin.issuer)
                    .put("notAfter", pin.notAfter).put("addedAt", pin.addedAt);
            // A pin already saved under the same key is replaced; apply() writes in the
            // background, and a JSONException is rethrown unchecked.
            prefs(ctx).edit().putString(pin.hostPort, o.toString()).apply();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static List<Pin> list(Context ctx) {
        List<Pin> out = new ArrayList<>();
        // Values that fail to parse are skipped silently, missing fields come back as "" or 0, and
        // the order follows getAll(), which is unordered.
        for (Map.Entry<String, ?> e : prefs(ctx).getAll().entrySet()) {
            try {
                JSONObject o = new JSONObject(String.valueOf(e.getValue()));
                out.add(new Pin(e.getKey(), o.optString("spki"), o.optString("fingerprint"),
                        o.optString("subject"), o.optString("issuer"), o.optLong("notAfter"),
                        o.optLong("addedAt")));
            } catch (Exception ignored) {}
        }
        return out;
    }

    /**
     * Null when there is no entry, the JSON cannot be parsed, or it has no "spki" field.
     */
    public static String pinnedSpki(Context ctx, String key) {
        String raw = prefs(ctx).getString(key, null);
        if (raw == null) return null;
        try {
            return new JSONObject(raw).optString("spki", null);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * True for any stored key, even one whose JSON pinnedSpki cannot read.
     */
    public static boolean hasPin(Context ctx, String key) {
        return prefs(ctx).contains(key);
    }

    public static boolean matches(Context ctx, String key, String spki) {
        // spki must not be null; calling equals on it makes an absent pin (null) compare false.
        return spki.equals(pinnedSpki(ctx, key));
    }

    public static void forget(Context ctx, String key) {
        prefs(ctx).edit().remove(key).apply();
    }

    /** Removes every pin for host, whatever the port; returns how many went. */
    public static int forgetHost(Context ctx, String host) {
        // The trailing colon keeps "a.lan" from matching "a.lanx:443".
        String prefix = host.toLowerCase(Locale.ROOT) + ":";
        SharedPreferences.Editor ed = prefs(ctx).edit();
        int n = 0;
        // All removals go on one editor and are applied once; n counts the matched keys.
        for (String k : prefs(ctx).getAll().keySet()) {
            if (k.startsWith(prefix)) { ed.remove(k); n++; }
        }
        ed.apply();
        return n;
    }

    /** Base64 SHA-256 of the certificate's SubjectPublicKeyInfo. */
    public static String spkiSha256(X509Certificate cert) {
        try {
            // getEncoded() on the public key yields the DER SubjectPublicKeyInfo, which is what
            // gets hashed; null on any failure.
            return Base64.encodeToString(sha256(cert.getPublicKey().getEncoded()), Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    /** Hex SHA-256 of the whole certificate, colon separated. */
    public static String certSha256(X509Certificate cert) {
        try {
            StringBuilder sb = new StringBuilder();
            // The 32 digest bytes become 32 upper-case hex pairs joined by 31 colons, such as
            // "0A:FF:…"; failure gives "" rather than null.
            for (byte b : sha256(cert.getEncoded())) {
                if (sb.length() > 0) sb.append(':');
                sb.append(String.format("%02X", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    private static byte[] sha256(byte[] data) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }
}
