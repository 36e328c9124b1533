package com.brivevio.tvlink.cache;

import java.io.File;
import java.io.IOException;

/**
 * Prepares the external cache folder that the image loaders write to: the folder, its "img"
 * folder, and a ".nomedia" file so that the media scanner does not list the cached pictures among
 * the user's images.
 */
public class CacheSetupTask implements Runnable {

    private final File cacheDir;

    /**
     * @param cacheDir The external cache folder, or null when external storage is missing
     */
    public CacheSetupTask(File cacheDir) {
        this.cacheDir = cacheDir;
    }

    @Override
    public void run() {
        if (cacheDir == null) {
            return;
        }
        new File(cacheDir, "img").mkdirs();
        try {
            new File(cacheDir, ".nomedia").createNewFile();
        } catch (IOException ignored) {
            // the folder is not writable: the loaders fail the same way later
        }
    }
}
