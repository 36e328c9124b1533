/*
 * Stand-in for the OneDrive SDK 1.x (obfuscated as com.a.a; not served by the Maven registry): the
 * Microsoft account sign-in. A sign-in service is not rebuilt: the app's subclass gives the client id
 * and the scopes, which nothing checks; signing in opens the drive folder (see com.a.a.d.u), and
 * logging out closes it.
 */
package com.a.a.a;

import com.a.a.d.DriveFolder;

public abstract class f {

    private DriveFolder drive;

    /** The app's client id. */
    public abstract String a();

    /** The scopes the app asks for. */
    public abstract String[] b();

    /** Logs out. */
    public void e() {
        drive = null;
    }

    public void signIn(DriveFolder drive) {
        this.drive = drive;
    }

    /** The signed-in user's drive, or null when logged out. */
    public DriveFolder getDrive() {
        return drive;
    }
}
