/*
 * Robolectric's Network with the platform's openConnection: this machine's own connection.
 */
package net.privarix.app;

import android.net.Network;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

/**
 * Makes any URL opened through an Android Network use the JVM's own default connection, without
 * regard to which Network object was used.
 */
@Implements(Network.class)
public class ShadowHostNetwork extends ShadowNetwork {
    @Implementation
    protected URLConnection openConnection(URL url) throws IOException {
        return url.openConnection();
    }
}
