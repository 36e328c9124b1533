/*
 * Stand-in for the Dropbox Core SDK v1 (see DropboxAPI): the type of getFile's progress argument,
 * which the app passes as null.
 */
package com.dropbox.client2;

public abstract class ProgressListener {
}
