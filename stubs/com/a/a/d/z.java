/*
 * Stand-in for the OneDrive SDK 1.x (see u): a set of thumbnails of an item.
 */
package com.a.a.d;

public class z {

    /** The large thumbnail. */
    public Thumbnail a;

    public static final class Thumbnail {

        /** The URL. */
        public final String a;

        Thumbnail(String url) {
            this.a = url;
        }
    }
}
