/*
 * Stand-in for the OneDrive SDK 1.x (see com.a.a.d.u): a client configuration (its authenticator).
 */
package com.a.a.c;

public final class e {

    private final com.a.a.a.f authenticator;

    e(com.a.a.a.f authenticator) {
        this.authenticator = authenticator;
    }

    public com.a.a.a.f getAuthenticator() {
        return authenticator;
    }
}
