/*
 * Stand-in for the Cling UPnP stack (org.fourthline.cling), which no registry serves. Only the
 * members the app calls; the "network" is the in-process Router, where renderers announce
 * themselves (see renderer/StandInRenderer).
 */
package org.fourthline.cling.model.types;

public class DeviceType {
    private final String namespace;
    private final String type;
    private final int version;

    public DeviceType(String namespace, String type, int version) {
        this.namespace = namespace;
        this.type = type;
        this.version = version;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DeviceType)) {
            return false;
        }
        DeviceType other = (DeviceType) o;
        return namespace.equals(other.namespace) && type.equals(other.type) && version == other.version;
    }

    @Override
    public int hashCode() {
        return (namespace + ":" + type + ":" + version).hashCode();
    }

    @Override
    public String toString() {
        return "urn:" + namespace + ":device:" + type + ":" + version;
    }
}
