/*
 * The result code and data Intent of an activity started through PluginBase.startActivityForResult.
 */
package unnamed;

import android.content.Intent;

public class ActivityResult {
    public final int resultCode;
    public final Intent data;

    public ActivityResult(int resultCode, Intent data) {
        this.resultCode = resultCode;
        this.data = data;
    }
}
