/*
 * Stand-in for the Cling UPnP stack (org.fourthline.cling), which no registry serves. Only the
 * members the app calls; the "network" is the in-process Router, where renderers announce
 * themselves (see renderer/StandInRenderer).
 */
package org.fourthline.cling.controlpoint;

public interface ControlPoint {
    void search();

    void execute(ActionCallback callback);

    void execute(SubscriptionCallback callback);
}
