/*
 * Stand-in for a DLNA media renderer on the local network (a TV or box: a device, not rebuilt).
 * It joins the stand-in network (org.fourthline.cling.transport.Router) when switched on, answers
 * SetAVTransportURI, Play, Pause and Stop on its AVTransport service, and sends its transport
 * state (TransportState) to subscribers after each change.
 */
package renderer;

import org.fourthline.cling.model.meta.DeviceDetails;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.types.UDADeviceType;
import org.fourthline.cling.model.types.UDAServiceType;
import org.fourthline.cling.transport.Router;

import java.util.HashMap;
import java.util.Map;

public class StandInRenderer implements Service.ActionHandler {
    private final Service transport = new Service(new UDAServiceType("AVTransport"), this);
    private final RemoteDevice device;
    private String uri;
    private String state = "NO_MEDIA_PRESENT";

    public StandInRenderer(String friendlyName) {
        device = new RemoteDevice(new UDADeviceType("MediaRenderer", 1), new DeviceDetails(friendlyName), transport);
    }

    public void switchOn() {
        Router.announce(device);
    }

    public void switchOff() {
        Router.byebye(device);
    }

    public String getUri() {
        return uri;
    }

    public String getState() {
        return state;
    }

    @Override
    public synchronized String invoke(String action, Map<String, String> arguments) {
        if ("SetAVTransportURI".equals(action)) {
            String next = arguments.get("CurrentURI");
            if (next == null || next.length() == 0) {
                return "Illegal MIME-type";
            }
            uri = next;
            return changeState("STOPPED");
        }
        if (uri == null) {
            // Only error text is returned; a UPnP AVTransport service answers with a numbered
            // error, 701 for this.
            return "Transition not available";
        }
        if ("Play".equals(action)) {
            return changeState("PLAYING");
        }
        if ("Pause".equals(action)) {
            return "PLAYING".equals(state) ? changeState("PAUSED_PLAYBACK") : "Transition not available";
        }
        if ("Stop".equals(action)) {
            return changeState("STOPPED");
        }
        return "Invalid Action";
    }

    private String changeState(String next) {
        state = next;
        Map<String, String> values = new HashMap<>();
        values.put("TransportState", state);
        transport.fireEvent(values);
        return null;
    }
}
