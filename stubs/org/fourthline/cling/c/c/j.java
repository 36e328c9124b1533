/*
 * Part of the cling stand-in: the HTTP status of a failed action invocation.
 */
package org.fourthline.cling.c.c;

public final class j {

    private final int status;
    private final String message;

    public j(int status, String message) {
        this.status = status;
        this.message = message;
    }

    @Override
    public String toString() {
        return status + " " + message;
    }
}
