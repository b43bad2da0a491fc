/*
 * One registered plugin: its name, its instance and its @PluginMethod methods by name.
 */
package unnamed;

import java.lang.reflect.Method;
import java.util.HashMap;

public class PluginEntry {
    public final String name;
    public final PluginBase plugin;
    public final HashMap<String, Method> methods = new HashMap<>();

    public PluginEntry(String name, PluginBase plugin) {
        this.name = name;
        this.plugin = plugin;
        // Walks from the plugin's own class up through its superclasses, stopping before Object.
        for (Class<?> c = plugin.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // Subclass methods are seen first, so a subclass method hides a superclass one of
                // the same name, and only one method is kept per name.
                if (m.isAnnotationPresent(PluginMethod.class) && !methods.containsKey(m.getName())) {
                    // This lets the bridge invoke annotated methods that are not public.
                    m.setAccessible(true);
                    methods.put(m.getName(), m);
                }
            }
        }
    }
}
