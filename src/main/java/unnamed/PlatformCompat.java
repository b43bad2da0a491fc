/*
 * Platform-specific behaviour chosen once by ApiCompat.
 */
package unnamed;

public abstract class PlatformCompat {
}
