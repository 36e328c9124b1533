/*
 * Drives HomeActivity through AppHarness. Every home card must open its own activity and lead back
 * home. Rows inside cards must start their screen with the right intent extra. The guide card must
 * show the TV's channel and show from sync data. Screens opened by intent with a saved item's
 * extras must load that item. Tests pair first, use harness.follow to move to the activity just
 * started, and use harness.back or backTo to return.
 */
package com.brivevio.tvlink.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import com.brivevio.tvlink.AppHarness;
import com.brivevio.tvlink.R;
import com.brivevio.tvlink.camera.CameraActivity;
import com.brivevio.tvlink.cloud.CloudBrowserActivity;
import com.brivevio.tvlink.dlna.NetworkBrowserActivity;
import com.brivevio.tvlink.gallery.GalleryBrowserActivity;
import com.brivevio.tvlink.guide.GuideExplorerActivity;
import com.brivevio.tvlink.maps.MapsActivity;
import com.brivevio.tvlink.music.MusicBrowserActivity;
import com.brivevio.tvlink.settings.SettingsActivity;
import com.brivevio.tvlink.slideshow.SlideshowBrowserActivity;
import com.brivevio.tvlink.usb.USBBrowserActivity;
import com.brivevio.tvlink.videos.VideoBrowserActivity;
import com.brivevio.tvlink.vimeo.VimeoActivity;
import com.brivevio.tvlink.youtube.YouTubeActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import standin.dlna.MediaServer;
import standin.media.MediaProvider;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class HomeActivityTest {

    @Rule public final AppHarness harness = new AppHarness();

    @Test
    public void eachCardOpensItsScreen() throws Exception {
        // A LinkedHashMap keeps insertion order, so the cards are visited in the order written
        // here.
        Map<String, Class<?>> screens = new LinkedHashMap<>();
        screens.put("TV guide", GuideExplorerActivity.class);
        screens.put("Music", MusicBrowserActivity.class);
        screens.put("Home network", NetworkBrowserActivity.class);
        screens.put("Uploads", VideoBrowserActivity.class);
        screens.put("USB", USBBrowserActivity.class);
        screens.put("Maps", MapsActivity.class);
        screens.put("Images", GalleryBrowserActivity.class);
        screens.put("Cloud", CloudBrowserActivity.class);
        screens.put("Slideshow", SlideshowBrowserActivity.class);
        screens.put("Camera", CameraActivity.class);
        screens.put("Settings", SettingsActivity.class);
        MediaProvider.makeSamples(Environment.getExternalStorageDirectory());
        harness.media.scan();
        harness.pair();

        for (Map.Entry<String, Class<?>> screen : screens.entrySet()) {
            harness.tapItem(harness.list(R.id.fragment_recyclerview), screen.getKey());
            assertEquals(screen.getValue(), harness.follow().getClass());
            // Each screen must lead back to HomeActivity, or the next card could not be found in
            // the home list.
            assertTrue(harness.back() instanceof HomeActivity);
        }
    }

    @Test
    public void theCardsRowsOpenTheirSource() throws Exception {
        File shared = new File(harness.app.getCacheDir(), "Shared");
        shared.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(shared, "song.mp3"))) {
            // Sixteen zero bytes are enough for a file the server lists as song.
            out.write(new byte[16]);
        }
        MediaServer server = new MediaServer(shared, InetAddress.getByName(AppHarness.PHONE), 0);
        server.start();
        try {
            harness.pair();
            harness.waitFor("the media server on the Home network card",
                    () -> contains(harness.items(harness.list(R.id.fragment_recyclerview)), "Shared (stand-in media server)"));
            harness.tapItem(harness.list(R.id.fragment_recyclerview), "Shared (stand-in media server)");
            // peekNextStartedActivity reads the pending intent without taking it, so follow can
            // still open the screen. The extra carries the server's UDN.
            assertEquals(server.getUdn(), shadowOf(harness.app).peekNextStartedActivity().getStringExtra("dlna:openhost"));
            harness.follow();
            harness.waitFor("the server's folder", () -> harness.texts().contains("song"));
            // backTo returns to HomeActivity, and the finally block stops the server even when a
            // wait fails.
            harness.backTo(HomeActivity.class);
        } finally {
            server.stop();
        }

        // The USB row is found by its device name sda, and its intent carries that same name in
        // usb:opendevice.
        harness.tapItem(harness.list(R.id.fragment_recyclerview), "sda");
        assertEquals("sda", shadowOf(harness.app).peekNextStartedActivity().getStringExtra("usb:opendevice"));
        assertTrue(harness.follow() instanceof USBBrowserActivity);
        harness.backTo(HomeActivity.class);
        harness.tapItem(harness.list(R.id.fragment_recyclerview), "OneDrive media");
        // The cloud row passes its provider as a byte extra. The default of -1 makes a missing
        // extra fail the check instead of matching.
        assertEquals(2, shadowOf(harness.app).peekNextStartedActivity().getByteExtra("cloud:openprovider", (byte) -1));
        assertTrue(harness.follow() instanceof CloudBrowserActivity);
        harness.waitFor("OneDrive opened", () -> harness.texts().contains("OneDrive"));
    }

    @Test
    public void theGuideCardShowsTheTvsChannelAndShowBeforeAGuideIsLoaded() throws Exception {
        // The sync values are set before pairing, so the home screen has channel 7 and the current
        // show before any guide is loaded.
        harness.synch.put("api_level", "4").put("current_channel", "7").put("current_show", "Evening Quiz");
        harness.pair();
        List<String> card = AppHarness.textsOf(harness.row(harness.list(R.id.fragment_recyclerview), "TV guide"));
        // indexOfSubList requires 7, Now and Evening Quiz on the card next to each other and in
        // that order.
        assertTrue(card.toString(), Collections.indexOfSubList(card, Arrays.asList("7", "Now", "Evening Quiz")) >= 0);
    }

    @Test
    public void theScreensOpenFromTheIntentsOfHomeItems() {
        harness.pair();
        Activity home = harness.screen();
        // as HomeActivity's openYouTube, openVimeo and openGuide send them for a saved item
        harness.open(new Intent(home, YouTubeActivity.class).putExtra("hqcp:operation", (byte) 1)
                .putExtra("hqcp:reference", "UCspacenotes").putExtra("hqcp:title", "Space Notes"));
        // Each intent carries an operation byte, a reference and a title. The first screen shows
        // the channel's subscriber count once it has loaded the reference.
        harness.waitFor("the channel", () -> harness.texts().contains("96,100 subscribers"));
        harness.back();
        harness.open(new Intent(home, VimeoActivity.class).putExtra("hqcp:operation", (byte) 4)
                .putExtra("hqcp:reference", "101").putExtra("hqcp:title", "Ann Lindqvist"));
        // The title extra becomes the first text on the screen.
        assertEquals("Ann Lindqvist", harness.texts().get(0));
        harness.back();
        // a guide item is saved from a guide the app holds
        harness.tapItem(harness.openDrawer(), "TV guide");
        harness.follow();
        harness.waitFor("the guide", () -> harness.texts().contains("Film Four"));
        harness.back();
        // The guide extras name a programme, and the wait looks for Quiz Hour, the channel that
        // shows it.
        harness.open(new Intent(home, GuideExplorerActivity.class).putExtra("guide:operation", (byte) 2)
                .putExtra("guide:reference", "Local News"));
        harness.waitFor("the channel that shows it", () -> harness.texts().contains("Quiz Hour"));
    }

    /**
     * Returns true when any item's list of texts includes the given text, checking the items one
     * by one.
     */
    private static boolean contains(java.util.List<java.util.List<String>> items, String text) {
        for (java.util.List<String> item : items) {
            if (item.contains(text)) {
                return true;
            }
        }
        return false;
    }
}
