/*
 * Part of the cling stand-in: the item class object.item.videoItem.
 */
package org.fourthline.cling.f.b.b;

import org.fourthline.cling.f.b.c;

public final class m {
    public static final c.a l = new c.a("object.item.videoItem");
}
