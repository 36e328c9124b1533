/*
 * Stand-in for the OneDrive SDK 1.x (see com.a.a.d.u): the failure of a request or of the sign-in.
 */
package com.a.a.c;

public class b extends Exception {

    public b(String message) {
        super(message);
    }
}
