/*
 * Process-wide list of discovered cast devices. It is created eagerly, so getInstance needs no
 * locking.
 */
package com.norvino.cling.entity;

import org.fourthline.cling.model.meta.Device;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 已发现的投屏设备
 */
public class ClingDeviceRegistry {
    private static final ClingDeviceRegistry instance = new ClingDeviceRegistry();
    /**
     * CopyOnWriteArrayList lets findDevice iterate while another thread adds or removes, at the
     * cost of a copy on each write. getDevices returns this live list itself.
     */
    private final Collection<ClingDeviceItem> devices = new CopyOnWriteArrayList<>();

    public static ClingDeviceRegistry getInstance() {
        return instance;
    }

    public Collection<ClingDeviceItem> getDevices() {
        return devices;
    }

    public void addDevice(ClingDeviceItem item) {
        devices.add(item);
    }

    public void removeDevice(ClingDeviceItem item) {
        devices.remove(item);
    }

    /**
     * Linear search using Device.equals. addDevice does not check for duplicates, so this returns
     * the first match, or null when the device was never added.
     */
    public ClingDeviceItem findDevice(Device device) {
        for (ClingDeviceItem item : devices) {
            if (item.getDevice().equals(device)) {
                return item;
            }
        }
        return null;
    }

    public void clearDevices() {
        devices.clear();
    }
}
