/*
 * Part of the cling stand-in: a DIDL-Lite object (container or item) with its id, title, upnp:class
 * and properties; the nested classes are its class values and its property keys.
 */
package org.fourthline.cling.f.b;

import java.util.Map;

public abstract class c {

    private final String id;
    private final String title;
    private final String upnpClass;
    private final Map<Class<?>, Object> properties;

    protected c(String id, String title, String upnpClass, Map<Class<?>, Object> properties) {
        this.id = id;
        this.title = title;
        this.upnpClass = upnpClass;
        this.properties = properties;
    }

    public String a() {
        return id;
    }

    public String c() {
        return title;
    }

    /** Whether the object has the property (a key class of c.b.d). */
    public boolean a(Class<?> property) {
        return properties.containsKey(property);
    }

    /** The property's first value, or null. */
    public Object c(Class<?> property) {
        return properties.get(property);
    }

    /** A upnp:class value, such as "object.item.audioItem.musicTrack". */
    public static final class a {

        private final String value;

        public a(String value) {
            this.value = value;
        }

        /** Whether the object is of exactly this class. */
        public boolean a(c object) {
            return value.equals(object.upnpClass);
        }
    }

    /** Property keys. */
    public static final class b {

        /** Properties of the upnp namespace. */
        public static final class d {

            /** upnp:album (a String). */
            public static final class b_2 { }

            /** upnp:albumArtURI (a java.net.URI). */
            public static final class c_2 { }

            /** upnp:artist (a String). */
            public static final class d_2 { }
        }
    }
}
