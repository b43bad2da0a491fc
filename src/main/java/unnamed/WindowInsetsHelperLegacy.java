/*
 * Below API 30: the decor view's system UI visibility flags.
 */
package unnamed;

import android.view.View;
import android.view.Window;

/**
 * Maps the inset type bits onto system UI visibility flags of the view held by viewHolder, then
 * adds or clears only those flags and leaves the view's other flags as they were.
 */
public class WindowInsetsHelperLegacy extends WindowInsetsHelper {
    public WindowInsetsHelperLegacy(Window window, PluginLoader viewHolder) {
        super(window, viewHolder);
    }

    /**
     * Bit 1 maps to FULLSCREEN and bit 2 to HIDE_NAVIGATION and other bits are dropped, so
     * flags(3) sets both and flags(4) gives 0.
     */
    private static int flags(int types) {
        int flags = 0;
        if ((types & 1) != 0) {
            flags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        if ((types & 2) != 0) {
            flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
        return flags;
    }

    @Override
    public void setTransientBehavior() {
        View view = viewHolder.view;
        view.setSystemUiVisibility(view.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override
    public void hide(int types) {
        View view = viewHolder.view;
        view.setSystemUiVisibility(view.getSystemUiVisibility() | flags(types));
    }

    @Override
    public void show(int types) {
        View view = viewHolder.view;
        view.setSystemUiVisibility(view.getSystemUiVisibility() & ~flags(types));
    }
}
