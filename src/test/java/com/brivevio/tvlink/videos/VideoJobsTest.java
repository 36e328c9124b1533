/*
 * Drives the local video screens end to end. The @Before method writes sample videos to external
 * storage and registers the durations and sizes the platform's metadata reader returns for them.
 * It then scans them in, pairs with the harness's TV and opens Videos from the drawer. Tests
 * browse albums and sort orders, search, use a row's overflow actions, and play videos, checking
 * the JSON commands the phone sends and how the player reacts to events the TV posts. Every player
 * test relies on play(), which starts Beach Walk.mp4 from All videos; sorted, shown and titles
 * read the list as rows of texts.
 */
package com.brivevio.tvlink.videos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.transition.TransitionValues;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.brivevio.tvlink.AppHarness;
import com.brivevio.tvlink.R;
import com.brivevio.tvlink.favorites.PlaylistStore;
import com.brivevio.tvlink.favorites.RecordStore;
import com.brivevio.tvlink.transition.ColorBoundsTransition;
import com.brivevio.tvlink.videos.player.VideoPlayerActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import standin.media.MediaProvider;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class VideoJobsTest {

    @Rule public final AppHarness harness = new AppHarness();

    @Before
    public void openVideos() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        MediaProvider.makeSamples(storage);
        // what the phone's decoder reads from the sample videos
        String[][] videos = {{"Movies/Holidays/Beach Walk.mp4", "5000", "320", "240"},
                {"Movies/Holidays/Harbour.mp4", "8000", "640", "360"}, {"Movies/Family/Birthday.mp4", "12000", "1280", "720"}};
        for (String[] video : videos) {
            String path = new File(storage, video[0]).getPath();
            // Durations are in milliseconds, so 5000, 8000 and 12000 show as 00:05, 00:08 and
            // 00:12. The sizes 320x240, 640x360 and 1280x720 give the By resolution order checked
            // below.
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, video[1]);
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, video[2]);
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, video[3]);
        }
        // Scanning after the metadata is registered lets the scan read these values.
        harness.media.scan();
        // Robolectric runs no window transitions: the shared-element one is off (a setting)
        harness.app.setEnabled(harness.app, 104, false);
        harness.pair();
        harness.tapItem(harness.openDrawer(), "Videos");
        harness.follow();
        // Running frames here gives every test a drawn list to start from.
        harness.frames();
    }

    @Test
    public void browsesByAlbumAndSorted() throws Exception {
        // Albums are folder names with a count, in alphabetical order, so Family comes before
        // Holidays.
        assertEquals(Arrays.asList(Arrays.asList("Family", "1 videos"), Arrays.asList("Holidays", "2 videos")), shown());
        harness.tap("Holidays");
        harness.frames();
        // Inside an album, each row shows the title and then the duration.
        assertEquals(Arrays.asList(Arrays.asList("Beach Walk.mp4", "00:05"), Arrays.asList("Harbour.mp4", "00:08")), shown());
        harness.back();

        // All videos does not sort alphabetically: Birthday.mp4 comes before Beach Walk.mp4. The
        // player tests' next and previous steps follow this order.
        assertEquals(Arrays.asList("Birthday.mp4", "Beach Walk.mp4", "Harbour.mp4"), titles(sorted("All videos")));
        // By resolution and By length both put the largest first: 1280x720, then 640x360, then
        // 320x240, and likewise 12 s, 8 s, 5 s.
        assertEquals(Arrays.asList("Birthday.mp4", "Harbour.mp4", "Beach Walk.mp4"), titles(sorted("By resolution")));
        assertEquals(Arrays.asList(Arrays.asList("Birthday.mp4", "00:12"), Arrays.asList("Harbour.mp4", "00:08"),
                Arrays.asList("Beach Walk.mp4", "00:05")), sorted("By length"));
        assertEquals(Arrays.asList("Family", "Holidays"), titles(sorted("Albums")));

        // a folder elsewhere with the name of another is an album of its own
        File storage = Environment.getExternalStorageDirectory();
        // The copy goes into DCIM/Holidays, a different folder from Movies/Holidays with the same
        // name.
        File party = new File(storage, "DCIM/Holidays/Party.mp4");
        party.getParentFile().mkdirs();
        Files.copy(new File(storage, "Movies/Family/Birthday.mp4").toPath(), party.toPath());
        harness.media.scan();
        // This test gets a list built after the new scan by leaving Videos and reopening it from
        // the drawer.
        harness.back();
        harness.tapItem(harness.openDrawer(), "Videos");
        harness.follow();
        harness.frames();
        // The second Holidays, with one video, follows the first rather than merging into it.
        assertEquals(Arrays.asList(Arrays.asList("Family", "1 videos"), Arrays.asList("Holidays", "2 videos"),
                Arrays.asList("Holidays", "1 videos")), shown());
    }

    @Test
    public void searchFindsVideos() {
        harness.search("Holi");
        // The term appears in neither title, so these matches come from their folder, Holidays.
        assertEquals(Arrays.asList("Beach Walk.mp4", "Harbour.mp4"), titles(shown()));
        // a term that finds nothing, then one that finds a video: the list shows again
        EditText term = harness.screen().findViewById(R.id.activity_search_term);
        term.setText("Zebra");
        harness.frames();
        assertTrue(harness.texts().contains("No results"));
        term.setText("Birth");
        harness.frames();
        assertEquals(Arrays.asList("Birthday.mp4"), titles(shown()));
    }

    @Test
    public void favouritesQueuesAndAddsToAPlaylist() {
        sorted("All videos");
        // In All videos, row 0 is Birthday.mp4, row 1 Beach Walk.mp4 and row 2 Harbour.mp4; the
        // actions below rely on this.
        View row = harness.item(harness.listIn(R.id.videos_recyclerview), 0);
        row.findViewById(R.id.media_overflow_button).performClick();
        row.findViewById(R.id.media_overflow_button).performClick(); // while it opens: dropped
        harness.frames();
        // This third click comes after the menu has opened and closes it again, so the container
        // ends up GONE.
        row.findViewById(R.id.media_overflow_button).performClick();
        harness.frames();
        assertEquals(View.GONE, row.findViewById(R.id.media_overflow_container).getVisibility());
        // action opens the overflow itself, which is why the menu must be closed beforehand.
        action(0, R.id.media_favourite);
        assertTrue(harness.texts().contains("Birthday.mp4 added to favourites"));
        // The favourite is read back from category 0.
        assertEquals("Birthday.mp4", RecordStore.getRecords(harness.app, (byte) 0, false)[0].displayName);

        action(1, R.id.media_add_to_queue);
        assertTrue(harness.texts().contains("1 in the queue"));
        assertEquals("Beach Walk.mp4", harness.app.copyQueue().get(0).displayName);

        action(2, R.id.media_add_to_playlist);
        ((EditText) harness.screen().findViewById(R.id.add_to_local_playlist_new_name_edittext)).setText("Trips");
        harness.tap("Create");
        harness.frames();
        assertTrue(harness.texts().contains("Harbour.mp4 added to Trips"));
        // Local playlists are read from category 20, the same store VimeoJobsTest reads.
        PlaylistStore.Playlist playlist = PlaylistStore.loadAll(harness.app, (byte) 20, false)[0];
        assertEquals("Trips", playlist.name);
        assertEquals("Harbour.mp4", playlist.entries[0].displayName);
    }

    @Test
    public void playsAVideoOnTheTv() throws Exception {
        play();
        assertEquals("Beach Walk.mp4", harness.awaitCommand("PLAY_CURRENT_VIDEO").getJSONObject("params").getString("name"));
        File video = new File(Environment.getExternalStorageDirectory(), "Movies/Holidays/Beach Walk.mp4");
        // AppHarness.MEDIA + "vid" is the path the TV fetches the current video from, and the wait
        // ends once any fetch of it is recorded.
        harness.waitFor("the TV to fetch the video", () -> harness.tv.fetched.containsKey(AppHarness.MEDIA + "vid"));
        // The bytes the TV fetched must equal the file's length, so the whole file was served.
        assertEquals(video.length(), (long) harness.tv.fetched.get(AppHarness.MEDIA + "vid"));
        harness.frames();
        // The list shows the current title under Now playing, then the other videos with their
        // durations, in All videos order without the current one.
        assertEquals(Arrays.asList("Now playing", "Beach Walk.mp4", "Birthday.mp4", "00:12", "Harbour.mp4", "00:08"),
                harness.texts().subList(0, 6));
    }

    @Test
    public void thePlayersColourTransitionOfAPanelWithoutABoundsChangeAnimatesNothing() {
        RelativeLayout panel = new RelativeLayout(harness.app);
        // With no start values the transition builds no animator and returns null.
        assertNull(new ColorBoundsTransition().createAnimator(panel, null, new TransitionValues(panel)));
    }

    @Test
    public void thePlayerControlsTheTv() throws Exception {
        VideoPlayerActivity player = play();
        harness.awaitCommand("PLAY_CURRENT_VIDEO");
        // VIDEO_TIME counts seconds here, so totalTime 60 shows as 1:00.
        harness.tv.post("VIDEO_TIME", new JSONObject().put("currentTime", 0).put("totalTime", 60));
        harness.waitFor("the video to play", () -> harness.texts().contains("1:00"));
        // the seek bar touched and let go without a drag: the video goes on where it plays
        harness.tv.post("VIDEO_TIME", new JSONObject().put("currentTime", 20).put("totalTime", 60));
        harness.waitFor("the time", () -> harness.texts().contains("00:20"));
        SeekBar seek = player.findViewById(R.id.video_player_seek_bar);
        shadowOf(seek).getOnSeekBarChangeListener().onStartTrackingTouch(seek);
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        // A touch with no drag sends the position the TV last reported, 20.
        assertEquals("20", harness.awaitCommand("VIDEO_SET_TIME").getString("param"));

        player.findViewById(R.id.video_player_play_pause).performClick();
        // The same button pauses, and a second click resumes.
        harness.awaitCommand("VIDEO_PAUSE");
        player.findViewById(R.id.video_player_play_pause).performClick();
        harness.awaitCommand("VIDEO_RESUME");
        player.findViewById(R.id.video_player_next_item).performClick();
        // Next from Beach Walk.mp4 gives Harbour.mp4, the video after it in All videos; previous
        // then returns to Beach Walk.mp4.
        assertEquals("Harbour.mp4", harness.awaitCommand("PLAY_CURRENT_VIDEO").getJSONObject("params").getString("name"));
        player.findViewById(R.id.video_player_previous_item).performClick();
        assertEquals("Beach Walk.mp4", harness.awaitCommand("PLAY_CURRENT_VIDEO").getJSONObject("params").getString("name"));
        drag(player.findViewById(R.id.video_player_seek_bar), 10);
        // drag moves the bar to 10 while tracking, so the TV is sent 10.
        assertEquals("10", harness.awaitCommand("VIDEO_SET_TIME").getString("param"));
        player.findViewById(R.id.video_player_shuffle).performClick();
        assertTrue(harness.app.isVideoShuffle());
        List<String> played = new ArrayList<>(Arrays.asList("Beach Walk.mp4"));
        for (int i = 0; i < 6; i++) { // shuffled: another video each time, each one in turn
            player.findViewById(R.id.video_player_next_item).performClick();
            played.add(harness.awaitCommand("PLAY_CURRENT_VIDEO").getJSONObject("params").getString("name"));
            // Under shuffle, each next must give a video other than the one just played, which
            // leaves two choices at each step with three videos.
            assertNotEquals(played.toString(), played.get(i), played.get(i + 1));
        }
        // Across the six steps, both other videos must have come up at least once.
        assertTrue(played.toString(), played.containsAll(Arrays.asList("Birthday.mp4", "Harbour.mp4")));
        player.findViewById(R.id.video_player_shuffle).performClick();
        player.findViewById(R.id.video_player_repeat).performClick();
        harness.tv.finish();
        // With shuffle off and repeat on, the TV finishing a video makes the phone send that same
        // video again, here the last one shuffled to.
        assertEquals(played.get(6), harness.awaitCommand("PLAY_CURRENT_VIDEO").getJSONObject("params").getString("name"));
        player.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals("21", harness.awaitCommand("AUDIO_SET_VOLUME").getString("param"));
    }

    @Test
    public void theTvsEventsMoveThePlayer() throws Exception {
        play();
        harness.awaitCommand("PLAY_CURRENT_VIDEO");
        // VIDEO_READY carries totalTime 60000 while VIDEO_TIME uses 60, and the total shows as
        // 1:00 either way.
        harness.tv.post("VIDEO_READY", new JSONObject().put("totalTime", 60000));
        harness.tv.post("VIDEO_TIME", new JSONObject().put("currentTime", 30).put("totalTime", 60));
        harness.waitFor("the time", () -> harness.texts().contains("00:30") && harness.texts().contains("1:00"));

        harness.tv.finish();
        // Without repeat, the TV finishing the video moves on to the next one in All videos order.
        assertEquals("Harbour.mp4", harness.awaitCommand("PLAY_CURRENT_VIDEO").getJSONObject("params").getString("name"));
        // Index 1 is the text right after the Now playing header, where the current video shows.
        harness.waitFor("the next video", () -> harness.texts().indexOf("Harbour.mp4") == 1);
    }

    @Test
    public void aVideoTheTvCannotFetchShowsAnError() throws Exception {
        // the TV starts the video once the player shows (the phone sends it before opening the player)
        CountDownLatch shown = harness.hold("PLAY_CURRENT_VIDEO");
        sorted("All videos");
        // The file is deleted before the tap, so the phone has nothing to serve when the TV
        // fetches.
        new File(Environment.getExternalStorageDirectory(), "Movies/Holidays/Beach Walk.mp4").delete();
        harness.tap("Beach Walk.mp4");
        harness.follow();
        // The latch is released only after follow(), so the player is on screen when the TV goes
        // on to fetch.
        shown.countDown();

        harness.awaitCommand("PLAY_CURRENT_VIDEO");
        harness.waitFor("the error", () -> harness.app.getString(R.string.video_error).equals(ShadowToast.getTextOfLatestToast()));
        // Instead of a byte count, the TV's fetch record for the path is -1.
        assertEquals(-1L, (long) harness.tv.fetched.get(AppHarness.MEDIA + "vid"));
    }

    /** Plays the first video of all; returns the player. */
    private VideoPlayerActivity play() {
        // Beach Walk.mp4 sits in the middle of All videos, so both next and previous have a video
        // to go to.
        sorted("All videos");
        harness.tap("Beach Walk.mp4");
        return (VideoPlayerActivity) harness.follow();
    }

    private List<List<String>> sorted(String order) {
        // The toggle icon opens the list of orders and views; the frame lets the labels show
        // before one is tapped.
        harness.screen().findViewById(R.id.videos_toggle_selection_icon).performClick();
        harness.frames();
        harness.tap(order);
        harness.frames();
        return shown();
    }

    private List<List<String>> shown() {
        return harness.items(harness.listIn(R.id.videos_recyclerview));
    }

    private static List<String> titles(List<List<String>> items) {
        String[] titles = new String[items.size()];
        for (int i = 0; i < titles.length; i++) {
            // Only each row's first text, the title, is kept.
            titles[i] = items.get(i).get(0);
        }
        return Arrays.asList(titles);
    }

    /** Drags the seek bar to a position as a finger would. */
    private static void drag(SeekBar seek, int position) {
        // setProgress alone reports fromUser as false, so the change is passed on again with true,
        // between start and stop as a touch would do.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seek).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(seek);
        seek.setProgress(position);
        listener.onProgressChanged(seek, position, true);
        listener.onStopTrackingTouch(seek);
    }

    private void action(int position, int button) {
        View item = harness.item(harness.listIn(R.id.videos_recyclerview), position);
        item.findViewById(R.id.media_overflow_button).performClick();
        // The frame after the overflow click lets the menu open before its button is clicked.
        harness.frames();
        item.findViewById(button).performClick();
        harness.frames();
    }
}
