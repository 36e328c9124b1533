/*
 * Stand-in for the Dropbox Core SDK v1 (retired; not served by the Maven registry): the user's
 * Dropbox is a folder on this machine, which the session links to (see AndroidAuthSession). Only the
 * members the app calls are here.
 */
package com.dropbox.client2;

import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DropboxAPI<SESS_T extends AndroidAuthSession> {

    private final SESS_T session;

    public DropboxAPI(SESS_T session) {
        this.session = session;
    }

    /**
     * Copies the file at a Dropbox path (e.g. "/Music/a.mp3") into the stream. The revision is
     * ignored: the folder holds one revision of each file.
     */
    public void getFile(String path, String rev, OutputStream os, ProgressListener listener)
            throws DropboxException {
        File root = session.getRoot();
        if (root == null) {
            throw new DropboxException("not linked");
        }
        try {
            File file = new File(root, path);
            if (!file.isFile() || !file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) {
                throw new DropboxException("not found: " + path);
            }
            InputStream in = new FileInputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    os.write(buffer, 0, read);
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new DropboxException(e);
        }
    }
}
