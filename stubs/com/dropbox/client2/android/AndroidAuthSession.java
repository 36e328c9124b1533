/*
 * Stand-in for the Dropbox Core SDK v1 (see com.dropbox.client2.DropboxAPI): the session signs in
 * to no service; it links to the folder that the app's setting "dropbox_folder" (PreferenceStore
 * "tvlink_settings") names, and that folder is the user's Dropbox.
 */
package com.dropbox.client2.android;

import android.content.Context;

import com.brivevio.tvlink.util.PreferenceStore;

import java.io.File;

public class AndroidAuthSession {

    private File root;

    /**
     * Links the session to the folder the setting names; with no such folder it stays unlinked.
     */
    public void startAuthentication(Context context) {
        String folder = new PreferenceStore(context).getString("dropbox_folder", "");
        root = folder.length() > 0 && new File(folder).isDirectory() ? new File(folder) : null;
    }

    /** The linked folder, or null before a successful startAuthentication. */
    public File getRoot() {
        return root;
    }
}
