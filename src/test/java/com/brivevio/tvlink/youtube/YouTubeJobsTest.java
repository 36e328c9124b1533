package com.brivevio.tvlink.youtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.brivevio.tvlink.AppHarness;
import com.brivevio.tvlink.R;
import com.brivevio.tvlink.youtube.loader.ShelfAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class YouTubeJobsTest {

    @Rule public final AppHarness harness = new AppHarness();

    /** Pairs and opens YouTube from the drawer; its Home tab shows the chart. */
    private void open() {
        harness.pair();
        harness.tapItem(harness.openDrawer(), "YouTube");
        harness.follow();
        harness.waitFor("the home tab", () -> harness.texts().contains("How far away is the Moon?"));
    }

    /** The titles of the shown section or search list that holds a title. */
    private List<String> shelf(String title) {
        List<String> titles = new ArrayList<>();
        harness.waitFor("a list with " + title, () -> {
            titles.clear();
            shelves(harness.screen().getWindow().getDecorView(), title, titles);
            return !titles.isEmpty();
        });
        return titles;
    }

    private void shelves(View view, String title, List<String> titles) {
        if (view instanceof RecyclerView && ((RecyclerView) view).getAdapter() instanceof ShelfAdapter && view.isShown()) {
            List<String> found = new ArrayList<>();
            for (List<String> item : harness.items((RecyclerView) view)) {
                found.add(item.get(1));
            }
            if (titles.isEmpty() && found.contains(title)) {
                titles.addAll(found);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                shelves(((ViewGroup) view).getChildAt(i), title, titles);
            }
        }
    }

    @Test
    public void browsesTheHomeTabsASectionSearchAndAChannel() {
        open();
        RecyclerView home = harness.list(R.id.hqcp_fragment_recyclerview);
        assertEquals(Arrays.asList("Space Notes", "Kitchen Corner", "Trail Runner"),
                Arrays.asList(harness.items(home).get(0).get(0), harness.items(home).get(1).get(0), harness.items(home).get(2).get(0)));
        assertTrue(harness.items(home).get(0).contains("How far away is the Moon?"));

        harness.tap("Categories");
        harness.frames();
        RecyclerView categories = harness.list(R.id.hqcp_fragment_recyclerview);
        harness.waitFor("the Sports row", () -> AppHarness.textsOf(harness.row(categories, "Sports")).contains("Trail shoes compared"));
        harness.tapItem(categories, "Sports");
        harness.frames();
        assertEquals(Arrays.asList("My first mountain race", "Trail shoes compared", "Downhill running technique",
                "Running in the snow", "Hill repeats workout", "Valley ultra: the full broadcast"), shelf("Trail shoes compared").subList(0, 6));
        harness.back();

        harness.screen().findViewById(R.id.activity_search_toggle).performClick();
        EditText field = harness.screen().findViewById(R.id.activity_search_term);
        field.setText("moon");
        field.onEditorAction(EditorInfo.IME_ACTION_GO);
        harness.frames();
        assertEquals(Arrays.asList("How far away is the Moon?"), shelf("How far away is the Moon?"));
        harness.back();

        harness.tap("Channels");
        harness.frames();
        harness.tapItem(harness.list(R.id.hqcp_fragment_recyclerview), "Kitchen Corner");
        harness.waitFor("the channel's tabs", () -> harness.texts().containsAll(Arrays.asList("Subscribe", "Kitchen basics",
                "Everyday cooking: quick dinners, baking and kitchen basics.", "Please do a video on soups from around the world.")));
        assertTrue(harness.texts().containsAll(Arrays.asList("Space Notes", "9 videos", "Trail Runner", "8 videos")));
    }
}
