/*
 * Stand-in for the OneDrive SDK 1.x (obfuscated as com.a.a; not served by the Maven registry): the
 * OneDrive client. The user's drive is a folder on this machine, named by the app's setting
 * "onedrive_folder" (PreferenceStore "tvlink_settings"): the client lists its folders (in pages) and
 * gives download and thumbnail URLs of its files (see DriveFolder). Signing in is a plain stand-in:
 * it succeeds when that folder exists.
 */
package com.a.a.d;

import android.app.Activity;
import android.os.AsyncTask;

import com.a.a.b.c;
import com.a.a.c.b;
import com.a.a.c.e;
import com.brivevio.tvlink.util.PreferenceStore;

import java.io.File;
import java.io.IOException;

public final class u implements j {

    private final com.a.a.a.f authenticator;

    private u(com.a.a.a.f authenticator) {
        this.authenticator = authenticator;
    }

    @Override
    public Drive b() {
        return new Drive();
    }

    @Override
    public com.a.a.a.f a() {
        return authenticator;
    }

    /** The user's drive: its root and its items by id. */
    public final class Drive {

        public Item a() {
            return new Item("");
        }

        public Item a(String id) {
            return new Item(id);
        }
    }

    /** An item of the drive. */
    public final class Item {

        private final String id;

        Item(String id) {
            this.id = id;
        }

        /** Its children. */
        public h a() {
            return new h(authenticator, id, 0);
        }
    }

    /** Signs the user in and builds the client. */
    public static final class a_2 {

        private e config;

        public a_2 a(e config) {
            this.config = config;
            return this;
        }

        /** Signs in, then tells the callback on the activity's UI thread. */
        public void a(final Activity activity, final c<j> callback) {
            final com.a.a.a.f authenticator = config.getAuthenticator();
            final File folder = new File(new PreferenceStore(activity).getString("onedrive_folder", ""));
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    DriveFolder drive = null;
                    try {
                        drive = folder.isDirectory() ? DriveFolder.open(folder) : null;
                    } catch (IOException ex) {
                        // no drive: the sign-in fails
                    }
                    final DriveFolder signedIn = drive;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (signedIn != null) {
                                authenticator.signIn(signedIn);
                                callback.a(new u(authenticator));
                            } else {
                                callback.a(new b("no OneDrive folder"));
                            }
                        }
                    });
                }
            });
        }
    }
}
