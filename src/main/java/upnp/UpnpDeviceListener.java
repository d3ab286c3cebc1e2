/*
 * Subscribes to a renderer's AVTransport service through a Cling SubscriptionCallback and turns
 * each TransportState event into a broadcast limited to this app. Only one subscription is kept:
 * registerTransport ends the previous one before starting the next, and destroy ends it and
 * forgets it.
 */
package upnp;

import android.content.Context;
import android.content.Intent;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.controlpoint.SubscriptionCallback;
import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.types.UDAServiceType;

import java.util.Map;

/**
 * 监听投屏设备的播放状态，转为广播com.norvino.cling.action.*
 */
public class UpnpDeviceListener {

    private SubscriptionCallback transportCallback;

    public void registerTransport(final Context context, Device device, ControlPoint controlPoint) {
        Service service = device.findService(new UDAServiceType("AVTransport"));
        // Devices without AVTransport are skipped, and any existing subscription is left running.
        if (service == null) {
            return;
        }
        destroy();
        // The application context is captured so the callback, which can fire long after the
        // caller returns, does not hold the caller's context.
        final Context appContext = context.getApplicationContext();
        transportCallback = new SubscriptionCallback(service) {
            @Override
            protected void eventReceived(Map<String, String> values) {
                // Only four states map to actions; any other value, or a missing TransportState,
                // sends nothing.
                String state = values.get("TransportState");
                String action = null;
                if ("PLAYING".equals(state)) {
                    action = "com.norvino.cling.action.playing";
                } else if ("PAUSED_PLAYBACK".equals(state)) {
                    action = "com.norvino.cling.action.paused_playback";
                } else if ("STOPPED".equals(state)) {
                    action = "com.norvino.cling.action.stopped";
                } else if ("TRANSITIONING".equals(state)) {
                    action = "com.norvino.cling.action.transitioning";
                }
                if (action != null) {
                    Intent intent = new Intent(action);
                    intent.setPackage(appContext.getPackageName());
                    appContext.sendBroadcast(intent);
                }
            }
        };
        // execute starts the subscription on the control point; events then arrive in
        // eventReceived.
        controlPoint.execute(transportCallback);
    }

    public void destroy() {
        if (transportCallback != null) {
            transportCallback.end();
            transportCallback = null;
        }
    }
}
