/*
 * Part of the cling stand-in: the callback of an action invocation that the control point executes;
 * it hears of the reply (success) or of the failure, on a worker thread.
 */
package org.fourthline.cling.b;

import org.fourthline.cling.c.a.e;
import org.fourthline.cling.c.c.j;

@SuppressWarnings("rawtypes")
public abstract class a_2 {

    private final e invocation;

    public a_2(e invocation) {
        this.invocation = invocation;
    }

    public e getInvocation() {
        return invocation;
    }

    /** The device answered; the invocation holds the output arguments. */
    public abstract void a(e invocation);

    /** The invocation failed; response is null when the device gave no HTTP answer. */
    public abstract void a(e invocation, j response, String message);
}
