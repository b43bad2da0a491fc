/*
 * API 30+: the window's insets controller.
 */
package unnamed;

import android.view.Window;
import android.view.WindowInsetsController;

/**
 * Passes each call straight to the window's insets controller, so the type bits go through
 * unchanged and, once setTransientBehavior has run, hidden bars come back for a moment on a swipe.
 */
public class WindowInsetsHelperApi30 extends WindowInsetsHelper {
    public WindowInsetsHelperApi30(Window window, PluginLoader viewHolder) {
        super(window, viewHolder);
    }

    @Override
    public void setTransientBehavior() {
        window.getInsetsController().setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    @Override
    public void hide(int types) {
        window.getInsetsController().hide(types);
    }

    @Override
    public void show(int types) {
        window.getInsetsController().show(types);
    }
}
