/*
 * Stand-in for the OneDrive SDK 1.x (see u): a signed-in OneDrive client.
 */
package com.a.a.d;

public interface j {

    /** The user's drive. */
    u.Drive b();

    /** The authenticator the client signed in with. */
    com.a.a.a.f a();
}
