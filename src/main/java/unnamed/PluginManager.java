/*
 * The Cordova layer's plugins, shared by the Cordova web view and the Bridge.
 */
package unnamed;

import java.util.ArrayList;

public class PluginManager {
    public final ArrayList<Object> plugins = new ArrayList<>();
}
