/*
 * Drives the app end to end against the harness's TV, whose USB drive is a folder in the app's
 * cache. The tests cover browsing the drive, showing a photo, playing a video and a song, and
 * keeping favourites. Each test starts from openDrive, which writes files of known sizes, pairs,
 * opens the USB screen from the drawer and enters the device sda. The TV's fetch log is keyed by
 * /dtv/usb/sda1/ paths and compared with those sizes, which shows the TV fetched each file whole.
 */
package com.brivevio.tvlink.usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.brivevio.tvlink.AppHarness;
import com.brivevio.tvlink.R;
import com.brivevio.tvlink.data.MediaItem;
import com.brivevio.tvlink.favorites.RecordStore;
import com.brivevio.tvlink.music.MusicPlayerActivity;
import com.brivevio.tvlink.videos.player.VideoPlayerActivity;

import java.io.File;
import java.net.URLDecoder;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class USBJobsTest {

    @Rule public final AppHarness harness = new AppHarness();

    /** The TV's USB drive: a Music folder with a song and, at its root, a photo and a video. */
    private USBBrowserActivity openDrive() throws Exception {
        // The sizes written here (2000, 3000 and 4000) are the values the later tests expect in
        // harness.tv.fetched, so changing one means changing its assertion.
        File drive = new File(harness.app.getCacheDir(), "usb");
        AppHarness.write(new File(drive, "Music/song one.mp3"), 2000);
        AppHarness.write(new File(drive, "photo.jpg"), 3000);
        AppHarness.write(new File(drive, "clip.mp4"), 4000);
        // notes.txt is written only so that browsesTheTvsDrive can check it stays out of the
        // listing.
        AppHarness.write(new File(drive, "notes.txt"), 10);
        // The TV's drive becomes this folder, which it serves under /dtv/usb/sda1/, as the later
        // assertions show.
        harness.tv.usb = drive;
        harness.pair();
        harness.tapItem(harness.openDrawer(), "USB");
        USBBrowserActivity usb = (USBBrowserActivity) harness.follow();
        harness.tapItem(harness.files(), "sda");
        // Waiting on clip.mp4 rather than on any text makes sure the root listing has arrived, not
        // just the device list.
        harness.waitFor("the drive's root", () -> harness.texts().contains("clip.mp4"));
        return usb;
    }

    @Test
    public void browsesTheTvsDrive() throws Exception {
        openDrive();
        JSONObject root = harness.awaitCommand("READ_DIR");
        // The path in READ_DIR is URL-encoded, so it is decoded before the comparison; the root is
        // the mount point with a trailing slash.
        assertEquals("/dtv/usb/sda1/", URLDecoder.decode(root.getJSONObject("params").getString("path"), "UTF-8"));
        assertTrue(harness.texts().containsAll(java.util.Arrays.asList("Music", "photo.jpg")));
        assertTrue(!harness.texts().contains("notes.txt"));
        harness.tapItem(harness.files(), "Music");
        harness.waitFor("the Music folder", () -> harness.texts().contains("song one.mp3"));
        // Back leaves the Music folder and lists the root again, rather than leaving the screen.
        harness.back();
        harness.waitFor("the drive's root again", () -> harness.texts().contains("clip.mp4"));
    }

    @Test
    public void showsAnImageOnTheTv() throws Exception {
        openDrive();
        harness.tapItem(harness.files(), "photo.jpg");
        harness.awaitCommand("SHOW_USB_IMAGE");
        // The TV's record for the photo's path must equal the 3000 bytes written, so a partial
        // fetch keeps this wait from finishing.
        harness.waitFor("the TV to show the photo", () -> Long.valueOf(3000).equals(harness.tv.fetched.get("/dtv/usb/sda1/photo.jpg")));
    }

    @Test
    public void playsAVideoOnTheTv() throws Exception {
        openDrive();
        harness.tapItem(harness.files(), "clip.mp4");
        assertTrue(harness.follow() instanceof VideoPlayerActivity);
        // Unlike the READ_DIR path, this path is compared as sent, without decoding.
        assertEquals("/dtv/usb/sda1/clip.mp4", harness.awaitCommand("PLAY_USB_VIDEO").getJSONObject("params").getString("path"));
        harness.waitFor("the TV to play the clip", () -> Long.valueOf(4000).equals(harness.tv.fetched.get("/dtv/usb/sda1/clip.mp4")));
    }

    @Test
    public void playsMusicOnTheTv() throws Exception {
        openDrive();
        harness.tapItem(harness.files(), "Music");
        harness.waitFor("the Music folder", () -> harness.texts().contains("song one.mp3"));
        harness.tapItem(harness.files(), "song one.mp3");
        assertTrue(harness.follow() instanceof MusicPlayerActivity);
        harness.awaitCommand("PROCESS_PLAYLIST");
        harness.waitFor("the TV to play the song", () -> Long.valueOf(2000).equals(harness.tv.fetched.get("/dtv/usb/sda1/Music/song one.mp3")));
    }

    @Test
    public void keepsTheDriveAndAFileAsFavourites() throws Exception {
        openDrive();
        // Back from the drive root returns to the device list, where row 0 is the drive sda.
        harness.back();
        harness.item(harness.files(), 0).findViewById(R.id.file_device_favourite_button).performClick();
        // Drive favourites are read back from category 28, and the file favourite below from
        // category 27.
        MediaItem[] drives = RecordStore.getRecords(harness.app, (byte) 28, false);
        assertEquals("sda", drives[0].displayName);
        harness.tapItem(harness.files(), "sda");
        harness.waitFor("the drive's root", () -> harness.texts().contains("clip.mp4"));
        View clip = harness.row(harness.files(), "clip.mp4");
        clip.findViewById(R.id.media_overflow_button).performClick();
        clip.findViewById(R.id.media_favourite).performClick();
        MediaItem[] kept = RecordStore.getRecords(harness.app, (byte) 27, false);
        // The kept path is the name relative to the drive, not the TV's /dtv/usb/sda1/ path.
        assertEquals("clip.mp4", kept[0].path);
    }

}
