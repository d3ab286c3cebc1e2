/*
 * Stand-in for the Cling UPnP stack (org.fourthline.cling), which no registry serves. Only the
 * members the app calls; the "network" is the in-process Router, where renderers announce
 * themselves (see renderer/StandInRenderer).
 */
package org.fourthline.cling.registry;

import org.fourthline.cling.model.meta.RemoteDevice;

public interface Registry {
    void addListener(RegistryListener listener);

    void removeListener(RegistryListener listener);

    void addDevice(RemoteDevice device);

    boolean removeDevice(RemoteDevice device);
}
