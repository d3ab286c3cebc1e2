/*
 * Stand-in for the Cling UPnP stack (org.fourthline.cling), which no registry serves. Only the
 * members the app calls; the "network" is the in-process Router, where renderers announce
 * themselves (see renderer/StandInRenderer).
 */
package org.fourthline.cling.model.types;

public class UDAServiceType {
    private final String type;

    public UDAServiceType(String type) {
        this.type = type;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UDAServiceType && type.equals(((UDAServiceType) o).type);
    }

    @Override
    public int hashCode() {
        return type.hashCode();
    }
}
