/*
 * Drives the Slideshow section through AppHarness. The setup writes and scans sample images,
 * pairs, opens Slideshow and waits for the GET_EFFECTS request. One test sets speed, effect and
 * repeat in the settings panel and ticks photos in two places. It then checks the
 * PROCESS_SLIDESHOW command and the TV's fetch of each slide. The other test starts the Trip album
 * and checks pause, resume and index changes in both directions between the TV and the pager.
 */
package com.brivevio.tvlink.slideshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.widget.Spinner;

import com.brivevio.tvlink.AppHarness;
import com.brivevio.tvlink.R;

import java.io.File;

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
public class SlideshowJobsTest {

    @Rule public final AppHarness harness = new AppHarness();

    @Before
    public void openSlideshow() throws Exception {
        MediaProvider.makeSamples(Environment.getExternalStorageDirectory());
        harness.media.scan();
        harness.pair();
        harness.tapItem(harness.openDrawer(), "Slideshow");
        harness.follow();
        // Frames run only after the TV has been asked for its effects, so the effect spinner
        // tested below is already filled.
        harness.awaitCommand("GET_EFFECTS");
        harness.frames();
    }

    @Test
    public void playsTheChosenAlbumsAndPhotosWithTheChosenSettings() throws Exception {
        harness.screen().findViewById(R.id.slideshow_settings_button).performClick();
        harness.frames();
        // the effects are the TV's
        Spinner effects = harness.screen().findViewById(R.id.slideshow_effect_items);
        // Ten effects from the TV, with Spiral at position 3; that position is the number later
        // sent as effect.
        assertEquals(10, effects.getAdapter().getCount());
        assertEquals("Spiral", effects.getAdapter().getItem(3));
        choose(R.id.slideshow_speed_items, "Fast");
        choose(R.id.slideshow_effect_items, "Spiral");
        choose(R.id.slideshow_repeat_items, "On");
        harness.screen().findViewById(R.id.slideshow_settings_button).performClick();
        harness.frames();
        // One entry is ticked on the first list shown and one after opening Home; together they
        // give the three images asserted below.
        pick(2);
        harness.tap("Home");
        harness.frames();
        pick(0);

        harness.screen().findViewById(R.id.slideshow_start_button).performClick();
        assertTrue(harness.follow() instanceof SlideshowPlayerActivity);
        JSONObject slideshow = harness.awaitCommand("PROCESS_SLIDESHOW").getJSONObject("params");
        JSONArray images = slideshow.getJSONArray("images");
        assertEquals(3, images.length());
        // The widths, 32 and 64, tell the sample images apart; the images go out in the order of
        // shown below, Home/Cat.png first, though it was ticked last.
        assertEquals(32, images.getJSONObject(0).getInt("width"));
        assertEquals(64, images.getJSONObject(1).getInt("width"));
        assertEquals("Fast", slideshow.getString("speed"));
        // The effect is sent as the spinner position chosen, 3 for Spiral.
        assertEquals(3, slideshow.getInt("effect"));
        assertTrue(slideshow.getBoolean("repeat"));
        File storage = Environment.getExternalStorageDirectory();
        String[] shown = {"Pictures/Home/Cat.png", "Pictures/Trip/Beach.png", "Pictures/Trip/Hills.png"};
        // Each slide is fetched under img/ plus its position, and the recorded byte count must
        // equal that file's length.
        harness.waitFor("the TV to fetch the slides", () -> harness.tv.fetched.size() == 3);
        for (int i = 0; i < shown.length; i++) {
            assertEquals(new File(storage, shown[i]).length(), (long) harness.tv.fetched.get(AppHarness.MEDIA + "img/" + i));
        }
        // The player shows the current slide's file name, starting with Cat.png.
        assertTrue(harness.texts().contains("Cat.png"));
    }

    @Test
    public void pausesResumesAndFollowsTheSlides() throws Exception {
        harness.tap("Trip");
        harness.frames();
        // The mass toggle ticks the photos of the open Trip album at once; the pager below shows
        // Beach.png and Hills.png from it.
        harness.screen().findViewById(R.id.slideshow_mass_item_toggle).performClick();
        harness.screen().findViewById(R.id.slideshow_start_button).performClick();
        SlideshowPlayerActivity player = (SlideshowPlayerActivity) harness.follow();
        harness.awaitCommand("PROCESS_SLIDESHOW");
        // Pause is pressed only once the app reports the slideshow prepared, so the first press
        // sends PAUSE_SLIDESHOW.
        harness.waitFor("the slideshow to start", () -> harness.app.isSlideshowPrepared());

        player.findViewById(R.id.slideshow_player_play_pause_toggle).performClick();
        harness.awaitCommand("PAUSE_SLIDESHOW");
        harness.waitFor("the slideshow to pause", () -> harness.app.isSlideshowPaused());
        player.findViewById(R.id.slideshow_player_play_pause_toggle).performClick();
        harness.awaitCommand("RESUME_SLIDESHOW");
        harness.waitFor("the slideshow to resume", () -> !harness.app.isSlideshowPaused());

        // A new index from the TV moves the pager to Hills.png, and the app answers with
        // SET_SLIDESHOW_INDEX. That command is awaited here so the next await sees only the one
        // the pager move sends.
        harness.tv.post("SLIDESHOW_NEW_INDEX", new JSONObject().put("param", "1"));
        harness.waitFor("the second slide", () -> harness.texts().contains("Hills.png"));
        harness.awaitCommand("SET_SLIDESHOW_INDEX");
        ((ViewPager) player.findViewById(R.id.slideshow_player_pager)).setCurrentItem(0);
        harness.waitFor("the first slide", () -> harness.texts().contains("Beach.png"));
        assertEquals("0", harness.awaitCommand("SET_SLIDESHOW_INDEX").getString("param"));
    }

    /** Ticks the item at this position of the shown list. */
    private void pick(int position) {
        harness.item(harness.listIn(R.id.slideshow_recycler_view), position).findViewById(R.id.slideshow_selection_toggle)
                .performClick();
        harness.frames();
    }

    /** Chooses an entry of a settings list. */
    private void choose(int list, String entry) {
        Spinner spinner = harness.screen().findViewById(list);
        // Compares the entry text with each adapter item and selects the matching position; an
        // entry not in the list selects nothing.
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (entry.equals(spinner.getAdapter().getItem(i))) {
                spinner.setSelection(i);
            }
        }
        harness.frames();
    }
}
