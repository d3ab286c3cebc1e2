/*
 * Stand-in for the Cling UPnP stack (org.fourthline.cling), which no registry serves. Only the
 * members the app calls; the "network" is the in-process Router, where renderers announce
 * themselves (see renderer/StandInRenderer).
 */
package org.fourthline.cling.model.meta;

import org.fourthline.cling.model.types.UDAServiceType;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A service of a device: actions go to its handler, which is the device itself; the device's
 * state changes go out as events to the subscribers, and a new subscriber first gets the current
 * values (as a UPnP initial event).
 */
public class Service {
    public interface ActionHandler {
        /** Runs the action; returns null on success or the error text. */
        String invoke(String action, Map<String, String> arguments);
    }

    public interface EventListener {
        void onEvent(Map<String, String> values);
    }

    private final UDAServiceType serviceType;
    private final ActionHandler handler;
    private final List<EventListener> subscribers = new CopyOnWriteArrayList<>();
    private Map<String, String> current;

    public Service(UDAServiceType serviceType, ActionHandler handler) {
        this.serviceType = serviceType;
        this.handler = handler;
    }

    public UDAServiceType getServiceType() {
        return serviceType;
    }

    public String invoke(String action, Map<String, String> arguments) {
        return handler.invoke(action, arguments);
    }

    public synchronized void subscribe(EventListener listener) {
        subscribers.add(listener);
        // No initial event before the first change, unlike UPnP, where each new subscription gets
        // every evented value.
        if (current != null) {
            listener.onEvent(current);
        }
    }

    public void unsubscribe(EventListener listener) {
        subscribers.remove(listener);
    }

    public synchronized void fireEvent(Map<String, String> values) {
        current = values;
        for (EventListener listener : subscribers) {
            listener.onEvent(values);
        }
    }
}
