/*
 * Checks FavoriteStore and TvInfoStore directly, without the harness. FavoriteStore holds
 * favourite channels and programmes, TvInfoStore holds ignored ones, and data added to one never
 * shows in the other. Channels come from a helper that gives every channel the same physical
 * channel, so the test can see that field survive a round trip through storage.
 */
package com.brivevio.tvlink.favorites;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.brivevio.tvlink.guide.GuideData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FavoriteStoreTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Every channel gets physical channel 7, which the first test reads back after storage.
     */
    static GuideData.Channel channel(String name, String major, String minor) {
        GuideData.Channel c = new GuideData.Channel();
        c.name = name;
        c.major = major;
        c.minor = minor;
        c.physicalChannel = "7";
        return c;
    }

    @Test
    public void favouriteChannelsAreAddedAndRemovedOneAtATime() {
        FavoriteStore.addChannel(context, channel("News", "5", "1"));
        // The same channel added twice is kept twice, so three adds give three entries.
        FavoriteStore.addChannel(context, channel("News", "5", "1"));
        FavoriteStore.addChannel(context, channel("News", "5", "2"));
        assertEquals(3, FavoriteStore.getChannels(context).length);

        // Removing takes out a single copy of a matching channel. One News 5.1 and the 5.2 remain,
        // still in the order they were added.
        FavoriteStore.removeChannel(context, channel("News", "5", "1"));
        GuideData.Channel[] left = FavoriteStore.getChannels(context);
        assertEquals(2, left.length);
        assertEquals("1", left[0].minor);
        assertEquals("2", left[1].minor);
        assertEquals("7", left[1].physicalChannel);
    }

    @Test
    public void favouritesAndIgnoredEntriesAreKeptApart() {
        FavoriteStore.addProgram(context, "Film");
        TvInfoStore.addProgram(context, "Quiz");
        TvInfoStore.addChannel(context, channel("Shop", "9", "0"));
        assertArrayEquals(new String[]{"Film"}, FavoriteStore.getPrograms(context));
        assertArrayEquals(new String[]{"Quiz"}, TvInfoStore.getPrograms(context));
        // A channel added to the ignored store must not appear among the favourite channels.
        assertEquals(0, FavoriteStore.getChannels(context).length);

        TvInfoStore.removeProgram(context, "Quiz");
        TvInfoStore.removeChannel(context, channel("Shop", "9", "0"));
        assertEquals(0, TvInfoStore.getPrograms(context).length);
        assertEquals(0, TvInfoStore.getChannels(context).length);
    }
}
