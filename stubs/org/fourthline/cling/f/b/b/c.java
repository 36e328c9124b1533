/*
 * Part of the cling stand-in: the item class object.item.audioItem.
 */
package org.fourthline.cling.f.b.b;

public final class c {
    public static final org.fourthline.cling.f.b.c.a l = new org.fourthline.cling.f.b.c.a("object.item.audioItem");
}
