/*
 * Part of the cling stand-in: a registry listener that does nothing until overridden.
 */
package org.fourthline.cling.e;

import org.fourthline.cling.c.d.l;

public class a_2 {

    /** A device was found on the network and its description read. */
    public void a(d registry, l device) { }

    /** A device left the network (it said byebye). */
    public void b(d registry, l device) { }
}
