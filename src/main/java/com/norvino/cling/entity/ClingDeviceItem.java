/*
 * Wraps a Cling device for the cast list. toString returns the friendly name, which ArrayAdapter
 * shows as the row text.
 */
package com.norvino.cling.entity;

import org.fourthline.cling.model.meta.Device;

/**
 * 投屏设备列表的一项，显示设备名称
 */
public class ClingDeviceItem implements ClingDeviceEvent {
    private final Device device;

    public ClingDeviceItem(Device device) {
        this.device = device;
    }

    public Device getDevice() {
        return device;
    }

    @Override
    public String toString() {
        return device.getDetails().getFriendlyName();
    }
}
