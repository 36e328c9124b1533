/*
 * Checks that running CacheSetupTask creates an img subfolder and a .nomedia file inside the given
 * cache folder, and that a null folder runs without throwing.
 */
package com.brivevio.tvlink.cache;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CacheSetupTaskTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void preparesTheImageFolderOutOfTheMediaScannersSight() {
        // The cache folder itself is never created beforehand, so run has to make it along with
        // img.
        File cache = new File(temp.getRoot(), "cache");
        new CacheSetupTask(cache).run();
        assertTrue(new File(cache, "img").isDirectory());
        assertTrue(new File(cache, ".nomedia").isFile());

        // without external storage there is no folder, and nothing to do
        new CacheSetupTask(null).run();
    }
}
