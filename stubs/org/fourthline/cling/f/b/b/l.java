/*
 * Part of the cling stand-in: the item class object.item.videoItem.videoBroadcast.
 */
package org.fourthline.cling.f.b.b;

import org.fourthline.cling.f.b.c;

public final class l {
    public static final c.a k = new c.a("object.item.videoItem.videoBroadcast");
}
