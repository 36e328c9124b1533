/*
 * Stand-in for the Dropbox Core SDK v1 (see com.dropbox.client2.DropboxAPI): the failure of a
 * Dropbox call.
 */
package com.dropbox.client2.exception;

public class DropboxException extends Exception {

    public DropboxException(String message) {
        super(message);
    }

    public DropboxException(Throwable cause) {
        super(cause);
    }
}
