/*
 * Part of the cling stand-in: what identifies a device found on the network: its UDN and the URL of
 * its description.
 */
package org.fourthline.cling.c.d;

import java.net.URL;

import org.fourthline.cling.c.h.ae;

public final class m {

    private final ae udn;
    private final URL descriptorUrl;

    public m(ae udn, URL descriptorUrl) {
        this.udn = udn;
        this.descriptorUrl = descriptorUrl;
    }

    public ae a() {
        return udn;
    }

    public URL d() {
        return descriptorUrl;
    }
}
