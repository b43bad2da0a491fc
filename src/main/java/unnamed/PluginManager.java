package unnamed;

import java.util.ArrayList;

/** The Cordova layer's plugins, shared by the Cordova web view and the Bridge. */
public class PluginManager {
    public final ArrayList<Object> plugins = new ArrayList<>();
}
