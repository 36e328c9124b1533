/*
 * Part of the cling stand-in: a DIDL-Lite container (a folder of a media server).
 */
package org.fourthline.cling.f.b.a;

import java.util.Map;

import org.fourthline.cling.f.b.c;

public class b extends c {

    public b(String id, String title, String upnpClass, Map<Class<?>, Object> properties) {
        super(id, title, upnpClass, properties);
    }
}
