package com.brivevio.tvlink.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.SeekBar;

import com.brivevio.tvlink.AppHarness;
import com.brivevio.tvlink.R;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MapsJobsTest {

    @Rule public final AppHarness harness = new AppHarness();

    /** Pairs and opens Maps from the drawer; waits for the TV's map. */
    private MapsActivity openMaps() {
        harness.pair();
        harness.tapItem(harness.openDrawer(), "Maps");
        // follow returns the activity the drawer tap started.
        MapsActivity maps = (MapsActivity) harness.follow();
        harness.waitFor("the map on the TV", () -> maps.findViewById(R.id.maps_main_container).isShown() && takesTaps(maps));
        return maps;
    }

    /**
     * Whether the screen took the TV's MAPS_OPEN (1071), after which it forwards taps; its map shows
     * from onResume on already, and a tap before MAPS_OPEN is dropped.
     */
    private static boolean takesTaps(MapsActivity maps) {
        try {
            // The private field is read by name, so renaming it turns this wait into an
            // IllegalStateException.
            Field sendInput = MapsActivity.class.getDeclaredField("sendInput");
            sendInput.setAccessible(true);
            return sendInput.getBoolean(maps);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A finger on the map's touch pad: down, moves by (dx, dy) in steps, up. */
    private void swipe(MapsActivity maps, float dx, float dy, int steps, long stepMillis) throws Exception {
        View pad = maps.findViewById(R.id.maps_mouse);
        // All events share this down time, and their event times step 10 ms apart whatever
        // stepMillis is, since stepMillis only spaces the real dispatches.
        long down = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Move i lies at i/steps of the way. For example, 300, -200 in 3 steps goes from (10, 10)
        // to (110, -56.7), (210, -123.3) and (310, -190), and ends up there. With 0 steps the loop
        // is skipped and down and up fall on one point: a tap.
        for (int i = 1; i <= steps; i++) {
            Thread.sleep(stepMillis);
            pad.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE,
                    10 + dx * i / steps, 10 + dy * i / steps, 0));
        }
        pad.dispatchTouchEvent(MotionEvent.obtain(down, down + steps * 10, MotionEvent.ACTION_UP,
                10 + dx, 10 + dy, 0));
        // Lets the work the touch events posted run before the test waits for commands.
        harness.idle();
    }

    @Test
    public void buildsTheMapOnTheTv() throws Exception {
        openMaps();
        JSONObject build = harness.awaitCommand("BUILD_MAPS");
        assertEquals("MAPS", build.getString("control"));
        assertEquals("default", build.getJSONObject("params").getString("initMapType"));
        // After the map is built, the app's media type is 8.
        assertEquals(8, harness.app.getMediaType());
    }

    @Test
    public void pansAndTapsTheMap() throws Exception {
        MapsActivity maps = openMaps();
        swipe(maps, 300, -200, 3, 0);
        JSONObject fling = harness.awaitCommand("SET_FLING").getJSONObject("params");
        // The fling's signs follow the swipe: right and up gives positive x and negative y.
        assertTrue(fling.getDouble("x") > 0);
        assertTrue(fling.getDouble("y") < 0);
        swipe(maps, 0, 0, 0, 0);
        harness.awaitCommand("HANDLE_CLICK");
        // opened again, the map the TV still shows takes taps
        harness.back();
        harness.tapItem(harness.openDrawer(), "Maps");
        maps = (MapsActivity) harness.follow();
        swipe(maps, 0, 0, 0, 0);
        harness.awaitCommand("HANDLE_CLICK");
    }

    @Test
    public void zoomsWithTheButtons() {
        MapsActivity maps = openMaps();
        harness.tap("+");
        assertEquals("1", harness.awaitCommand("SET_ZOOM").optString("param"));
        // One tap of + sends zoom 1 and moves the zoom bar to the same value.
        assertEquals(1, ((SeekBar) maps.findViewById(R.id.maps_zoom_bar)).getProgress());
    }

    @Test
    public void setsTheMapType() {
        MapsActivity maps = openMaps();
        // The map types are in the menu this toggle opens.
        maps.findViewById(R.id.maps_toggle_selection_icon).performClick();
        harness.tap("Satellite");
        assertEquals("satellite", harness.awaitCommand("SET_MAP_TYPE").optString("param"));
    }

    @Test
    public void dropsThePegManIntoStreetViewAndCloses() throws Exception {
        MapsActivity maps = openMaps();
        ((SeekBar) maps.findViewById(R.id.maps_zoom_bar)).setProgress(5);
        harness.tap("Street view");
        harness.awaitCommand("SHOW_PEG_MAN");
        // This drag waits 60 ms between its three moves, while the pan above sent its moves with
        // no pause.
        swipe(maps, 40, 40, 3, 60);
        JSONObject moved = harness.awaitCommand("MOVE_PEG_MAN").getJSONObject("params");
        assertTrue(moved.getDouble("x") > 0);
        swipe(maps, 0, 0, 0, 0);
        // A tap after the drag sets the peg man down, and street view then shows its close button.
        harness.awaitCommand("SET_PEG_MAN");
        harness.waitFor("street view", () -> maps.findViewById(R.id.maps_close_street_view).isShown());
        harness.tap("Close street view");
        harness.awaitCommand("CLOSE_STREET_VIEW");
    }

    @Test
    public void searchesAPlaceAndShowsIt() throws Exception {
        MapsActivity maps = openMaps();
        maps.findViewById(R.id.activity_search_toggle).performClick();
        EditText term = maps.findViewById(R.id.activity_search_term);
        term.setText("harbour");
        term.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The search term goes to the TV as the command's param.
        assertEquals("harbour", harness.awaitCommand("DO_SEARCH").optString("param"));
        harness.tv.post("MAPS_SEARCH_RESULT", new JSONObject().put("results", new JSONArray()
                .put(new JSONObject().put("formatted_address", "1 Harbour Road, Bristol, UK"))
                .put(new JSONObject().put("formatted_address", "Harbour Lane, Cork"))));
        // Each address shows split at its first comma, so "Harbour Lane, Cork" gives "Harbour
        // Lane" and "1 Harbour Road, Bristol, UK" gives " Bristol, UK" with its space.
        harness.waitFor("the places found", () -> harness.texts().contains("Harbour Lane"));
        assertTrue(harness.texts().contains(" Bristol, UK"));
        harness.tap("Harbour Lane");
        // The param is the tapped result's index in the TV's list: Harbour Lane is second, so "1".
        assertEquals("1", harness.awaitCommand("SET_BY_SEARCH").optString("param"));
    }
}
