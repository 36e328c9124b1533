/*
 * Part of the cling stand-in: the containers and items of a DIDL-Lite document.
 */
package org.fourthline.cling.f.b;

import java.util.List;

public final class b_2 {

    private final List<org.fourthline.cling.f.b.a.b> containers;
    private final List<org.fourthline.cling.f.b.b.e> items;

    public b_2(List<org.fourthline.cling.f.b.a.b> containers, List<org.fourthline.cling.f.b.b.e> items) {
        this.containers = containers;
        this.items = items;
    }

    public Iterable<org.fourthline.cling.f.b.a.b> a() {
        return containers;
    }

    public Iterable<org.fourthline.cling.f.b.b.e> b() {
        return items;
    }
}
