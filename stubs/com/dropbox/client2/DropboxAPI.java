/*
 * Stand-in for the Dropbox Core SDK v1 (retired; not served by the Maven registry): the user's
 * Dropbox is a folder on this machine, which the session links to (see AndroidAuthSession). Only the
 * members the app calls are here: listing and metadata, file and thumbnail streams.
 */
package com.dropbox.client2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class DropboxAPI<SESS_T extends AndroidAuthSession> {

    private final SESS_T session;

    public DropboxAPI(SESS_T session) {
        this.session = session;
    }

    public SESS_T getSession() {
        return session;
    }

    /**
     * Copies the file at a Dropbox path (e.g. "/Music/a.mp3") into the stream. The revision is
     * ignored: the folder holds one revision of each file.
     */
    public void getFile(String path, String rev, OutputStream os, ProgressListener listener)
            throws DropboxException {
        try {
            InputStream in = getFileStream(path, rev);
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

    /** Opens the file at a Dropbox path; the revision is ignored. */
    public DropboxInputStream getFileStream(String path, String rev) throws DropboxException {
        File file = find(path);
        if (!file.isFile()) {
            throw new DropboxException("not a file: " + path);
        }
        try {
            return new DropboxInputStream(new FileInputStream(file));
        } catch (IOException e) {
            throw new DropboxException(e);
        }
    }

    /**
     * The entry at a Dropbox path ("" or "/" is the root) and, when list is true and it is a folder,
     * its contents (hidden files left out, by name). fileLimit, hash and rev are not used.
     */
    public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev) throws DropboxException {
        File file = find(path);
        Entry entry = entry(file);
        File[] children = list && file.isDirectory() ? file.listFiles() : null;
        if (children != null) {
            Arrays.sort(children);
            entry.contents = new ArrayList<Entry>();
            for (File child : children) {
                if (!child.isHidden()) {
                    entry.contents.add(entry(child));
                }
            }
        }
        return entry;
    }

    /** A JPEG of the image at a Dropbox path that fits the size. */
    public DropboxInputStream getThumbnailStream(String path, ThumbSize size, ThumbFormat format) throws DropboxException {
        File file = find(path);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        while (options.outWidth / (options.inSampleSize * 2) >= size.pixels
                && options.outHeight / (options.inSampleSize * 2) >= size.pixels) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
        if (bitmap == null) {
            throw new DropboxException("no thumbnail: " + path);
        }
        float scale = Math.min(1f, (float) size.pixels / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        Bitmap thumbnail = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        thumbnail.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return new DropboxInputStream(new ByteArrayInputStream(out.toByteArray()));
    }

    /** The file or folder of the linked folder at a Dropbox path. */
    private File find(String path) throws DropboxException {
        File root = session.getRoot();
        if (root == null) {
            throw new DropboxException("not linked");
        }
        try {
            File file = new File(root, path).getCanonicalFile();
            String top = root.getCanonicalPath();
            if (!file.exists() || !(file.getPath().equals(top) || file.getPath().startsWith(top + File.separator))) {
                throw new DropboxException("not found: " + path);
            }
            return file;
        } catch (IOException e) {
            throw new DropboxException(e);
        }
    }

    private Entry entry(File file) throws DropboxException {
        Entry entry = new Entry();
        String top;
        try {
            top = session.getRoot().getCanonicalPath();
        } catch (IOException e) {
            throw new DropboxException(e);
        }
        entry.path = "/" + file.getPath().substring(top.length()).replace(File.separatorChar, '/').replaceFirst("^/", "");
        entry.isDir = file.isDirectory();
        String name = file.getName().toLowerCase(Locale.US);
        entry.thumbExists = !entry.isDir && (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")
                || name.endsWith(".gif") || name.endsWith(".bmp"));
        return entry;
    }

    /** A file or folder of the user's Dropbox. */
    public static class Entry {
        /** The folder's entries, when listed. */
        public List<Entry> contents;
        public boolean isDir;
        /** The path from the Dropbox root, starting with "/". */
        public String path;
        public boolean thumbExists;

        public String fileName() {
            return path.substring(path.lastIndexOf('/') + 1);
        }
    }

    /** The content of a Dropbox file or thumbnail. */
    public static class DropboxInputStream extends FilterInputStream {

        DropboxInputStream(InputStream in) {
            super(in);
        }
    }

    public enum ThumbFormat {
        JPEG
    }

    public enum ThumbSize {
        ICON_256x256(256);

        final int pixels;

        ThumbSize(int pixels) {
            this.pixels = pixels;
        }
    }
}
