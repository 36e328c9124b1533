/*
 * Checks DropboxFileMapper's two conversions into FileEntry: a list of Dropbox entries, and a
 * single OneDrive item.
 */
package com.brivevio.tvlink.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.a.a.d.p;
import com.brivevio.tvlink.files.BaseFileBrowser.FileEntry;
import com.dropbox.client2.DropboxAPI;

import java.util.Arrays;

import org.junit.Test;

public class DropboxFileMapperTest {

    private static DropboxAPI.Entry entry(String path, boolean dir, boolean thumb) {
        DropboxAPI.Entry entry = new DropboxAPI.Entry();
        entry.path = path;
        entry.isDir = dir;
        entry.thumbExists = thumb;
        return entry;
    }

    @Test
    public void dropboxEntriesAreTypedByExtensionAndOthersLeftOut() {
        // Of six entries, four are kept: the folder and the files whose extension marks audio,
        // video or an image. notes.txt and README are dropped, and the kept entries stay in input
        // order.
        FileEntry[] files = DropboxFileMapper.toFileItems(Arrays.asList(entry("/Music", true, false),
                entry("/notes.txt", false, false), entry("/a.MP3", false, false), entry("/clip.mkv", false, false),
                entry("/photo.jpg", false, true), entry("/README", false, false)));
        assertEquals(4, files.length);
        assertTrue(files[0].isFolder);
        assertEquals("/Music", files[0].key);
        // a.MP3 gets type 0 despite the capital extension. The name drops the leading slash, while
        // location keeps the full path.
        assertEquals(0, files[1].type);
        assertEquals("a.MP3", files[1].name);
        assertEquals("/a.MP3", files[1].location);
        assertEquals(1, files[2].type);
        // mkv gets type 1, and because thumbExists is false, imageUrl stays null.
        assertNull(files[2].imageUrl);
        assertEquals(2, files[3].type);
        // the marker of a file whose thumbnail the browser downloads
        assertEquals("1", files[3].imageUrl);
    }

    @Test
    public void oneDriveFoldersKeepTheirIdAndUnknownItemsAreLeftOut() {
        p folder = new p();
        folder.a = "Music";
        folder.b = "Music";
        folder.d = 2;
        // The folder item keeps "Music" as its location.
        FileEntry entry = DropboxFileMapper.fromOneDriveItem(folder);
        assertTrue(entry.isFolder);
        assertEquals("Music", entry.location);
        p other = new p();
        other.a = "notes.txt";
        // An item with only its a field set maps to null.
        assertNull(DropboxFileMapper.fromOneDriveItem(other));
    }
}
