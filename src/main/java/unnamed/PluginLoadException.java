/*
 * Thrown when the plugin class list in the app's assets cannot be read or loaded.
 */
package unnamed;

public class PluginLoadException extends Exception {
    public PluginLoadException(String message, Throwable cause) {
        super(message, cause);
    }
}
