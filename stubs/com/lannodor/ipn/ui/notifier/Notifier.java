/*
 * Stand-in for the VPN engine's notifier (the engine itself cannot be had): it holds the current
 * network map, read from the JSON file that the system property "ipn.netmap" names, if any.
 */
package com.lannodor.ipn.ui.notifier;

import com.lannodor.ipn.ui.model.Netmap;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import kotlinx.serialization.json.Json;
import unnamed.MutableStateHolder;

public final class Notifier {
    public static final Notifier INSTANCE = new Notifier();

    private final MutableStateHolder<Netmap.NetworkMap> netmap = new MutableStateHolder<>(load());

    private static Netmap.NetworkMap load() {
        String path = System.getProperty("ipn.netmap");
        if (path == null) return null;
        try {
            String text = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
            return Json.Default.decodeFromString(Netmap.NetworkMap.Companion.serializer(), text);
        } catch (Exception e) {
            return null;
        }
    }

    public MutableStateHolder<Netmap.NetworkMap> getNetmap() {
        return netmap;
    }
}
