/*
 * Starts MainActivity under Robolectric and plays the page: each line of the file named by the
 * system property "calls" (or of standard input) is a call
 * {"pluginId", "methodName", "options"}; each reply and event sent back is printed. After the
 * calls the app goes to the background and back.
 */
package net.privarix.app;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

public class AppLauncher extends BridgeTestSupport {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppLauncher.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void play() throws Exception {
        String file = System.getProperty("calls");
        BufferedReader in = new BufferedReader(file == null ? new InputStreamReader(System.in) : new java.io.FileReader(file));
        System.out.println("started " + activity.bridge.plugins.keySet());
        for (String line; (line = in.readLine()) != null; ) {
            if (line.trim().isEmpty()) {
                continue;
            }
            JSONObject c = new JSONObject(line);
            System.out.println(call(c.getString("pluginId"), c.getString("methodName"), c.optJSONObject("options")));
            pump(100);
            events.forEach(System.out::println);
            events.clear();
        }
        // Then the app goes to the background and back, as when the user switches away.
        controller.pause().stop();
        controller.restart().resume();
        pump(100);
        events.forEach(System.out::println);
    }
}
