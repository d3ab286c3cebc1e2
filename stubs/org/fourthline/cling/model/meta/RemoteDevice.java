/*
 * Stand-in for the Cling UPnP stack (org.fourthline.cling), which no registry serves. Only the
 * members the app calls; the "network" is the in-process Router, where renderers announce
 * themselves (see renderer/StandInRenderer).
 */
package org.fourthline.cling.model.meta;

import org.fourthline.cling.model.types.DeviceType;

public class RemoteDevice extends Device {
    /**
     * No identity here; Cling's constructor takes a RemoteDeviceIdentity first.
     */
    public RemoteDevice(DeviceType type, DeviceDetails details, Service... services) {
        super(type, details, services);
    }
}
