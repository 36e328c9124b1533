/*
 * Part of the cling stand-in: a device icon, by the (maybe relative) URI its description gives.
 */
package org.fourthline.cling.c.d;

import java.net.URI;

public final class f {

    private final URI uri;

    public f(URI uri) {
        this.uri = uri;
    }

    public URI e() {
        return uri;
    }
}
