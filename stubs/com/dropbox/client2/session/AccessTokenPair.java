/*
 * Stand-in for the Dropbox Core SDK v1 (see com.dropbox.client2.DropboxAPI): the token a signed-in
 * session gives, which the app keeps to link again later.
 */
package com.dropbox.client2.session;

public final class AccessTokenPair {

    public final String key;
    public final String secret;

    public AccessTokenPair(String key, String secret) {
        this.key = key;
        this.secret = secret;
    }
}
