/*
 * API 35+: as API 30, on a window that is always edge to edge.
 */
package unnamed;

import android.view.Window;

public class WindowInsetsHelperApi35 extends WindowInsetsHelperApi30 {
    public WindowInsetsHelperApi35(Window window, PluginLoader viewHolder) {
        super(window, viewHolder);
    }
}
