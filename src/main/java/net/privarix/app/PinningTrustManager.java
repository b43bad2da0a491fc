/*
 * Builds TLS pieces per host:port that first try the platform trust store and then fall back to
 * SPKI pins kept by CertPinStore. socketFactoryFor wraps a PinningTrustManager in a cached
 * SSLContext, and verifierFor gives a hostname check with the same fallback. When both fail, the
 * details are stored as a CertificateUntrustedException in a thread-local, so the code that made
 * the request can read them with challengeFrom and then call clearChallenge. The platform trust
 * manager is looked up once per process and shared by every instance.
 */
package net.privarix.app;

import android.content.Context;
import android.util.Log;

import androidx.annotation.Nullable;

import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Accepts the platform-trusted chain OR a certificate whose SubjectPublicKeyInfo SHA-256 is
 * pinned for this host.
 */
public final class PinningTrustManager implements X509TrustManager {

    private static final String TAG = "PinningTrustManager";

    /** Thrown when neither the platform nor a pin trusts the server certificate. */
    public static final class CertificateUntrustedException extends CertificateException {
        public final String hostPort;
        /** SPKI SHA-256 of the presented certificate. */
        public final String spki;
        /** Full-cert SHA-256. */
        public final String fingerprint;
        public final String subject;
        public final String issuer;
        /**
         * Expiry in epoch milliseconds, or 0 when the certificate has none.
         */
        public final long notAfter;
        /** The host already had a pin that did not match. */
        public final boolean changed;

        public CertificateUntrustedException(String hostPort, String spki, String fingerprint, String subject, String issuer, long notAfter, boolean changed, Throwable cause) {
            super("certificate for " + hostPort + " is not trusted", cause);
            this.hostPort = hostPort;
            this.spki = spki;
            this.fingerprint = fingerprint;
            this.subject = subject;
            this.issuer = issuer;
            this.notAfter = notAfter;
            this.changed = changed;
        }
    }

    @Nullable
    private static volatile X509TrustManager PLATFORM;
    private static volatile boolean PLATFORM_RESOLVED;

    /**
     * changed is true whenever any pin exists for hostPort; both callers get here only after the
     * pin check failed, so that pin differs from this certificate.
     */
    private static CertificateUntrustedException challengeFor(Context ctx, String hostPort, X509Certificate cert, @Nullable String spki, Throwable cause) {
        return new CertificateUntrustedException(hostPort, spki, CertPinStore.certSha256(cert), String.valueOf(cert.getSubjectX500Principal().getName()), String.valueOf(cert.getIssuerX500Principal().getName()), cert.getNotAfter() == null ? 0L : cert.getNotAfter().getTime(), CertPinStore.hasPin(ctx, hostPort), cause);
    }

    /**
     * Set on each failure and never cleared by the checks, so a thread that reuses it should call
     * clearChallenge before a new request or it may read an old challenge.
     */
    private static final ThreadLocal<CertificateUntrustedException> LAST_CHALLENGE = new ThreadLocal<>();
    public static @Nullable CertificateUntrustedException lastChallenge() { return LAST_CHALLENGE.get(); }
    public static void clearChallenge() { LAST_CHALLENGE.remove(); }

    /** This thread's captured challenge, else the first one in the cause chain of a failed call. */
    public static @Nullable CertificateUntrustedException challengeFrom(Throwable t) {
        CertificateUntrustedException fromTls = lastChallenge();
        if (fromTls != null) return fromTls;
        // Looks at no more than eight throwables (guard 0 to 7), which also stops a cause chain
        // that loops back on itself.
        int guard = 0;
        while (t != null && guard++ < 8) {
            if (t instanceof CertificateUntrustedException) return (CertificateUntrustedException) t;
            t = t.getCause();
        }
        return null;
    }

    private final Context ctx;
    private final String hostPort;
    private final X509TrustManager platform;

    private PinningTrustManager(Context ctx, String hostPort, @Nullable X509TrustManager platform) {
        this.ctx = ctx;
        this.hostPort = hostPort;
        this.platform = platform;
    }

    /**
     * Each call makes a new instance; only the platform manager is shared.
     */
    public static X509TrustManager trustManagerFor(Context ctx, String hostPort) {
        return new PinningTrustManager(ctx, hostPort, platformTrustManager());
    }

    /** Socket factories cached per host:port; null when the SSL context cannot be built. */
    private static final ConcurrentHashMap<String, SSLSocketFactory> FACTORIES = new ConcurrentHashMap<>();

    /**
     * Two threads may both build a factory; putIfAbsent keeps the first one stored and both return
     * it. Failures are not cached, so a later call tries again.
     */
    public static @Nullable SSLSocketFactory socketFactoryFor(Context ctx, String hostPort) {
        SSLSocketFactory cached = FACTORIES.get(hostPort);
        if (cached != null) return cached;
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, new TrustManager[]{trustManagerFor(ctx, hostPort)}, new SecureRandom());
            SSLSocketFactory made = sc.getSocketFactory();
            SSLSocketFactory winner = FACTORIES.putIfAbsent(hostPort, made);
            return winner != null ? winner : made;
        } catch (Throwable t) {
            Log.w(TAG, "could not build SSL context for " + hostPort + ": " + t.getMessage());
            return null;
        }
    }

    public static HostnameVerifier verifierFor(Context ctx, String hostPort) {
        // The default verifier is read once, when this verifier is built, not at each check.
        HostnameVerifier def = HttpsURLConnection.getDefaultHostnameVerifier();
        return (host, session) -> {
            // A host name mismatch is still accepted when the leaf certificate's SPKI hash is
            // pinned for hostPort; only chain[0] is checked.
            if (def != null && def.verify(host, session)) return true;
            try {
                Certificate[] chain = session.getPeerCertificates();
                if (chain == null || chain.length == 0) return false;
                if (!(chain[0] instanceof X509Certificate)) return false;
                X509Certificate leaf = (X509Certificate) chain[0];
                String spki = CertPinStore.spkiSha256(leaf);
                if (spki != null && CertPinStore.matches(ctx, hostPort, spki)) return true;
                // Records a challenge whose cause names the mismatched host, then fails; any
                // exception while reading the session returns false without recording one.
                LAST_CHALLENGE.set(challengeFor(ctx, hostPort, leaf, spki, new CertificateException("certificate name does not match " + host)));
                return false;
            } catch (Throwable t) {
                return false;
            }
        };
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (chain == null || chain.length == 0) throw new CertificateException("empty certificate chain");
        // Default cause when no platform manager exists; replaced by the platform's own exception
        // when it rejects the chain.
        CertificateException platformFailure = new CertificateException("no platform trust manager");
        if (platform != null) {
            try {
                platform.checkServerTrusted(chain, authType);
                return;
            } catch (CertificateException e) {
                platformFailure = e;
            }
        }
        X509Certificate leaf = chain[0];
        String spki = CertPinStore.spkiSha256(leaf);
        // Only the leaf's SPKI is compared with the pin, and a null hash never matches.
        if (spki != null && CertPinStore.matches(ctx, hostPort, spki)) return;
        CertificateUntrustedException challenge = challengeFor(ctx, hostPort, leaf, spki, platformFailure);
        LAST_CHALLENGE.set(challenge);
        throw challenge;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Only server trust is handled; every client check throws.
        throw new CertificateException("client authentication is not supported");
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Empty array when no platform manager was found.
        return platform != null ? platform.getAcceptedIssuers() : new X509Certificate[0];
    }

    private static @Nullable X509TrustManager platformTrustManager() {
        // Double-checked lock: the volatile flag lets later calls skip the lock once lookup has
        // run, and it is set even after a failure, so a missing manager stays null for the life of
        // the process.
        if (PLATFORM_RESOLVED) return PLATFORM;
        synchronized (PinningTrustManager.class) {
            if (PLATFORM_RESOLVED) return PLATFORM;
            try {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init((KeyStore) null);
                TrustManager[] tms = tmf.getTrustManagers();
                for (TrustManager tm : tms) {
                    // The first X509TrustManager from the default factory is used.
                    if (tm instanceof X509TrustManager) { PLATFORM = (X509TrustManager) tm; break; }
                }
            } catch (Throwable t) {
                Log.w(TAG, "no platform trust manager: " + t.getMessage());
            }
            PLATFORM_RESOLVED = true;
            return PLATFORM;
        }
    }

    /** Drops the cached socket factories. */
    public static void clearFactoryCache() { FACTORIES.clear(); }
}
