/*
 * Whether the app is in the foreground, and who is told when that changes.
 */
package unnamed;

public class AppState {
    public boolean active;
    public AppPluginHolder statusChangeListener;
}
