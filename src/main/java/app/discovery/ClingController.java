/*
 * Bridges Cling registry events for remote devices to a single listener. When a remote device of
 * the supported type is added, it is wrapped in a ClingDeviceItem, stored in the shared
 * ClingDeviceRegistry singleton and passed to the callback. When discovery fails or the device is
 * removed, the device is looked up in that registry; if an item is found, it is dropped and
 * reported. Local device events and discovery start are ignored. Nothing is stored or reported
 * until setCallback has been given a non-null listener.
 */
package app.discovery;

import com.norvino.cling.entity.ClingDeviceItem;
import com.norvino.cling.entity.ClingDeviceRegistry;

import manager.ClingManager;

import utils.ClingUtils;

import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.LocalDevice;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.registry.DefaultRegistryListener;
import org.fourthline.cling.registry.Registry;

public class ClingController extends DefaultRegistryListener {

    private ClingDeviceListener callback;

    public void setCallback(ClingDeviceListener callback) {
        this.callback = callback;
    }

    @Override
    public void remoteDeviceAdded(Registry registry, RemoteDevice device) {
        addDevice(device);
    }

    @Override
    public void remoteDeviceDiscoveryStarted(Registry registry, RemoteDevice device) {

    }

    @Override
    public void remoteDeviceDiscoveryFailed(Registry registry, RemoteDevice device, Exception ex) {
        removeDevice(device);
    }

    @Override
    public void remoteDeviceRemoved(Registry registry, RemoteDevice device) {
        removeDevice(device);
    }

    @Override
    public void localDeviceAdded(Registry registry, LocalDevice device) {

    }

    @Override
    public void localDeviceRemoved(Registry registry, LocalDevice device) {

    }


    private void addDevice(Device device) {
        // Only devices of the supported type are tracked
        if (device.getType().equals(ClingManager.DEVICE_TYPE) == false) {
            return;
        }
        // Without a callback the device is not stored in the registry either, so a device
        // announced before setCallback is not recorded at that time.
        if (ClingUtils.isNotNull(callback)) {
            ClingDeviceItem deviceItem = new ClingDeviceItem(device);
            ClingDeviceRegistry.getInstance().addDevice(deviceItem);
            callback.onDeviceAdded(deviceItem);
        }
    }

    public void removeDevice(Device device) {
        if (ClingUtils.isNotNull(callback)) {
            ClingDeviceItem deviceItem = ClingDeviceRegistry.getInstance().findDevice(device);
            // When the registry holds no item for the device, for example one skipped by the type
            // filter, no removal is reported.
            if (deviceItem != null) {
                ClingDeviceRegistry.getInstance().removeDevice(deviceItem);
                callback.onDeviceRemoved(deviceItem);
            }
        }
    }

}
