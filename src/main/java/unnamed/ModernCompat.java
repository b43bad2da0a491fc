/*
 * PlatformCompat for SDK 34 and above.
 */
package unnamed;

public final class ModernCompat extends PlatformCompat {
}
