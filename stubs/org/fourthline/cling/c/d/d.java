/*
 * Part of the cling stand-in: the details a device description gives (friendly name, serial number,
 * model).
 */
package org.fourthline.cling.c.d;

public final class d {

    private final String friendlyName;
    private final String serialNumber;
    private final i model;

    public d(String friendlyName, String serialNumber, i model) {
        this.friendlyName = friendlyName;
        this.serialNumber = serialNumber;
        this.model = model;
    }

    public String b() {
        return friendlyName;
    }

    public String c() {
        return serialNumber;
    }

    public i d() {
        return model;
    }
}
