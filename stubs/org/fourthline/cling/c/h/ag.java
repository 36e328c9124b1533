/*
 * Part of the cling stand-in: an unsigned four-byte integer action argument (ui4).
 */
package org.fourthline.cling.c.h;

public final class ag {

    private final long value;

    public ag(long value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return Long.toString(value);
    }
}
