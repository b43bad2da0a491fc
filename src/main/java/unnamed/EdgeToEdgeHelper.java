/*
 * Lays the window's content out behind the system bars.
 */
package unnamed;

import android.view.Window;

public class EdgeToEdgeHelper {
    public static void applyApi35(Window window) {
        window.setDecorFitsSystemWindows(false);
        window.setNavigationBarContrastEnforced(false);
    }

    public static void applyApi30(Window window) {
        window.setDecorFitsSystemWindows(false);
    }
}
