/*
 * Stand-in for the OneDrive SDK 1.x (see com.a.a.d.u): makes the client configuration.
 */
package com.a.a.c;

public final class c {

    private c() { }

    /** The configuration of a client that signs in with the authenticator. */
    public static e a(com.a.a.a.f authenticator) {
        return new e(authenticator);
    }
}
