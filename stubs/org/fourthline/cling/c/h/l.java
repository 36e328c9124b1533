/*
 * Part of the cling stand-in: a UPnP URN, used for device types
 * ("urn:schemas-upnp-org:device:MediaServer:1"), service types and service ids
 * ("urn:upnp-org:serviceId:ContentDirectory").
 */
package org.fourthline.cling.c.h;

public final class l {

    private final String urn;
    private final String[] parts;

    public l(String urn) {
        this.urn = urn;
        this.parts = urn == null ? new String[0] : urn.split(":");
    }

    /** The namespace ("schemas-upnp-org", "samsung.com"), or null when this is no URN. */
    public String a() {
        return parts.length > 3 ? parts[1] : null;
    }

    /** The type or id ("MediaServer", "ContentDirectory"), or null when this is no URN. */
    public String b() {
        return parts.length > 3 ? parts[3] : null;
    }

    @Override
    public String toString() {
        return urn;
    }
}
