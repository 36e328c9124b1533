/*
 * Part of the cling stand-in: a DIDL-Lite item with its resources. The other classes of this package
 * are the item classes the app tells apart, each by its upnp:class value.
 */
package org.fourthline.cling.f.b.b;

import java.util.List;
import java.util.Map;

import org.fourthline.cling.f.b.c;
import org.fourthline.cling.f.b.i;

public class e extends c {

    private final List<i> resources;

    public e(String id, String title, String upnpClass, Map<Class<?>, Object> properties, List<i> resources) {
        super(id, title, upnpClass, properties);
        this.resources = resources;
    }

    public Iterable<i> g() {
        return resources;
    }
}
