/*
 * PlatformCompat for SDK levels below 34.
 */
package unnamed;

public final class LegacyCompat extends PlatformCompat {
}
