/*
 * A plugin that follows the WebView's page events.
 */
package unnamed;

public class WebViewListener {
    public final PluginBase plugin;

    public WebViewListener(PluginBase plugin) {
        this.plugin = plugin;
    }
}
