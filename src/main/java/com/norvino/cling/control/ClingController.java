/*
 * Sends AVTransport commands, through the control point, to the device currently selected in
 * ClingManager. play first sets the media URI and issues Play only after that succeeds. stop sends
 * a single Stop. Every outcome reaches the caller's ClingListener as a ClingActionEvent.
 */
package com.norvino.cling.control;

import com.norvino.cling.entity.ClingActionEvent;
import com.norvino.cling.entity.ClingDeviceItem;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.types.UDAServiceType;
import org.fourthline.cling.support.avtransport.callback.Play;
import org.fourthline.cling.support.avtransport.callback.SetAVTransportURI;
import org.fourthline.cling.support.avtransport.callback.Stop;

import callback.ClingListener;
import manager.ClingManager;

/**
 * 控制选中设备的播放：设置地址并播放、停止；state记录设备回报的状态（1播放 2暂停 3停止）
 */
public class ClingController {

    private int state;

    /**
     * Returns null when no device is selected. Callers treat a null service as "no device".
     */
    private Service getTransport() {
        ClingDeviceItem item = ClingManager.getInstance().getSelectedDevice();
        return item == null ? null : item.getDevice().findService(new UDAServiceType("AVTransport"));
    }

    public void play(String url, final ClingListener listener) {
        final Service service = getTransport();
        final ControlPoint controlPoint = ClingManager.getInstance().getControlPoint();
        // Checked before any command, so the listener gets "no device" at once. The listener
        // itself must not be null, since every path calls it.
        if (service == null || controlPoint == null || url == null) {
            listener.onFailure(new ClingActionEvent("no device"));
            return;
        }
        // Play is sent from inside SetAVTransportURI's success callback, so the renderer receives
        // Play only after it has accepted the URI. A URI failure skips Play and reports that
        // step's message.
        controlPoint.execute(new SetAVTransportURI(service, url) {
            @Override
            public void success() {
                controlPoint.execute(new Play(service) {
                    @Override
                    public void success() {
                        listener.onSuccess(new ClingActionEvent("Play"));
                    }

                    @Override
                    public void failure(String defaultMsg) {
                        listener.onFailure(new ClingActionEvent(defaultMsg));
                    }
                });
            }

            @Override
            public void failure(String defaultMsg) {
                listener.onFailure(new ClingActionEvent(defaultMsg));
            }
        });
    }

    public void stop(final ClingListener listener) {
        Service service = getTransport();
        ControlPoint controlPoint = ClingManager.getInstance().getControlPoint();
        if (service == null || controlPoint == null) {
            listener.onFailure(new ClingActionEvent("no device"));
            return;
        }
        // Stop needs no URI step, so the result of this single command is passed straight to the
        // listener.
        controlPoint.execute(new Stop(service) {
            @Override
            public void success() {
                listener.onSuccess(new ClingActionEvent("Stop"));
            }

            @Override
            public void failure(String defaultMsg) {
                listener.onFailure(new ClingActionEvent(defaultMsg));
            }
        });
    }

    public void updateState(int state) {
        this.state = state;
    }
}
