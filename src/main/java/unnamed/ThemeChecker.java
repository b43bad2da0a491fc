/*
 * Logs when a view's theme does not set the styles that the app's widgets read.
 */
package unnamed;

import android.content.Context;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

import net.privarix.app.R;

public final class ThemeChecker {
    private ThemeChecker() {}

    public static void checkAppCompatTheme(View view, Context context) {
        if (!context.getTheme().resolveAttribute(R.attr.seekBarStyle, new TypedValue(), true)) {
            Log.e("ThemeChecker", view.getClass().getSimpleName() + " needs a theme that sets seekBarStyle");
        }
    }
}
