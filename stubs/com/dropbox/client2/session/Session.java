/*
 * Stand-in for the Dropbox Core SDK v1 (see com.dropbox.client2.DropboxAPI): a Dropbox session and
 * the access it asks for.
 */
package com.dropbox.client2.session;

public interface Session {

    enum AccessType {
        DROPBOX
    }
}
