/*
 * Part of the cling stand-in: an action that a service offers, by name.
 */
package org.fourthline.cling.c.d;

public final class a_2<S extends o> {

    private final String name;
    private final S service;

    public a_2(String name, S service) {
        this.name = name;
        this.service = service;
    }

    public String a() {
        return name;
    }

    public S getService() {
        return service;
    }
}
