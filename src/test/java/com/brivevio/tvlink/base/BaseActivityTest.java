package com.brivevio.tvlink.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;

import com.brivevio.tvlink.AppHarness;
import com.brivevio.tvlink.R;
import com.brivevio.tvlink.camera.CameraActivity;
import com.brivevio.tvlink.cloud.CloudBrowserActivity;
import com.brivevio.tvlink.dlna.NetworkBrowserActivity;
import com.brivevio.tvlink.gallery.GalleryBrowserActivity;
import com.brivevio.tvlink.guide.GuideExplorerActivity;
import com.brivevio.tvlink.home.HomeActivity;
import com.brivevio.tvlink.maps.MapsActivity;
import com.brivevio.tvlink.music.MusicBrowserActivity;
import com.brivevio.tvlink.music.MusicPlayerActivity;
import com.brivevio.tvlink.settings.SettingsActivity;
import com.brivevio.tvlink.slideshow.SlideshowBrowserActivity;
import com.brivevio.tvlink.usb.USBBrowserActivity;
import com.brivevio.tvlink.videos.VideoBrowserActivity;
import com.brivevio.tvlink.vimeo.VimeoActivity;
import com.brivevio.tvlink.youtube.YouTubeActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowApplication;

import standin.media.MediaProvider;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class BaseActivityTest {

    @Rule public final AppHarness harness = new AppHarness();

    @Test
    public void eachDrawerItemOpensItsScreen() {
        Map<String, Class<?>> screens = new LinkedHashMap<>();
        screens.put("TV guide", GuideExplorerActivity.class);
        screens.put("Music", MusicBrowserActivity.class);
        screens.put("Videos", VideoBrowserActivity.class);
        screens.put("YouTube", YouTubeActivity.class);
        screens.put("Vimeo", VimeoActivity.class);
        screens.put("Images", GalleryBrowserActivity.class);
        screens.put("Home network", NetworkBrowserActivity.class);
        screens.put("USB", USBBrowserActivity.class);
        screens.put("Cloud", CloudBrowserActivity.class);
        screens.put("Maps", MapsActivity.class);
        screens.put("Slideshow", SlideshowBrowserActivity.class);
        screens.put("Camera", CameraActivity.class);
        screens.put("Settings", SettingsActivity.class);
        harness.pair();

        for (Map.Entry<String, Class<?>> screen : screens.entrySet()) {
            harness.tapItem(harness.openDrawer(), screen.getKey());
            assertEquals(screen.getValue(), harness.follow().getClass());
            assertTrue(harness.back() instanceof HomeActivity);
        }
        harness.tapItem(harness.openDrawer(), "Privacy policy");
        assertEquals(Intent.ACTION_VIEW, shadowOf(harness.app).getNextStartedActivity().getAction());
    }

    @Test
    public void aSectionLeftThroughTheDrawerCloses() {
        harness.pair();
        harness.tapItem(harness.openDrawer(), "Music");
        Activity music = harness.follow();

        harness.tapItem(harness.openDrawer(), "Videos");
        assertTrue(harness.follow() instanceof VideoBrowserActivity);
        assertTrue(music.isDestroyed());
        assertEquals(2, harness.screens.size());
    }

    @Test
    public void theLicenceItemAsksPlayForTheLicenceWhichTheStandInRefuses() {
        List<String> asked = new ArrayList<>();
        Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        new ShadowApplication().setComponentNameAndServiceForBindServiceForIntent(billing,
                new ComponentName("com.android.vending", InAppBillingService.class.getName()), new InAppBillingService() {
                    @Override
                    public Bundle getBuyIntent(int version, String packageName, String sku, String type, String payload) {
                        asked.add(sku);
                        return super.getBuyIntent(version, packageName, sku, type, payload);
                    }
                });
        harness.pair();

        harness.tapItem(harness.openDrawer(), "Purchase licence");
        harness.waitFor("the buy request", () -> !asked.isEmpty());
        assertEquals(Arrays.asList("tvlink_full_license"), asked);
        harness.idle();
        assertNull(shadowOf(harness.app).getNextStartedActivity());
        assertFalse(harness.app.isLicensed());
    }

    @Test
    public void theVolumeKeysAndTheSeekBarSetTheTvsVolume() throws Exception {
        Activity home = harness.pair();

        home.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals("21", harness.awaitCommand("AUDIO_SET_VOLUME").getString("param"));
        SeekBar bar = home.findViewById(R.id.volume_seekbar);
        assertEquals(21, bar.getProgress());
        bar.setProgress(50);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals("50", harness.awaitCommand("AUDIO_SET_VOLUME").getString("param"));
        home.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals("49", harness.awaitCommand("AUDIO_SET_VOLUME").getString("param"));

        harness.tv.post("SYSTEM_VOLUME", new JSONObject().put("volume", "30"));
        harness.waitFor("the TV's volume", () -> bar.getProgress() == 30);
    }

    @Test
    public void theMiniPlayerShowsWhatPlaysPausesAndOpensThePlayer() throws Exception {
        playAnAlbum();
        assertTrue(harness.back() instanceof MusicBrowserActivity);

        harness.waitFor("the mini player", () -> harness.screen().findViewById(R.id.now_playing_title).isShown());
        assertEquals("01 Morning", ((TextView) harness.screen().findViewById(R.id.now_playing_title)).getText().toString());
        harness.screen().findViewById(R.id.now_playing_control).performClick();
        harness.awaitCommand("AUDIO_PAUSE");
        harness.screen().findViewById(R.id.now_playing_control).performClick();
        harness.awaitCommand("AUDIO_RESUME");
        harness.tap(harness.screen().findViewById(R.id.activity_bottom_fragment), "01 Morning");
        assertTrue(harness.follow() instanceof MusicPlayerActivity);
    }

    /** Opens Music over the sample library and plays the first album on the TV. */
    private void playAnAlbum() throws Exception {
        MediaProvider.makeSamples(Environment.getExternalStorageDirectory());
        harness.media.scan();
        harness.pair();
        harness.tapItem(harness.openDrawer(), "Music");
        harness.follow();
        harness.tap("First Album");
        harness.frames();
        harness.tap("01 Morning");
        harness.follow();
        harness.awaitCommand("PROCESS_PLAYLIST");
        harness.waitFor("the track to play", () -> harness.texts().contains("00:00 / 00:01"));
    }
}
