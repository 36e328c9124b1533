/*
 * Part of the cling stand-in: the item class object.item.imageItem.
 */
package org.fourthline.cling.f.b.b;

import org.fourthline.cling.f.b.c;

public final class d {
    public static final c.a k = new c.a("object.item.imageItem");
}
