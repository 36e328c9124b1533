/*
 * Stand-in for the OneDrive SDK 1.x (see u): an item of the drive (a folder or a file) with the
 * facets the app tells items apart by, its thumbnails and its raw properties.
 */
package com.a.a.d;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class p {

    /** The id. */
    public String a;
    /** The name. */
    public String b;
    /** The audio facet (files of music), or null. */
    public Object c;
    /** The folder facet (its child count), or null. */
    public Object d;
    /** The image facet, or null. */
    public Object e;
    /** The photo facet, or null. */
    public Object f;
    /** The video facet, or null. */
    public Object g;
    /** The thumbnail sets, or null. */
    public Thumbnails k;

    private final Raw raw = new Raw(null);

    /** The raw properties, such as "@content.downloadUrl". */
    public Raw a() {
        return raw;
    }

    /** The thumbnail sets of an item. */
    public static final class Thumbnails {

        private final List<z> sets;

        Thumbnails(List<z> sets) {
            this.sets = sets;
        }

        public List<z> b() {
            return sets;
        }
    }

    /** A raw property value, or an object of named properties. */
    public static final class Raw {

        private final String value;
        private final Map<String, Raw> properties = new HashMap<>();

        Raw(String value) {
            this.value = value;
        }

        /** The property of that name, or null. */
        public Raw b(String name) {
            return properties.get(name);
        }

        /** The value as a string. */
        public String c() {
            return value;
        }

        void put(String name, String value) {
            properties.put(name, new Raw(value));
        }
    }
}
