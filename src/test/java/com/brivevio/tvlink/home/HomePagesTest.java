package com.brivevio.tvlink.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.brivevio.tvlink.AppHarness;
import com.brivevio.tvlink.R;
import com.brivevio.tvlink.favorites.PlaylistStore;
import com.brivevio.tvlink.favorites.RecordStore;
import com.brivevio.tvlink.guide.GuideExplorerActivity;
import com.brivevio.tvlink.ui.recyclerviewdragdrop.TouchHelperCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import standin.media.MediaProvider;

/** The pages of HomeActivity's pager: queue, playlists, favourites and search. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class HomePagesTest {

    @Rule public final AppHarness harness = new AppHarness();

    @Before
    public void pair() throws Exception {
        // The sample files are written before the scan so the scan can find them, and pairing
        // comes last with the library already filled.
        MediaProvider.makeSamples(Environment.getExternalStorageDirectory());
        harness.media.scan();
        harness.pair();
    }

    @Test
    public void theQueuePagePlaysReordersRemovesAndSavesTheQueue() throws Exception {
        queueSongs(0, 1, 2);
        harness.tap("Queue");
        harness.frames();
        RecyclerView list = harness.listIn(R.id.home_queue_recyclerview);
        // Adapter position 0 is the header row holding the count, so the songs sit at positions 1
        // to 3 and the titles list starts with "3 items".
        assertEquals(Arrays.asList("3 items", "01 Morning", "01 Night", "02 Evening"), titles(list));

        ((TouchHelperCallback.TouchHelperAdapter) list.getAdapter()).onItemMove(1, 2); // a drag of the first item down one
        // After the swap position 3 holds 02 Evening, so its removal leaves the header "2 items"
        // over Night and Morning.
        harness.item(list, 3).findViewById(R.id.single_playlist_management_item_remove_button).performClick();
        harness.frames();
        assertEquals(Arrays.asList("2 items", "01 Night", "01 Morning"), titles(list));

        saveQueueAs("Kept");
        // Reads the stored playlists back and takes the first, which is the one just saved from
        // the reordered queue.
        PlaylistStore.Playlist kept = PlaylistStore.loadAll(harness.app, (byte) 20, false)[0];
        assertEquals("Kept", kept.name);
        assertEquals(Arrays.asList("01 Night", "01 Morning"), Arrays.asList(kept.entries[0].displayName, kept.entries[1].displayName));

        harness.tapItem(list, "01 Night");
        harness.follow();
        // The tapped queue item leads the items of the PROCESS_PLAYLIST command sent to the TV,
        // with the rest of the queue following in its shown order.
        JSONArray played = harness.awaitCommand("PROCESS_PLAYLIST").getJSONObject("params").getJSONArray("items");
        assertEquals("01 Night", played.getJSONObject(0).getString("name"));
        assertEquals("01 Morning", played.getJSONObject(1).getString("name"));

        harness.backTo(HomeActivity.class);
        harness.tap("Queue");
        harness.tap("Clear the queue");
        harness.frames();
        // Clearing empties the app's queue itself, and the Queue tab disappears from the pager
        // once there is nothing in it.
        assertTrue(harness.app.copyQueue().isEmpty());
        assertFalse(harness.texts().contains("Queue"));
    }

    @Test
    public void thePlaylistsPagePlaysReordersRemovesAndRenames() throws Exception {
        queueSongs(0, 1, 2);
        openAsPlaylist("Trip");
        RecyclerView list = harness.listIn(R.id.home_playlist_recyclerview);
        ((TouchHelperCallback.TouchHelperAdapter) list.getAdapter()).onItemMove(1, 2);
        harness.item(list, 3).findViewById(R.id.single_playlist_management_item_remove_button).performClick();
        // Rename happens through the header's edit text and okay button, and the store is read
        // back only after frames have run.
        harness.screen().findViewById(R.id.single_playlist_management_action_rename).performClick();
        ((EditText) harness.screen().findViewById(R.id.single_playlist_management_header_rename_edittext)).setText("Night trip");
        harness.screen().findViewById(R.id.single_playlist_management_header_rename_okay).performClick();
        harness.frames();
        PlaylistStore.Playlist trip = PlaylistStore.loadAll(harness.app, (byte) 20, false)[0];
        assertEquals("Night trip", trip.name);
        assertEquals(Arrays.asList("01 Night", "01 Morning"), Arrays.asList(trip.entries[0].displayName, trip.entries[1].displayName));
        assertEquals(2, trip.entries.length);

        harness.tapItem(list, "01 Morning");
        harness.follow();
        JSONArray played = harness.awaitCommand("PROCESS_PLAYLIST").getJSONObject("params").getJSONArray("items");
        assertEquals("01 Morning", played.getJSONObject(0).getString("name"));
    }

    /**
     * Builds a mixed playlist, Morning, Night and then one video from All videos, and starts it
     * from its second entry.
     */
    @Test
    public void aPlaylistPlayedFromALaterSongGoesOnToTheVideoAfterIt() throws Exception {
        queueSongs(0, 1);
        harness.tapItem(harness.openDrawer(), "Videos");
        harness.follow();
        harness.screen().findViewById(R.id.videos_toggle_selection_icon).performClick();
        harness.frames();
        harness.tap("All videos");
        harness.frames();
        View row = harness.item(harness.listIn(R.id.videos_recyclerview), 1);
        row.findViewById(R.id.media_overflow_button).performClick();
        harness.frames();
        row.findViewById(R.id.media_add_to_queue).performClick();
        harness.backTo(HomeActivity.class);
        openAsPlaylist("Mixed");
        harness.tapItem(harness.listIn(R.id.home_playlist_recyclerview), "01 Night");
        harness.follow();
        JSONArray played = harness.awaitCommand("PROCESS_PLAYLIST").getJSONObject("params").getJSONArray("items");
        // Starting at 01 Night drops 01 Morning from the command: the items run from the tapped
        // entry to the end, so Night is followed by the video.
        assertEquals(Arrays.asList("01 Night", "Beach Walk.mp4"), Arrays.asList(played.getJSONObject(0).getString("name"), played.getJSONObject(1).getString("name")));

        harness.tv.finish(); // the TV ends 01 Night: the phone plays the video after it
        assertEquals("Beach Walk.mp4", harness.awaitCommand("PLAY_CURRENT_VIDEO").getJSONObject("params").getString("name"));
    }

    @Test
    public void theFavouritesPageOpensAndPlaysAFavourite() throws Exception {
        songs(R.id.media_favourite, 0, 1);
        harness.tap("Favourites");
        harness.frames();
        RecyclerView list = harness.listIn(R.id.home_favourites_recyclerview);
        // Favourites opens on its categories, and tapping Songs swaps the content, so the list is
        // looked up again below before its rows are used.
        harness.tapItem(list, "Songs");
        harness.frames();
        list = harness.listIn(R.id.home_favourites_recyclerview);
        // Row 0 is the header, so row 1 is 01 Morning. Removing it leaves only 01 Night in the
        // records, and the adapter counts 2: header plus Night.
        harness.item(list, 1).findViewById(R.id.media_record_remove_button).performClick();
        harness.frames();
        assertEquals(Arrays.asList("01 Night"), Arrays.asList(RecordStore.getRecords(harness.app, (byte) 2, false)[0].displayName));
        assertEquals(2, list.getAdapter().getItemCount());

        harness.tapItem(list, "01 Night");
        harness.follow();
        assertEquals("01 Night", harness.awaitCommand("PROCESS_PLAYLIST").getJSONObject("params")
                .getJSONArray("items").getJSONObject(0).getString("name"));
    }

    @Test
    public void aFavouritePlayedFromALaterSongStaysShownOnceTheTvPlaysIt() throws Exception {
        songs(R.id.media_favourite, 0, 1);
        harness.tap("Favourites");
        harness.frames();
        harness.tapItem(harness.listIn(R.id.home_favourites_recyclerview), "Songs");
        harness.frames();
        harness.tapItem(harness.listIn(R.id.home_favourites_recyclerview), "01 Night");
        harness.follow();
        assertEquals("01 Night", harness.awaitCommand("PROCESS_PLAYLIST").getJSONObject("params")
                .getJSONArray("items").getJSONObject(0).getString("name"));
        // The player shows the track's time only once the TV reports playing it. The check after
        // it makes sure the shown song is still the tapped one, not the first favourite.
        harness.waitFor("the player to show the track", () -> harness.texts().contains("00:00 / 00:03"));
        harness.frames();
        assertEquals("01 Night", ((TextView) harness.screen().findViewById(R.id.music_player_current_song)).getText().toString());
    }

    @Test
    public void theSearchPageFindsLocalMediaAndTheGuide() throws Exception {
        // Opening the guide loads it into the app before searching, and waiting for Film Four
        // makes sure it is there.
        harness.tapItem(harness.openDrawer(), "TV guide"); // the guide the app holds
        harness.follow();
        harness.waitFor("the guide", () -> harness.texts().contains("Film Four"));
        harness.back();
        harness.screen().findViewById(R.id.activity_search_toggle).performClick();
        EditText field = harness.screen().findViewById(R.id.activity_search_term);
        field.setText("morning");
        field.onEditorAction(field.getImeOptions()); // the keyboard's action key
        // Results arrive asynchronously, so each poll runs frames before counting the rows, until
        // the song group and the programme group are shown.
        harness.waitFor("the results", () -> {
            harness.frames();
            return harness.items(harness.listIn(R.id.home_search_recyclerview)).size() == 3;
        });
        RecyclerView list = harness.listIn(R.id.home_search_recyclerview);
        assertTrue(harness.items(list).contains(Arrays.asList("Songs", "1 items", "00:01", "01 Morning")));
        // Only the start of the programme row is matched, since its later texts are not fixed by
        // this test.
        assertTrue(harness.items(list).toString().contains("[Programs, 1 items, M, Morning News, "));

        field.setText("Morning"); // the guide matches whatever the case
        field.onEditorAction(field.getImeOptions());
        harness.waitFor("the programme", () -> {
            harness.frames();
            return harness.items(harness.listIn(R.id.home_search_recyclerview)).toString().contains("[Programs, 1 items, M, Morning News, ");
        });
        list = harness.listIn(R.id.home_search_recyclerview);

        harness.tapItem(list, "Morning News");
        assertTrue(harness.follow() instanceof GuideExplorerActivity);
        // The guide explorer opens on the programme's channel: its texts from index 1 show the
        // channel twice and then the programme title.
        assertEquals(Arrays.asList("Channel One", "Channel One", "Morning News"), harness.texts().subList(1, 4));
        harness.backTo(HomeActivity.class);
        harness.frames();
        harness.tapItem(harness.listIn(R.id.home_search_recyclerview), "01 Morning");
        harness.follow();
        assertEquals("01 Morning", harness.awaitCommand("PROCESS_PLAYLIST").getJSONObject("params")
                .getJSONArray("items").getJSONObject(0).getString("name"));
    }

    /** Saves the queue as a playlist and opens it on the playlists page. */
    private void openAsPlaylist(String name) {
        harness.tap("Queue");
        saveQueueAs(name);
        harness.tapItem(harness.openDrawer(), "Settings"); // Home shows the new page when it comes back
        harness.follow();
        harness.back();
        // After the detour through Settings the Playlists tab exists, and the named playlist is
        // opened by tapping its row.
        harness.tap("Playlists");
        harness.frames();
        harness.tapItem(harness.listIn(R.id.home_playlist_recyclerview), name);
        harness.frames();
    }

    /** Saves the queue as a playlist from the queue page. */
    private void saveQueueAs(String name) {
        // Must be called with the queue page showing, since the button and edit text belong to its
        // header.
        harness.tap("Save as a playlist");
        ((EditText) harness.screen().findViewById(R.id.home_queue_header_save_to_playlist_edittext)).setText(name);
        harness.screen().findViewById(R.id.home_queue_header_save_to_playlist_okay).performClick();
        harness.frames();
    }

    /** Queues the songs at these positions of the music browser's Songs tab; back home. */
    private void queueSongs(int... positions) {
        songs(R.id.media_add_to_queue, positions);
    }

    /** Taps an action of the songs at these positions of the music browser's Songs tab; back home. */
    private void songs(int action, int... positions) {
        harness.tapItem(harness.openDrawer(), "Music");
        harness.follow();
        harness.tap("Songs");
        harness.frames();
        // Each position is looked up fresh in the Songs list, and frames run after opening the
        // overflow menu so its action button is laid out before it is clicked.
        for (int position : positions) {
            View item = harness.item(harness.listIn(R.id.fragment_slidein_recyclerview), position);
            item.findViewById(R.id.media_overflow_button).performClick();
            harness.frames();
            item.findViewById(action).performClick();
            harness.frames();
        }
        harness.backTo(HomeActivity.class);
        harness.frames();
    }

    /** The first text of each item of a list. */
    private List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (List<String> item : harness.items(list)) {
            // An item with no text gives "" so the titles keep one entry per row and stay aligned
            // with positions.
            titles.add(item.isEmpty() ? "" : item.get(0));
        }
        return titles;
    }
}
