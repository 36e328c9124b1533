/*
 * Part of the cling stand-in: the item class object.item.audioItem.audioBook.
 */
package org.fourthline.cling.f.b.b;

import org.fourthline.cling.f.b.c;

public final class a_2 {
    public static final c.a k = new c.a("object.item.audioItem.audioBook");
}
