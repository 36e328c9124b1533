/*
 * Robolectric tests that pair the app with the TV run by the AppHarness rule and then drive
 * screens by tapping drawer items, keys and views. Commands the app sends are read back with
 * awaitCommand, and TV-side events are injected with tv.post, so each test can check both
 * directions of the link. Waits go through waitFor or frames because the replies and view updates
 * arrive asynchronously. The private helpers only chain harness calls, so every test still begins
 * by pairing, either itself or through home, playAnAlbum or openMusic.
 */
package com.brivevio.tvlink.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brivevio.tvlink.AppHarness;
import com.brivevio.tvlink.R;
import com.brivevio.tvlink.camera.CameraActivity;
import com.brivevio.tvlink.cloud.CloudBrowserActivity;
import com.brivevio.tvlink.data.MediaItem;
import com.brivevio.tvlink.dlna.NetworkBrowserActivity;
import com.brivevio.tvlink.favorites.PlaylistStore;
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

import java.time.Duration;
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
import org.robolectric.shadows.ShadowAlertDialog;

import standin.media.MediaProvider;

/**
 * Lazy application loading defers creating the app object until a test first touches it.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class BaseActivityTest {

    /**
     * A new harness is built for each test method, so TV, media library and open screens are not
     * carried from one test to the next.
     */
    @Rule public final AppHarness harness = new AppHarness();

    @Test
    public void eachDrawerItemOpensItsScreen() {
        // Insertion order is kept, so the drawer items are tapped in the order listed here.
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
        // Pairing comes first because the drawer is opened from the Home screen that pairing
        // leaves in front.
        harness.pair();

        for (Map.Entry<String, Class<?>> screen : screens.entrySet()) {
            harness.tapItem(harness.openDrawer(), screen.getKey());
            // Each item must start exactly the mapped activity class, and back must return to
            // HomeActivity before the next item is tried.
            assertEquals(screen.getValue(), harness.follow().getClass());
            assertTrue(harness.back() instanceof HomeActivity);
        }
        harness.tapItem(harness.openDrawer(), "Privacy policy");
        // The privacy policy is expected as an ACTION_VIEW intent for another app, so it is read
        // from the application shadow's started activities rather than followed as a screen.
        assertEquals(Intent.ACTION_VIEW, shadowOf(harness.app).getNextStartedActivity().getAction());
    }

    @Test
    public void aSectionLeftThroughTheDrawerCloses() {
        harness.pair();
        harness.tapItem(harness.openDrawer(), "Music");
        Activity music = harness.follow();

        harness.tapItem(harness.openDrawer(), "Videos");
        assertTrue(harness.follow() instanceof VideoBrowserActivity);
        // Switching sections from Music's drawer must finish Music, so only two screens stay
        // tracked instead of three.
        assertTrue(music.isDestroyed());
        assertEquals(2, harness.screens.size());
    }

    @Test
    public void theVolumeKeysAndTheSeekBarSetTheTvsVolume() throws Exception {
        Activity home = home();

        // The first key press answers 21, and the seek bar then shows the same value, so the key
        // and the panel start from one shared volume.
        assertEquals("21", volumeKey(home, KeyEvent.KEYCODE_VOLUME_UP));
        harness.waitFor("the volume panel", () -> home.findViewById(R.id.volume_seekbar) != null);
        SeekBar bar = home.findViewById(R.id.volume_seekbar);
        assertEquals(21, bar.getProgress());
        bar.setProgress(50);
        // setProgress alone sends nothing; the command goes out only when the listener's
        // stop-tracking callback runs, as after a real drag.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals("50", harness.awaitCommand("AUDIO_SET_VOLUME").getString("param"));
        // A key step counts from the value the bar last set: 50 down one gives 49.
        assertEquals("49", volumeKey(home, KeyEvent.KEYCODE_VOLUME_DOWN));

        // A volume pushed by the TV must move the bar, which is how changes made on the TV reach
        // the phone.
        harness.tv.post("SYSTEM_VOLUME", new JSONObject().put("volume", "30"));
        harness.waitFor("the TV's volume", () -> bar.getProgress() == 30);
    }

    @Test
    public void theVolumeStaysWithinZeroAndAHundred() throws Exception {
        Activity home = home();
        volumeKey(home, KeyEvent.KEYCODE_VOLUME_UP);
        // The first key press is what brings up the panel, so its buttons exist only after this
        // wait.
        harness.waitFor("the volume panel", () -> home.findViewById(R.id.volume_full) != null);

        home.findViewById(R.id.volume_full).performClick();
        assertEquals("100", harness.awaitCommand("AUDIO_SET_VOLUME").getString("param"));
        // Clamping at the top: after full volume, another up press still sends 100, and likewise
        // down at zero still sends 0.
        assertEquals("100", volumeKey(home, KeyEvent.KEYCODE_VOLUME_UP));
        home.findViewById(R.id.volume_zero).performClick();
        assertEquals("0", harness.awaitCommand("AUDIO_SET_VOLUME").getString("param"));
        assertEquals("0", volumeKey(home, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(0, ((SeekBar) home.findViewById(R.id.volume_seekbar)).getProgress());
    }

    /** Pairs and waits for Home to show the TV. */
    private Activity home() {
        Activity home = harness.pair();
        // Pairing alone is not enough for the volume tests; Home must list the TV's name before
        // key presses are sent.
        harness.waitFor("Home to show the TV", () -> harness.texts().contains("standin-tv"));
        return home;
    }

    /** Presses a volume key on a screen; returns the volume the TV is sent. */
    private String volumeKey(Activity screen, int key) throws Exception {
        // The key event goes straight to the activity's onKeyDown, skipping dispatch through the
        // window.
        screen.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
        return harness.awaitCommand("AUDIO_SET_VOLUME").getString("param");
    }

    @Test
    public void theMiniPlayerShowsWhatPlaysPausesAndOpensThePlayer() throws Exception {
        playAnAlbum();
        assertTrue(harness.back() instanceof MusicBrowserActivity);
        // The TV reports that the second track is now playing, and the mini player title has to
        // follow it.
        harness.tv.post("AUDIO_READY", new JSONObject().put("totalTime", 2).put("index", 1).put("name", "02 Evening"));

        harness.waitFor("the mini player", () -> harness.screen().findViewById(R.id.now_playing_title) != null);
        TextView title = harness.screen().findViewById(R.id.now_playing_title);
        harness.waitFor("the TV's next track", () -> title.getText().toString().equals("02 Evening"));
        assertTrue(title.isShown());
        // The same control pauses on the first click and resumes on the second.
        harness.screen().findViewById(R.id.now_playing_control).performClick();
        harness.awaitCommand("AUDIO_PAUSE");
        harness.screen().findViewById(R.id.now_playing_control).performClick();
        harness.awaitCommand("AUDIO_RESUME");
        harness.tap(harness.screen().findViewById(R.id.activity_bottom_fragment), "02 Evening");
        assertTrue(harness.follow() instanceof MusicPlayerActivity);
        harness.frames();
        assertEquals("02 Evening", ((TextView) harness.screen().findViewById(R.id.music_player_current_song)).getText().toString());
    }

    @Test
    public void homeShowsTheNowPlayingCardWhileItsSettingIsOn() throws Exception {
        playAnAlbum();
        harness.backTo(HomeActivity.class);
        // Each pass checks the card and then toggles the setting, so the expected states on, off,
        // on match the setting starting on and toggled twice.
        for (boolean on : new boolean[] {true, false, true}) {
            harness.frames();
            // The card is detected by the first track's title anywhere in the Home list's item
            // texts.
            assertEquals(on, harness.items(harness.list(R.id.fragment_recyclerview)).toString().contains("01 Morning"));
            harness.tapItem(harness.openDrawer(), "Settings");
            harness.follow();
            harness.tap("Now playing on the home screen");
            harness.back();
        }
    }

    /** Opens Music over the sample library and plays the first album on the TV. */
    private void playAnAlbum() throws Exception {
        openMusic();
        harness.tap("First Album");
        harness.frames();
        harness.tap("01 Morning");
        harness.follow();
        // The album plays only once the playlist command reaches the TV and the player shows a
        // position of zero out of one second.
        harness.awaitCommand("PROCESS_PLAYLIST");
        harness.waitFor("the track to play", () -> harness.texts().contains("00:00 / 00:01"));
    }

    @Test
    public void theQueuePanelReordersRemovesPlaysAndClears() throws Exception {
        openMusic();
        harness.tap("Songs");
        harness.frames();
        // Songs 0, 1 and 2 go into the queue in order, and the second queued row reads 01 Night.
        for (int i = 0; i < 3; i++) {
            songAction(i, R.id.media_add_to_queue);
        }
        harness.tap("3 in the queue");
        harness.frames();
        RecyclerView queue = harness.list(R.id.queue_recycler_view);
        assertEquals(Arrays.asList("00:03", "01 Night", "Second Album - Artist Two"), harness.items(queue).get(1));

        View first = harness.item(queue, 0);
        // Holding the first row (01 Morning) and dragging it down one and a half row heights moves
        // it below 01 Night, giving Night, Morning, Evening.
        drag(queue, first, 0, first.getHeight() * 1.5f, true);
        assertEquals(Arrays.asList("01 Night", "01 Morning", "02 Evening"), queued());
        assertEquals("01 Morning", harness.items(queue).get(1).get(1));

        // A leftward swipe of 80 percent of the row width, with no long press, removes the third
        // row, 02 Evening, from the queue.
        drag(queue, harness.item(queue, 2), -first.getWidth() * 0.8f, 0, false);
        assertEquals(Arrays.asList("01 Night", "01 Morning"), queued());
        assertTrue(harness.texts().contains("2 in the queue"));

        harness.tap(queue, "01 Morning");
        assertTrue(harness.follow() instanceof MusicPlayerActivity);
        JSONObject playlist = harness.awaitCommand("PROCESS_PLAYLIST").getJSONObject("params");
        // The playlist sent starts at the tapped track: the entry at the index given by current
        // must be 01 Morning.
        assertEquals("01 Morning", playlist.getJSONArray("items").getJSONObject(playlist.getInt("current")).getString("name"));
        harness.back();
        // Leaving the player after playing from the queue is expected to offer a restore control,
        // which reopens the queue panel.
        View restore = harness.screen().findViewById(R.id.activity_restore_queue);
        assertTrue(restore.isShown());
        restore.performClick();
        harness.frames();
        harness.screen().findViewById(R.id.queue_clear).performClick();
        // Clearing asks for confirmation; only the positive button sends QUEUE_CLEARED and empties
        // the app's queue.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        harness.awaitCommand("QUEUE_CLEARED");
        assertTrue(harness.app.copyQueue().isEmpty());
        assertFalse(harness.texts().contains("2 in the queue"));
    }

    @Test
    public void addsSongsToANewPlaylistAndToOnePicked() throws Exception {
        openMusic();
        harness.tap("Songs");
        harness.frames();
        // The first song has no playlist to join yet, so a new one named Drive is created from the
        // dialog.
        songAction(0, R.id.media_add_to_playlist);
        ((EditText) harness.screen().findViewById(R.id.add_to_local_playlist_new_name_edittext)).setText("Drive");
        harness.tap("Create");
        harness.frames();

        // The second song goes to Drive, now listed among the existing playlists.
        songAction(1, R.id.media_add_to_playlist);
        // the last playlist's divider lies under its name and count
        ViewGroup drive = (ViewGroup) harness.item(harness.list(R.id.add_to_local_playlist_existing_list), 1);
        assertTrue(drive.getChildAt(drive.getChildCount() - 1).getTop() >= drive.getChildAt(1).getBottom());
        harness.tapItem(harness.list(R.id.add_to_local_playlist_existing_list), "Drive");
        harness.frames();
        assertTrue(harness.texts().contains("01 Night added to Drive"));
        // Exactly one playlist is expected, holding both songs in the order they were added.
        PlaylistStore.Playlist[] playlists = PlaylistStore.loadAll(harness.app, (byte) 20, false);
        assertEquals(1, playlists.length);
        assertEquals("01 Morning", playlists[0].entries[0].displayName);
        assertEquals("01 Night", playlists[0].entries[1].displayName);
    }

    /** Taps an action of a song's overflow menu on the songs page. */
    private void songAction(int position, int action) {
        View item = harness.item(harness.listIn(R.id.fragment_slidein_recyclerview), position);
        // The action view is looked up inside the same item row after the overflow opens, with a
        // frame run between the two clicks.
        item.findViewById(R.id.media_overflow_button).performClick();
        harness.frames();
        item.findViewById(action).performClick();
        harness.frames();
    }

    /** The titles of the queue the app keeps. */
    private List<String> queued() {
        // Titles are read from a copy of the app's queue, so the order checked is the app's state,
        // not the list's rendering.
        List<String> titles = new ArrayList<>();
        for (MediaItem item : harness.app.copyQueue()) {
            titles.add(item.displayName);
        }
        return titles;
    }

    /** Drags a list's item by (dx, dy) as a finger would, pressing it long first if hold. */
    private void drag(View list, View item, float dx, float dy, boolean hold) {
        // The gesture starts at the item's centre, in the list's coordinates.
        float x = item.getLeft() + item.getWidth() / 2f, y = item.getTop() + item.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // Twelve events in all: step -1 is the press, steps 0 to 9 are moves and step 10 is the
        // release.
        for (int step = -1; step <= 10; step++) {
            int action = step < 0 ? MotionEvent.ACTION_DOWN : step < 10 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
            // Each event moves a tenth of the offset further: with dy of 150 pixels, step 5 is 75
            // pixels down, and both the press and step 0 sit at the start point.
            float at = Math.max(step, 0) / 10f;
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x + dx * at, y + dy * at, 0));
            // After the press, 700 ms passes with hold, longer than the platform's default
            // long-press timeout, or 20 ms without it, so only a held drag starts as a long press.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step < 0 && hold ? 700 : 20));
        }
        // A final second of idling lets the list's animations finish before the result is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        harness.frames();
    }

    /** Opens Music over the sample library. */
    private void openMusic() throws Exception {
        // Sample files are written and scanned before pairing, so the library already holds them
        // when Music opens.
        MediaProvider.makeSamples(Environment.getExternalStorageDirectory());
        harness.media.scan();
        harness.pair();
        harness.tapItem(harness.openDrawer(), "Music");
        harness.follow();
    }
}
