/*
 * Stand-in for the Dropbox Core SDK v1 (see com.dropbox.client2.DropboxAPI): the app's key and
 * secret, which the stand-in does not check.
 */
package com.dropbox.client2.session;

public final class AppKeyPair {

    public AppKeyPair(String key, String secret) {
    }
}
