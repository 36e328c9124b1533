/*
 * Opens FileBrowserActivity straight from an Intent and browses the app's cache folder. Before the
 * screen opens, the test fills that folder with one subfolder holding a text file and one loose
 * file.
 */
package com.brivevio.tvlink.files;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.brivevio.tvlink.AppHarness;

import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/** FileBrowserActivity, which nothing in the app starts: opened by intent, as Android would. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class FileBrowserActivityTest {

    @Rule public final AppHarness harness = new AppHarness();

    @Test
    public void browsesTheAppsFoldersWithFoldersFirst() throws IOException {
        AppHarness.write(new File(harness.app.getCacheDir(), "notes/todo.txt"), 10);
        // The file is named a.mp3, so plain name order would put it before notes. The check below
        // passes only if folders are listed ahead of files.
        AppHarness.write(new File(harness.app.getCacheDir(), "a.mp3"), 10);
        harness.open(new Intent(harness.app, FileBrowserActivity.class));
        // The cache folder is listed under the text Context.getCacheDir. Its contents appear after
        // the tap, hence the wait.
        harness.tapItem(harness.files(), "Context.getCacheDir");
        harness.waitFor("the cache folder", () -> harness.texts().contains("notes"));
        assertTrue(harness.texts().toString(), harness.texts().indexOf("notes") < harness.texts().indexOf("a.mp3"));
        harness.tapItem(harness.files(), "notes");
        harness.waitFor("the notes folder", () -> harness.texts().contains("todo.txt"));
    }
}
