/*
 * Holds one PlatformCompat chosen at class load from BuildInfo.sdkVersion; an unknown (null)
 * version gets ModernCompat, like 34 and above.
 */
package unnamed;

public abstract class ApiCompat {
    public static final PlatformCompat IMPL;

    static {
        Integer sdkVersion = BuildInfo.sdkVersion;
        // Versions below 34 use the legacy implementation.
        IMPL = (sdkVersion == null || sdkVersion.intValue() >= 34) ? new ModernCompat() : new LegacyCompat();
    }

    public ApiCompat() {
    }

    public ApiCompat(int i) {
    }
}
