/*
 * Runs an upload of a picked file: 0 the whole file as multipart, 1 a byte range of it.
 */
package unnamed;

import android.net.Uri;

import net.privarix.app.LanBindPlugin;

public class UploadTask implements Runnable {
    public final LanBindPlugin plugin;
    public final PluginCall call;
    public final Uri uri;
    public final int which;

    public UploadTask(LanBindPlugin plugin, PluginCall call, Uri uri, int which) {
        this.plugin = plugin;
        this.call = call;
        this.uri = uri;
        this.which = which;
    }

    @Override
    public void run() {
        if (which == 0) {
            LanBindPlugin.runUploadFromPick(plugin, call, uri);
        } else {
            LanBindPlugin.runFileRangeUpload(plugin, call, uri);
        }
    }
}
