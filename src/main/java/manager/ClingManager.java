/*
 * Eager singleton holding the UPnP service, the device listener and the chosen renderer for
 * casting. The service and listener are set from outside. searchDevices and registerTransport do
 * nothing until the pieces they need are present. registerTransport hands the selected device and
 * the control point to the listener. destroy ends the listener's subscription and clears the
 * selection but keeps the service.
 */
package manager;

import android.content.Context;

import com.norvino.cling.entity.ClingDeviceItem;
import com.norvino.cling.service.ClingUpnpService;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.model.types.DeviceType;
import org.fourthline.cling.model.types.UDADeviceType;
import org.fourthline.cling.registry.Registry;

import upnp.UpnpDeviceListener;

/**
 * 投屏管理：UPnP服务、设备搜索和选中的设备
 */
public class ClingManager {

    // 只处理媒体渲染器
    public static final DeviceType DEVICE_TYPE = new UDADeviceType("MediaRenderer", 1);

    /**
     * Created when the class loads, so every caller shares one instance without lazy checks.
     */
    private static final ClingManager instance = new ClingManager();
    private ClingUpnpService upnpService;
    private UpnpDeviceListener deviceListener;
    private ClingDeviceItem selectedDevice;

    public static ClingManager getInstance() {
        return instance;
    }

    public void setUpnpService(ClingUpnpService upnpService) {
        this.upnpService = upnpService;
    }

    public ClingUpnpService getService() {
        return upnpService;
    }

    public void setDeviceListener(UpnpDeviceListener deviceListener) {
        this.deviceListener = deviceListener;
    }

    public Registry getRegistry() {
        // Has no null check on the service, so call it only after setUpnpService.
        return upnpService.getRegistry();
    }

    public ControlPoint getControlPoint() {
        return upnpService == null ? null : upnpService.getControlPoint();
    }

    public void searchDevices() {
        if (upnpService != null) {
            // Only starts a search through the control point; this call returns nothing about
            // found devices.
            upnpService.getControlPoint().search();
        }
    }

    public void selectDevice(ClingDeviceItem device) {
        this.selectedDevice = device;
    }

    public ClingDeviceItem getSelectedDevice() {
        return selectedDevice;
    }

    // 订阅选中设备的播放状态，状态变化以广播发出
    public void registerTransport(Context context) {
        // Needs all three of listener, selection and service; otherwise nothing is subscribed.
        if (deviceListener != null && selectedDevice != null && upnpService != null) {
            deviceListener.registerTransport(context, selectedDevice.getDevice(), upnpService.getControlPoint());
        }
    }

    // 音量等渲染控制事件界面不使用，不订阅
    public void registerControl(Context context) {
    }

    public void destroy() {
        if (deviceListener != null) {
            deviceListener.destroy();
        }
        // The service is kept, so a later search or subscription can reuse it after a new
        // selectDevice.
        selectedDevice = null;
    }
}
