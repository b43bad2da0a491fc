/*
 * Hides and shows system bars (WindowInsets.Type bits) in the way the SDK level allows.
 */
package unnamed;

import android.view.Window;

public abstract class WindowInsetsHelper {
    public final Window window;
    public final PluginLoader viewHolder;

    protected WindowInsetsHelper(Window window, PluginLoader viewHolder) {
        this.window = window;
        this.viewHolder = viewHolder;
    }

    /** Hidden bars come back for a moment on a swipe. */
    public abstract void setTransientBehavior();

    public abstract void hide(int types);

    public abstract void show(int types);
}
