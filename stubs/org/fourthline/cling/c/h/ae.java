/*
 * Part of the cling stand-in: a device's unique device name (UDN, "uuid:...").
 */
package org.fourthline.cling.c.h;

public final class ae {

    private final String value;

    public ae(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
