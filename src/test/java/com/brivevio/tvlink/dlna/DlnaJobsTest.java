/*
 * Exercises the home-network browser end to end. Each test starts a MediaServer over a cache
 * folder that holds one song and one clip, pairs through AppHarness and opens the Home network
 * screen from the drawer. It then drives taps and waits for the screen or the harness's TV to
 * react. openServer and openMusic build that state step by step and keep the running server in a
 * field, which stopServer stops after every test. The playback tests recognise what the TV fetched
 * by file size alone: 2000 bytes for the song and 4000 for the clip.
 */
package com.brivevio.tvlink.dlna;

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
import java.net.InetAddress;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import standin.dlna.MediaServer;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class DlnaJobsTest {

    @Rule public final AppHarness harness = new AppHarness();
    private MediaServer server;

    /** Starts the stand-in media server over a folder (Music/song.mp3, clip.mp4), pairs and opens Home network. */
    private NetworkBrowserActivity openServer() throws Exception {
        File shared = new File(harness.app.getCacheDir(), "Shared");
        // The two sizes differ, so a fetched length of 2000 can only be the song and 4000 only the
        // clip, and the playback tests rely on that.
        AppHarness.write(new File(shared, "Music/song.mp3"), 2000);
        AppHarness.write(new File(shared, "clip.mp4"), 4000);
        // Both files must exist before the server starts over the folder. The server is kept in
        // the field so stopServer can stop it even when a later step fails.
        server = new MediaServer(shared, InetAddress.getByName(AppHarness.PHONE), 0);
        server.start();
        harness.pair();
        harness.tapItem(harness.openDrawer(), "Home network");
        NetworkBrowserActivity dlna = (NetworkBrowserActivity) harness.follow();
        // The server shows up on the screen only after it has been found, so the wait polls the
        // screen texts instead of asserting at once.
        harness.waitFor("the media server", () -> harness.texts().contains("Shared (stand-in media server)"));
        return dlna;
    }

    @After
    public void stopServer() {
        // The field stays null when a test fails before the server is built, and this check keeps
        // teardown from throwing on top of that failure.
        if (server != null) {
            server.stop();
        }
    }

    /** Opens the server and its Music folder. */
    private void openMusic() throws Exception {
        openServer();
        harness.tapItem(harness.files(), "Shared (stand-in media server)");
        harness.waitFor("the server's root", () -> harness.texts().contains("Music"));
        harness.tapItem(harness.files(), "Music");
        // Each wait uses a text found only at the next level: Music in the server's root, and song
        // inside Music.
        harness.waitFor("the Music folder", () -> harness.texts().contains("song"));
    }

    @Test
    public void findsAndBrowsesTheMediaServer() throws Exception {
        openMusic();
        harness.back();
        // clip sits at the server's root and not in Music, so seeing it proves back went up one
        // folder and did not leave the screen.
        harness.waitFor("the server's root again", () -> harness.texts().contains("clip"));
    }

    @Test
    public void playsASongOfTheServerOnTheTv() throws Exception {
        openMusic();
        harness.tapItem(harness.files(), "song");
        assertTrue(harness.follow() instanceof MusicPlayerActivity);
        // The player must first send the playlist command. Only then does the wait look for a TV
        // fetch of 2000 bytes, the song's size.
        harness.awaitCommand("PROCESS_PLAYLIST");
        harness.waitFor("the TV to play the song", () -> harness.tv.fetched.containsValue(2000L));
    }

    @Test
    public void playsAVideoOfTheServerOnTheTv() throws Exception {
        openServer();
        harness.tapItem(harness.files(), "Shared (stand-in media server)");
        harness.waitFor("the server's root", () -> harness.texts().contains("clip"));
        harness.tapItem(harness.files(), "clip");
        assertTrue(harness.follow() instanceof VideoPlayerActivity);
        // The clip opens the video player and sends a different command from the song's, and the
        // wait matches the clip's 4000 bytes.
        harness.awaitCommand("PLAY_DLNA_VIDEO");
        harness.waitFor("the TV to play the clip", () -> harness.tv.fetched.containsValue(4000L));
    }

    @Test
    public void keepsTheServerAndASongAsFavourites() throws Exception {
        openServer();
        // Favouriting the server row stores exactly one record, whose path is the server's UDN.
        harness.row(harness.files(), "Shared (stand-in media server)").findViewById(R.id.file_device_favourite_button).performClick();
        harness.waitFor("the server kept", () -> RecordStore.getRecords(harness.app, (byte) 23, false).length == 1);
        assertEquals(server.getUdn(), RecordStore.getRecords(harness.app, (byte) 23, false)[0].path);
        harness.tapItem(harness.files(), "Shared (stand-in media server)");
        harness.waitFor("the server's root", () -> harness.texts().contains("Music"));
        harness.tapItem(harness.files(), "Music");
        harness.waitFor("the Music folder", () -> harness.texts().contains("song"));
        View song = harness.row(harness.files(), "song");
        // The favourite entry sits behind the row's overflow button, so that button is clicked
        // first.
        song.findViewById(R.id.media_overflow_button).performClick();
        song.findViewById(R.id.media_favourite).performClick();
        harness.waitFor("the song kept", () -> RecordStore.getRecords(harness.app, (byte) 22, false).length == 1);
        // A song favourite keeps an http address as its path, not the UDN.
        assertTrue(RecordStore.getRecords(harness.app, (byte) 22, false)[0].path.startsWith("http://"));
    }

    @Test
    public void addsASongToTheQueue() throws Exception {
        openMusic();
        View song = harness.row(harness.files(), "song");
        song.findViewById(R.id.media_overflow_button).performClick();
        song.findViewById(R.id.media_add_to_queue).performClick();
        // The wait tests copyQueue for null before its size, so it keeps polling instead of
        // throwing while no queue exists yet.
        harness.waitFor("the queue", () -> harness.app.copyQueue() != null && harness.app.copyQueue().size() == 1);
        MediaItem queued = harness.app.copyQueue().get(0);
        assertEquals("song", queued.displayName);
        // The queued item is named song, without the .mp3 extension of the file, and its path is
        // an http address.
        assertTrue(queued.path.startsWith("http://"));
    }
}
