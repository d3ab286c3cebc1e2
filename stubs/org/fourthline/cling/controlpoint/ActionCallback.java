/*
 * Stand-in for the Cling UPnP stack (org.fourthline.cling), which no registry serves. Only the
 * members the app calls; the "network" is the in-process Router, where renderers announce
 * themselves (see renderer/StandInRenderer).
 */
package org.fourthline.cling.controlpoint;

import org.fourthline.cling.model.meta.Service;

import java.util.HashMap;
import java.util.Map;

/**
 * One action on a service; success or failure is reported on the worker thread.
 */
public abstract class ActionCallback implements Runnable {
    private final Service service;
    private final String action;
    protected final Map<String, String> arguments = new HashMap<>();

    protected ActionCallback(Service service, String action) {
        this.service = service;
        this.action = action;
    }

    @Override
    public void run() {
        String error = service.invoke(action, arguments);
        if (error == null) {
            success();
        } else {
            failure(error);
        }
    }

    public abstract void success();

    public abstract void failure(String defaultMsg);
}
