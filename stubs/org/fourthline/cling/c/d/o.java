/*
 * Part of the cling stand-in: a service of a device, with its type and id.
 */
package org.fourthline.cling.c.d;

public abstract class o {

    private final org.fourthline.cling.c.h.l type;
    private final org.fourthline.cling.c.h.l id;

    protected o(org.fourthline.cling.c.h.l type, org.fourthline.cling.c.h.l id) {
        this.type = type;
        this.id = id;
    }

    /** The service type ("urn:schemas-upnp-org:service:ContentDirectory:1"). */
    public org.fourthline.cling.c.h.l f() {
        return type;
    }

    /** The service id ("urn:upnp-org:serviceId:ContentDirectory"). */
    public org.fourthline.cling.c.h.l e() {
        return id;
    }
}
