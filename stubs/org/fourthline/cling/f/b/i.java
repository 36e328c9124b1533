/*
 * Part of the cling stand-in: a resource of a DIDL-Lite item: its URL and the duration given with it.
 */
package org.fourthline.cling.f.b;

public final class i {

    private final String value;
    private final String duration;

    public i(String value, String duration) {
        this.value = value;
        this.duration = duration;
    }

    /** The duration ("h:mm:ss.fff"), or null. */
    public String a() {
        return duration;
    }

    /** The URL. */
    public String b() {
        return value;
    }
}
