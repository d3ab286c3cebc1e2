/*
 * Stand-in for the Cling UPnP stack (org.fourthline.cling), which no registry serves. Only the
 * members the app calls; the "network" is the in-process Router, where renderers announce
 * themselves (see renderer/StandInRenderer).
 */
package org.fourthline.cling.controlpoint;

import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.registry.Registry;
import org.fourthline.cling.transport.Router;

/**
 * Searches and actions run on a worker thread, as on a real network.
 */
public class ControlPointImpl implements ControlPoint {
    private final Registry registry;

    public ControlPointImpl(Registry registry) {
        this.registry = registry;
    }

    @Override
    public void search() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (RemoteDevice device : Router.search()) {
                    registry.addDevice(device);
                }
            }
        }).start();
    }

    @Override
    public void execute(ActionCallback callback) {
        new Thread(callback).start();
    }

    /**
     * This subscribes on the calling thread, whereas Cling runs subscriptions on its executor.
     */
    @Override
    public void execute(SubscriptionCallback callback) {
        callback.establish();
    }
}
