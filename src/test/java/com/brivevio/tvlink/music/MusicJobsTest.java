/*
 * Drives the Music section end to end through the shared AppHarness. The setup writes sample audio
 * files to external storage, scans them, pairs with the harness's TV and opens Music from the
 * drawer. Each test then taps through the tab pages, the search list, the per-item overflow
 * actions or the player. It checks the rows shown, what the app stored, or the JSON commands the
 * harness's TV receives. The harness's TV also posts events back and records track fetches, and
 * the recorded byte counts tie each played item to its file on storage.
 */
package com.brivevio.tvlink.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brivevio.tvlink.AppHarness;
import com.brivevio.tvlink.R;
import com.brivevio.tvlink.favorites.PlaylistStore;
import com.brivevio.tvlink.favorites.RecordStore;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import standin.media.MediaProvider;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MusicJobsTest {

    /**
     * Being a non-static rule field, a new harness is built for each test method, since JUnit
     * makes a new test instance per test.
     */
    @Rule public final AppHarness harness = new AppHarness();

    @Before
    public void openMusic() throws Exception {
        // The samples must exist on storage before scan() indexes them, and both must happen
        // before pairing and opening Music. That way the tabs load with the two albums, three
        // songs, one playlist and two genres the tests expect.
        MediaProvider.makeSamples(Environment.getExternalStorageDirectory());
        harness.media.scan();
        harness.pair();
        harness.tapItem(harness.openDrawer(), "Music");
        // follow() moves to the activity the last tap started; play() below casts its result to
        // use the new screen.
        harness.follow();
    }

    @Test
    public void browsesTheFiveTabs() {
        // Each row is the list of texts of one list item; the artist count text is expected as "1
        // Albums" even for a single album.
        assertEquals(Arrays.asList(Arrays.asList("First Album", "Artist One"), Arrays.asList("Second Album", "Artist Two")),
                page("Albums"));
        assertEquals(Arrays.asList(Arrays.asList("Artist One", "1 Albums"), Arrays.asList("Artist Two", "1 Albums")),
                page("Artists"));
        assertEquals(Arrays.asList(Arrays.asList("01 Morning", "Artist One"), Arrays.asList("01 Night", "Artist Two"),
                Arrays.asList("02 Evening", "Artist One")), page("Songs"));
        assertEquals(Arrays.asList(Arrays.asList("Road Trip")), page("Playlists"));
        assertEquals(Arrays.asList(Arrays.asList("Jazz"), Arrays.asList("Pop")), page("Genres"));

        // Opening a genre or playlist shows its songs in a slide-in list whose rows start with a
        // padded position number, such as " 1 ".
        harness.tap("Pop");
        harness.frames();
        assertEquals(Arrays.asList(Arrays.asList(" 1 ", "01 Morning", "Artist One"), Arrays.asList(" 2 ", "02 Evening", "Artist One")),
                harness.items(harness.listIn(R.id.fragment_slidein_recyclerview)));
        // back() leaves the Pop list; page() then reopens the Playlists tab before its entry is
        // tapped.
        harness.back();
        page("Playlists");
        harness.tap("Road Trip");
        harness.frames();
        // The playlist keeps its own order, Night before Evening, not the order seen on the Songs
        // tab.
        assertEquals(Arrays.asList(Arrays.asList(" 1 ", "01 Night", "Artist Two"), Arrays.asList(" 2 ", "02 Evening", "Artist One")),
                harness.items(harness.listIn(R.id.fragment_slidein_recyclerview)));
    }

    @Test
    public void searchFindsAndPlaysSongs() throws Exception {
        // The query "ing" matches Morning and Evening but not Night, so the results hold a Songs
        // header with the count (2) and two rows with durations in mm:ss.
        harness.search("ing");
        assertEquals(Arrays.asList(Arrays.asList("Songs", "(2)"), Arrays.asList("01 Morning", "Artist One", "00:01"),
                Arrays.asList("02 Evening", "Artist One", "00:02")), harness.items(harness.listIn(R.id.music_search_recyclerview)));

        harness.tap(harness.listIn(R.id.music_search_recyclerview), "02 Evening");
        assertTrue(harness.follow() instanceof MusicPlayerActivity);
        // Tapping the second result plays the whole result list: two items with current index 1,
        // which is the tapped row's place among the songs, the header not counted.
        JSONObject playlist = harness.awaitCommand("PROCESS_PLAYLIST").getJSONObject("params");
        assertEquals(2, playlist.getJSONArray("items").length());
        assertEquals(1, playlist.getInt("current"));
    }

    @Test
    public void favouritesQueuesAndAddsToAPlaylist() {
        // Each action opens a song's overflow menu on the Songs tab: row 0 is 01 Morning, row 1 is
        // 01 Night and row 2 is 02 Evening, as browsesTheFiveTabs asserts.
        page("Songs");
        action(0, R.id.media_favourite);
        assertTrue(harness.texts().contains("01 Morning added to favourites"));
        // The favourite is checked in RecordStore as well as by its toast, so it is stored and not
        // only announced.
        assertEquals("01 Morning", RecordStore.getRecords(harness.app, (byte) 2, false)[0].displayName);

        action(1, R.id.media_add_to_queue);
        assertTrue(harness.texts().contains("1 in the queue"));
        assertEquals("01 Night", harness.app.copyQueue().get(0).displayName);

        // Adding to a playlist offers a name field; typing a new name and tapping Create makes the
        // playlist with the song as its first entry.
        action(2, R.id.media_add_to_playlist);
        ((EditText) harness.screen().findViewById(R.id.add_to_local_playlist_new_name_edittext)).setText("Drive");
        harness.tap("Create");
        harness.frames();
        assertTrue(harness.texts().contains("02 Evening added to Drive"));
        PlaylistStore.Playlist[] playlists = PlaylistStore.loadAll(harness.app, (byte) 20, false);
        assertEquals("Drive", playlists[0].name);
        assertEquals("02 Evening", playlists[0].entries[0].displayName);
    }

    @Test
    public void playsAnAlbumOnTheTv() throws Exception {
        play();

        JSONObject playlist = harness.awaitCommand("PROCESS_PLAYLIST").getJSONObject("params");
        JSONArray items = playlist.getJSONArray("items");
        assertEquals("01 Morning", items.getJSONObject(0).getString("name"));
        assertEquals("02 Evening", items.getJSONObject(1).getString("name"));
        assertEquals(0, playlist.getInt("current"));
        // The TV fetches each item from the harness's media address, and the value recorded under
        // trk/0 must equal this file's byte length.
        File track = new File(Environment.getExternalStorageDirectory(), "Music/Artist One/First Album/01 Morning.wav");
        // The player shows "elapsed / total"; waiting for the first track's 00:00 / 00:01 gives
        // the fetch time to finish before its byte count is read.
        harness.waitFor("the player to show the track", () -> harness.texts().contains("00:00 / 00:01"));
        assertEquals(track.length(), (long) harness.tv.fetched.get(AppHarness.MEDIA + "trk/0"));
        assertEquals("01 Morning", shown(R.id.music_player_current_song));
    }

    @Test
    public void thePlayerControlsTheTv() throws Exception {
        // Each control press must produce its command before the next press, so the test waits for
        // each one in turn.
        MusicPlayerActivity player = play();
        harness.waitFor("the player to show the track", () -> harness.texts().contains("00:00 / 00:01"));

        player.findViewById(R.id.music_player_play_pause).performClick();
        harness.awaitCommand("AUDIO_PAUSE");
        player.findViewById(R.id.music_player_play_pause).performClick();
        harness.awaitCommand("AUDIO_RESUME");
        player.findViewById(R.id.music_player_next_item).performClick();
        harness.awaitCommand("AUDIO_GO_FORWARD");
        // After going forward, the player shows the second track's total of 00:02 and its name.
        harness.waitFor("the next track", () -> harness.texts().contains("00:00 / 00:02"));
        assertEquals("02 Evening", shown(R.id.music_player_current_song));
        player.findViewById(R.id.music_player_previous_item).performClick();
        harness.awaitCommand("AUDIO_GO_BACK");
        SeekBar seek = player.findViewById(R.id.music_player_seek_bar);
        seek.setProgress(1);
        // setProgress alone is not a user drag and fires no tracking callbacks, so the test calls
        // onStopTrackingTouch itself; the app then sends the bar's position, 1, as the new time.
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        assertEquals("1", harness.awaitCommand("AUDIO_SET_TIME").getString("param"));
        player.findViewById(R.id.music_player_shuffle).performClick();
        harness.awaitCommand("AUDIO_SHUFFLE_ON");
        player.findViewById(R.id.music_player_repeat).performClick();
        harness.awaitCommand("AUDIO_REPEAT_ON");
        // The key goes straight to the activity's onKeyDown; one press up is expected to send
        // volume "21".
        player.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals("21", harness.awaitCommand("AUDIO_SET_VOLUME").getString("param"));
    }

    @Test
    public void theTvsEventsMoveThePlayer() throws Exception {
        play();
        harness.waitFor("the player to show the track", () -> harness.texts().contains("00:00 / 00:01"));

        // The TV's AUDIO_READY event, with index 1 and a two-second total, moves the player to the
        // named track without any tap on the phone.
        harness.tv.post("AUDIO_READY", new JSONObject().put("totalTime", 2).put("index", 1).put("name", "02 Evening"));
        harness.waitFor("the second track", () -> harness.texts().contains("00:00 / 00:02"));
        assertEquals("02 Evening", shown(R.id.music_player_current_song));
        // AUDIO_TIME changes only the elapsed half of the display, from 00:00 to 00:01.
        harness.tv.post("AUDIO_TIME", new JSONObject().put("currentTime", "1"));
        harness.waitFor("the time", () -> harness.texts().contains("00:01 / 00:02"));
    }

    @Test
    public void aTrackTheTvCannotFetchShowsAnError() throws Exception {
        harness.tap("First Album");
        harness.frames();
        // The file is deleted after the album list is shown but before the track is played, so the
        // song is still listed yet the TV's fetch of trk/0 fails.
        new File(Environment.getExternalStorageDirectory(), "Music/Artist One/First Album/01 Morning.wav").delete();
        harness.tap("01 Morning");
        harness.follow();

        harness.awaitCommand("PROCESS_PLAYLIST");
        harness.waitFor("the error", () -> harness.texts().contains(harness.app.getString(R.string.audio_error)));
        // A failed fetch is recorded as -1 rather than a byte count.
        assertEquals(-1L, (long) harness.tv.fetched.get(AppHarness.MEDIA + "trk/0"));
    }

    /** Plays the first album from its first track; returns the player. */
    private MusicPlayerActivity play() {
        harness.tap("First Album");
        harness.frames();
        harness.tap("01 Morning");
        return (MusicPlayerActivity) harness.follow();
    }

    /**
     * Runs pending frames first, so the text view holds the latest value the player set.
     */
    private String shown(int id) {
        harness.frames();
        return ((TextView) harness.screen().findViewById(id)).getText().toString();
    }

    /**
     * Taps a tab by its title and returns the rows of the slide-in list it shows, each row as its
     * texts in order.
     */
    private List<List<String>> page(String tab) {
        harness.tap(tab);
        harness.frames();
        return harness.items(harness.listIn(R.id.fragment_slidein_recyclerview));
    }

    /**
     * The action buttons are found inside the same row view as the overflow button. Frames run
     * after each click so the menu appears and then the action takes effect.
     */
    private void action(int position, int button) {
        View item = harness.item(harness.listIn(R.id.fragment_slidein_recyclerview), position);
        item.findViewById(R.id.media_overflow_button).performClick();
        harness.frames();
        item.findViewById(button).performClick();
        harness.frames();
    }
}
