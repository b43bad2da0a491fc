/*
 * Lets content extend into the display cutout on the short edges.
 */
package unnamed;

import android.view.Window;
import android.view.WindowManager;

public class DisplayCutoutHelper {
    public static void applyShortEdges(Window window) {
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        window.setAttributes(attributes);
    }
}
