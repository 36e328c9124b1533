/*
 * Part of the cling stand-in: the value of an action's output argument.
 */
package org.fourthline.cling.c.a;

public final class b {

    private final Object value;

    public b(Object value) {
        this.value = value;
    }

    public Object b() {
        return value;
    }
}
