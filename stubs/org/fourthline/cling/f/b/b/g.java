/*
 * Part of the cling stand-in: the item class object.item.audioItem.musicTrack.
 */
package org.fourthline.cling.f.b.b;

import org.fourthline.cling.f.b.c;

public final class g {
    public static final c.a k = new c.a("object.item.audioItem.musicTrack");
}
