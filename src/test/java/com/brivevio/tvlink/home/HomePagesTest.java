package com.brivevio.tvlink.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.View;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.brivevio.tvlink.AppHarness;
import com.brivevio.tvlink.R;
import com.brivevio.tvlink.favorites.PlaylistStore;
import com.brivevio.tvlink.ui.recyclerviewdragdrop.TouchHelperCallback;

import java.util.Arrays;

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
        assertEquals(Arrays.asList("3 items", "01 Morning", "01 Night", "02 Evening"), titles(list));

        ((TouchHelperCallback.TouchHelperAdapter) list.getAdapter()).onItemMove(1, 2); // a drag of the first item down one
        harness.item(list, 3).findViewById(R.id.single_playlist_management_item_remove_button).performClick();
        harness.frames();
        assertEquals(Arrays.asList("2 items", "01 Night", "01 Morning"), titles(list));

        harness.tap("Save as a playlist");
        ((EditText) harness.screen().findViewById(R.id.home_queue_header_save_to_playlist_edittext)).setText("Kept");
        harness.screen().findViewById(R.id.home_queue_header_save_to_playlist_okay).performClick();
        PlaylistStore.Playlist kept = PlaylistStore.loadAll(harness.app, (byte) 20, false)[0];
        assertEquals("Kept", kept.name);
        assertEquals(Arrays.asList("01 Night", "01 Morning"), Arrays.asList(kept.entries[0].displayName, kept.entries[1].displayName));

        harness.tapItem(list, "01 Night");
        harness.follow();
        JSONArray played = harness.awaitCommand("PROCESS_PLAYLIST").getJSONObject("params").getJSONArray("items");
        assertEquals("01 Night", played.getJSONObject(0).getString("name"));
        assertEquals("01 Morning", played.getJSONObject(1).getString("name"));

        harness.backTo(HomeActivity.class);
        harness.tap("Queue");
        harness.tap("Clear the queue");
        harness.frames();
        assertTrue(harness.app.copyQueue().isEmpty());
        assertFalse(harness.texts().contains("Queue"));
    }

    /** Adds the songs at these positions of the music browser's Songs tab to the queue; back home. */
    private void queueSongs(int... positions) {
        harness.tapItem(harness.openDrawer(), "Music");
        harness.follow();
        harness.tap("Songs");
        harness.frames();
        for (int position : positions) {
            View item = harness.item(harness.listIn(R.id.fragment_slidein_recyclerview), position);
            item.findViewById(R.id.media_overflow_button).performClick();
            harness.frames();
            item.findViewById(R.id.media_add_to_queue).performClick();
            harness.frames();
        }
        harness.backTo(HomeActivity.class);
        harness.frames();
    }

    private java.util.List<String> titles(android.support.v7.widget.RecyclerView list) {
        java.util.List<String> titles = new java.util.ArrayList<>();
        for (java.util.List<String> item : harness.items(list)) {
            titles.add(item.isEmpty() ? "" : item.get(0));
        }
        return titles;
    }
}
