/*
 * Stand-in for the Cling UPnP stack (org.fourthline.cling), which no registry serves. Only the
 * members the app calls; the "network" is the in-process Router, where renderers announce
 * themselves (see renderer/StandInRenderer).
 */
package org.fourthline.cling.controlpoint;

import org.fourthline.cling.model.meta.Service;

import java.util.Map;

/**
 * Events of a service, from established until end.
 */
public abstract class SubscriptionCallback implements Service.EventListener {
    private final Service service;

    protected SubscriptionCallback(Service service) {
        this.service = service;
    }

    void establish() {
        service.subscribe(this);
    }

    public void end() {
        service.unsubscribe(this);
    }

    @Override
    public void onEvent(Map<String, String> values) {
        eventReceived(values);
    }

    protected abstract void eventReceived(Map<String, String> values);
}
