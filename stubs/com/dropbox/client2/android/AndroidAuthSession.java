/*
 * Stand-in for the Dropbox Core SDK v1 (see com.dropbox.client2.DropboxAPI): the session signs in
 * to no service (the app key and token are not checked); it links to the folder that the app's
 * setting "dropbox_folder" (PreferenceStore "tvlink_settings") names, and that folder is the user's
 * Dropbox. Like the real sign-in, startAuthentication shows AuthActivity, so the app checks the
 * result when it resumes.
 */
package com.dropbox.client2.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.brivevio.tvlink.util.PreferenceStore;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

import java.io.File;

public class AndroidAuthSession implements Session {

    private File root;

    public AndroidAuthSession(AppKeyPair appKeyPair, Session.AccessType type) {
    }

    public AndroidAuthSession(AppKeyPair appKeyPair, Session.AccessType type, AccessTokenPair accessTokenPair) {
    }

    /**
     * Links the session to the folder the setting names (with no such folder it stays unlinked)
     * and shows the sign-in screen.
     */
    public void startAuthentication(Context context) {
        String folder = new PreferenceStore(context).getString("dropbox_folder", "");
        root = folder.length() > 0 && new File(folder).isDirectory() ? new File(folder) : null;
        Intent intent = new Intent(context, AuthActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public boolean authenticationSuccessful() {
        return root != null;
    }

    /** Ends a successful sign-in; throws IllegalStateException when it failed. */
    public void finishAuthentication() {
        if (root == null) {
            throw new IllegalStateException("not linked");
        }
    }

    /** The token that links this session again later. */
    public AccessTokenPair getAccessTokenPair() {
        return root == null ? null : new AccessTokenPair("standin", root.getPath());
    }

    public void unlink() {
        root = null;
    }

    /** The linked folder, or null before a successful startAuthentication. */
    public File getRoot() {
        return root;
    }
}
