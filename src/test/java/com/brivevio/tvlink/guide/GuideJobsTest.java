/*
 * Drives GuideExplorerActivity through AppHarness against the harness's TV, whose guide includes
 * Channel One, Film Four and Sport Live. Each test pairs and opens the guide through openGuide. It
 * then acts on rows of the main channel grid or of the secondary grid, which shows programmes,
 * schedules, hidden records or search results. row finds a row by its text, and action runs an
 * entry from a row's control button. Results are checked in the commands the TV receives, the
 * screen's texts, the favourite and ignore stores, and the guide GuideHelper has saved.
 */
package com.brivevio.tvlink.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.brivevio.tvlink.AppHarness;
import com.brivevio.tvlink.R;
import com.brivevio.tvlink.favorites.FavoriteStore;
import com.brivevio.tvlink.favorites.TvInfoStore;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class GuideJobsTest {

    @Rule public final AppHarness harness = new AppHarness();

    /** Pairs and opens the TV guide from the drawer; waits for the TV's guide. */
    private GuideExplorerActivity openGuide() {
        harness.pair();
        harness.tapItem(harness.openDrawer(), "TV guide");
        GuideExplorerActivity guide = (GuideExplorerActivity) harness.follow();
        harness.waitFor("the guide", () -> harness.texts().contains("Film Four"));
        return guide;
    }

    /** The row of a grid of the guide that shows a text. */
    private static View row(GuideExplorerActivity guide, int grid, String text) {
        // Only the grid's attached child views are searched, so a row scrolled out of view is not
        // found.
        GridView view = guide.findViewById(grid);
        for (int i = 0; i < view.getChildCount(); i++) {
            if (AppHarness.textsOf(view.getChildAt(i)).contains(text)) {
                return view.getChildAt(i);
            }
        }
        // The failure lists every text in the grid, to show what was there instead.
        throw new AssertionError("no row " + text + " in " + AppHarness.textsOf(view));
    }

    /** Opens a row's actions (its overflow button) and taps one. */
    private void action(View row, int button) {
        // The action entries are reached through the row's control button, which is clicked first.
        // idle lets the result be handled before the caller checks it.
        row.findViewById(R.id.material_control_button).performClick();
        row.findViewById(button).performClick();
        harness.idle();
    }

    @Test
    public void loadsTheGuideFromTheTvThenFromTheCache() {
        openGuide();
        assertTrue(harness.texts().contains("Channel One"));
        // The first open asks the TV for its guide.
        harness.awaitCommand("GET_GUIDE_DATA");
        harness.back();
        // On the second open, Film Four must appear from the saved guide.
        harness.tapItem(harness.openDrawer(), "TV guide");
        harness.follow();
        assertTrue(harness.texts().contains("Film Four"));
        harness.idle();
        // Once the second open has gone idle, the loop fails on any GET_GUIDE_DATA still held in
        // received.
        for (JSONObject command : harness.received) {
            assertFalse(command.toString(), "GET_GUIDE_DATA".equals(command.optString("command")));
        }
    }

    @Test
    public void tunesAChannel() throws Exception {
        GuideExplorerActivity guide = openGuide();
        // Film Four's watch button tunes to it with major 2, minor 1 and physical channel 22, and
        // the current-channel label follows at once.
        row(guide, R.id.guide_grid_view, "Film Four").findViewById(R.id.watch_button).performClick();
        JSONObject tune = harness.awaitCommand("SET_TV_CHANNEL").getJSONObject("params");
        assertEquals("2", tune.getString("major"));
        assertEquals("1", tune.getString("minor"));
        assertEquals("22", tune.getString("ptc"));
        assertEquals("Film Four", ((android.widget.TextView) guide.findViewById(R.id.guide_current_details_channel)).getText().toString());
        // the TV's own remote changes the channel back
        harness.tv.post("REMOTE_CHANNEL_CHANGE", new JSONObject().put("current", new JSONObject().put("maj", "1").put("min", "1")));
        // Major 1, minor 1 from the TV is Channel One. The label changes without any tap, so the
        // wait polls it.
        harness.waitFor("the TV's channel", () -> "Channel One".equals(((android.widget.TextView)
                guide.findViewById(R.id.guide_current_details_channel)).getText().toString()));
    }

    @Test
    public void switchesTheInputSource() {
        GuideExplorerActivity guide = openGuide();
        guide.findViewById(R.id.guide_source_button).performClick();
        harness.idle();
        harness.tap("HDMI 1");
        // Picking HDMI 1 sends SET_SOURCE with param 31. The wait checks that the same value
        // reaches the currentSource of the saved guide.
        assertEquals("31", harness.awaitCommand("SET_SOURCE").optString("param"));
        harness.waitFor("the TV's source in the saved guide", () -> "31".equals(GuideHelper.loadGuide(guide).currentSource));
    }

    @Test
    public void schedulesAndUnschedulesAShow() throws Exception {
        GuideExplorerActivity guide = openGuide();
        // Tapping a channel lists its programmes in the secondary grid, and picking Short Films
        // and confirming with OK schedules it.
        harness.tap("Film Four");
        harness.tap(guide.findViewById(R.id.guide_secondary_grid_view), "Short Films");
        harness.tap("OK");
        JSONObject show = harness.awaitCommand("SCHEDULE_SHOW").getJSONObject("params");
        assertEquals("Short Films", show.getString("show"));
        assertEquals("Film Four", show.getString("channel"));
        harness.back();
        // The schedule button lists scheduled shows in the same secondary grid, and picking one
        // and confirming removes it.
        guide.findViewById(R.id.guide_schedule_button).performClick();
        harness.idle();
        harness.tap(guide.findViewById(R.id.guide_secondary_grid_view), "Short Films");
        harness.tap("OK");
        assertEquals("Short Films", harness.awaitCommand("SCHEDULE_REMOVE").getJSONObject("params").getString("show"));
        // Both the on-screen empty message and the saved guide's zero-length schedule must show
        // the removal.
        harness.waitFor("the empty schedule", () -> harness.texts().contains(guide.getString(R.string.guide_no_schedule_data)));
        assertEquals(0, GuideHelper.loadGuide(guide).schedule.length);
    }

    @Test
    public void favouritesAChannelAndAProgramme() {
        GuideExplorerActivity guide = openGuide();
        // The favourite action on a channel row stores that channel, and the same action on a
        // programme row stores the programme's title.
        action(row(guide, R.id.guide_grid_view, "Film Four"), R.id.material_favourite);
        assertEquals("Film Four", FavoriteStore.getChannels(guide)[0].name);
        harness.tap("Film Four");
        action(row(guide, R.id.guide_secondary_grid_view, "Short Films"), R.id.material_favourite);
        assertEquals("Short Films", FavoriteStore.getPrograms(guide)[0]);
    }

    @Test
    public void hidesAndRestoresAChannel() throws Exception {
        GuideExplorerActivity guide = openGuide();
        // the TV is on Sport Live, listed after Film Four: it stays the current channel
        harness.tv.post("REMOTE_CHANNEL_CHANGE", new JSONObject().put("current", new JSONObject().put("maj", "3").put("min", "1")));
        harness.waitFor("the TV's channel", () -> "Sport Live".equals(((android.widget.TextView)
                guide.findViewById(R.id.guide_current_details_channel)).getText().toString()));
        // Hiding Film Four removes its row and stores it among the ignored channels. Sport Live,
        // still current, must keep its watch button gone after the list shrinks.
        action(row(guide, R.id.guide_grid_view, "Film Four"), R.id.material_ignore);
        assertFalse(harness.texts().contains("Film Four"));
        assertEquals(View.GONE, row(guide, R.id.guide_grid_view, "Sport Live").findViewById(R.id.watch_button).getVisibility());
        assertEquals("Film Four", TvInfoStore.getChannels(guide)[0].name);
        // The hidden-records button lists the ignored channels. Clicking the control button on
        // Film Four's row there restores it and empties the ignored store.
        guide.findViewById(R.id.guide_hidden_records_button).performClick();
        harness.idle();
        row(guide, R.id.guide_secondary_grid_view, "Film Four").findViewById(R.id.material_control_button).performClick();
        harness.idle();
        assertEquals(0, TvInfoStore.getChannels(guide).length);
        // The refresh reloads the guide, and the wait expects Film Four back in it.
        guide.findViewById(R.id.guide_refresh_button).performClick();
        harness.waitFor("the channel back in the guide", () -> harness.texts().contains("Film Four"));
    }

    @Test
    public void searchesTheGuideAndWatchesAResult() throws Exception {
        GuideExplorerActivity guide = openGuide();
        guide.findViewById(R.id.activity_search_toggle).performClick();
        ((EditText) guide.findViewById(R.id.activity_search_term)).setText("news");
        harness.idle();
        // The lowercase term news finds both Morning News and Local News, so matching ignores
        // case.
        assertTrue(harness.texts().containsAll(java.util.Arrays.asList("Morning News", "Local News")));
        harness.tap(guide.findViewById(R.id.guide_secondary_grid_view), "Morning News");
        // Tapping a search result tunes to its channel, here major 1.
        assertEquals("1", harness.awaitCommand("SET_TV_CHANNEL").getJSONObject("params").getString("major"));
    }
}
