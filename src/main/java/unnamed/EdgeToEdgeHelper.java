package unnamed;

import android.view.Window;

/** Lays the window's content out behind the system bars. */
public class EdgeToEdgeHelper {
    public static void applyApi35(Window window) {
        window.setDecorFitsSystemWindows(false);
        window.setNavigationBarContrastEnforced(false);
    }

    public static void applyApi30(Window window) {
        window.setDecorFitsSystemWindows(false);
    }
}
