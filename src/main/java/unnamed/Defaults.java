/*
 * Shared default values.
 */
package unnamed;

public final class Defaults {
    /** Empty text: e.g. the spki sent when no pin is stored. */
    public static final String DEFAULT_TEXT = "";

    private Defaults() { }
}
