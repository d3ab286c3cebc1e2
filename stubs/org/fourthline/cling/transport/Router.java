/*
 * Stand-in for the Cling UPnP stack (org.fourthline.cling), which no registry serves. Only the
 * members the app calls; the "network" is the in-process Router, where renderers announce
 * themselves (see renderer/StandInRenderer).
 */
package org.fourthline.cling.transport;

import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.registry.RegistryImpl;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The local network: devices that are on it, and the registries of the UPnP services running
 * here. A search finds every device on it; a device that leaves is dropped from every registry.
 */
public class Router {
    /**
     * In Cling, Router is a transport interface with no static announce, byebye or search.
     */
    private static final List<RemoteDevice> devices = new CopyOnWriteArrayList<>();
    private static final List<RegistryImpl> registries = new CopyOnWriteArrayList<>();

    public static void join(RegistryImpl registry) {
        registries.add(registry);
    }

    public static void leave(RegistryImpl registry) {
        registries.remove(registry);
    }

    public static void announce(RemoteDevice device) {
        if (!devices.contains(device)) {
            devices.add(device);
        }
        for (RegistryImpl registry : registries) {
            registry.addDevice(device);
        }
    }

    public static void byebye(RemoteDevice device) {
        devices.remove(device);
        for (RegistryImpl registry : registries) {
            registry.removeDevice(device);
        }
    }

    public static List<RemoteDevice> search() {
        return devices;
    }
}
