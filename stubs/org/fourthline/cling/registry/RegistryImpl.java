/*
 * Stand-in for the Cling UPnP stack (org.fourthline.cling), which no registry serves. Only the
 * members the app calls; the "network" is the in-process Router, where renderers announce
 * themselves (see renderer/StandInRenderer).
 */
package org.fourthline.cling.registry;

import org.fourthline.cling.model.meta.RemoteDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Known devices and listeners. Listeners hear of a device once when it is first added and once
 * when it goes; they are called on the caller's thread, which is not the UI thread.
 */
public class RegistryImpl implements Registry {
    private final List<RegistryListener> listeners = new CopyOnWriteArrayList<>();
    private final List<RemoteDevice> devices = new CopyOnWriteArrayList<>();

    @Override
    public void addListener(RegistryListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void removeListener(RegistryListener listener) {
        listeners.remove(listener);
    }

    @Override
    public synchronized void addDevice(RemoteDevice device) {
        if (devices.contains(device)) {
            return;
        }
        devices.add(device);
        // Listeners run here on the caller's thread; Cling hands each notification to its registry
        // listener executor.
        for (RegistryListener listener : listeners) {
            listener.remoteDeviceDiscoveryStarted(this, device);
            listener.remoteDeviceAdded(this, device);
        }
    }

    @Override
    public synchronized boolean removeDevice(RemoteDevice device) {
        if (!devices.remove(device)) {
            return false;
        }
        for (RegistryListener listener : listeners) {
            listener.remoteDeviceRemoved(this, device);
        }
        return true;
    }

    public void shutdown() {
        for (RemoteDevice device : new ArrayList<>(devices)) {
            removeDevice(device);
        }
        listeners.clear();
    }
}
