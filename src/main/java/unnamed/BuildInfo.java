/*
 * The platform's SDK level as ApiCompat reads it.
 */
package unnamed;

import android.os.Build;

public final class BuildInfo {
    public static final Integer sdkVersion = Build.VERSION.SDK_INT;

    private BuildInfo() {}
}
