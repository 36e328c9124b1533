package com.brivevio.tvlink.cache;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;

/**
 * A named, persistent store of string values: one folder per store name, one file per key.
 * Location 0 keeps the store in the app's cache folder (data that can be fetched again), location 1
 * in its files folder (the user's own data: favourites, playlists). A value may be given a lifetime;
 * an expired value is still read back when the caller allows it.
 */
public class CacheStore {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final Object LOCK = new Object();

    // lifetimes by code: -1 an hour, -2 a day, -3 a week, -4 thirty days
    private static final long[] LIFETIMES = {3600000L, 86400000L, 604800000L, 2592000000L};

    private final File folder;

    /**
     * @param name     the store's name
     * @param create   whether to create the store's folder when it is missing
     * @param location 0 the cache folder, 1 the files folder
     */
    public CacheStore(Context context, String name, boolean create, byte location) {
        File root = location == 1 ? context.getFilesDir() : context.getCacheDir();
        folder = new File(root, "store_" + encode(name));
        if (create) folder.mkdirs();
    }

    /**
     * Returns the value saved under the key, or null when there is none, or when it has expired and
     * allowExpired is false.
     */
    public String getString(String key, boolean allowExpired) {
        synchronized (LOCK) {
            File file = new File(folder, encode(key));
            if (!file.isFile()) return null;
            try {
                String data = read(file);
                int split = data.indexOf('\n');
                long expires = Long.parseLong(data.substring(0, split));
                if (!allowExpired && expires > 0 && expires < System.currentTimeMillis()) return null;
                return data.substring(split + 1);
            } catch (Exception e) {
                return null;
            }
        }
    }

    /**
     * Saves a value that never expires.
     */
    public void putString(String key, String value) {
        putString(key, value, 0L);
    }

    /**
     * Saves a value with a lifetime: a negative code (-1 an hour, -2 a day, -3 a week, -4 thirty
     * days), a number of milliseconds, or 0 for none.
     */
    public void putString(String key, String value, long lifetime) {
        if (value == null) {
            remove(key);
            return;
        }
        long span = lifetime < 0 ? LIFETIMES[(int) Math.min(-lifetime, LIFETIMES.length) - 1] : lifetime;
        long expires = span > 0 ? System.currentTimeMillis() + span : 0L;
        synchronized (LOCK) {
            folder.mkdirs();
            File file = new File(folder, encode(key));
            // saved beside the folder, so listKeys never lists a value still being saved
            File temp = new File(folder.getParentFile(), "~" + folder.getName() + "~" + encode(key));
            boolean saved = false;
            try {
                OutputStream out = new FileOutputStream(temp);
                try {
                    out.write((expires + "\n" + value).getBytes(UTF8));
                } finally {
                    out.close();
                }
                saved = temp.renameTo(file);
            } catch (IOException ignored) { }
            if (!saved) temp.delete();
        }
    }

    /**
     * Deletes the value saved under the key.
     */
    public void remove(String key) {
        synchronized (LOCK) {
            new File(folder, encode(key)).delete();
        }
    }

    /**
     * Lists the keys saved in the store, expired ones included; empty when there are none.
     */
    public String[] listKeys() {
        synchronized (LOCK) {
            String[] names = folder.list();
            if (names == null) return new String[0];
            for (int i = 0; i < names.length; i++) {
                names[i] = decode(names[i]);
            }
            return names;
        }
    }

    private static String read(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            byte[] data = new byte[(int) file.length()];
            int done = 0;
            while (done < data.length) {
                int n = in.read(data, done, data.length - done);
                if (n < 0) break;
                done += n;
            }
            return new String(data, 0, done, UTF8);
        } finally {
            in.close();
        }
    }

    private static String decode(String name) {
        try {
            return URLDecoder.decode(name, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String encode(String name) {
        try {
            return URLEncoder.encode(name, "UTF-8").replace("*", "%2A");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
