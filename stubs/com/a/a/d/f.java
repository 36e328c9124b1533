/*
 * Stand-in for the OneDrive SDK 1.x (see u): one page of a folder's items.
 */
package com.a.a.d;

import java.util.List;

public final class f {

    private final List<p> items;
    private final h next;

    f(List<p> items, h next) {
        this.items = items;
        this.next = next;
    }

    /** The items of this page. */
    public List<p> b() {
        return items;
    }

    /** The request builder of the next page, or null on the last page. */
    public h a() {
        return next;
    }
}
