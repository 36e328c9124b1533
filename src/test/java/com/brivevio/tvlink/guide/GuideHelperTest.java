/*
 * Tests GuideHelper's parsing, time formatting and cache round trip against one fixed TV guide in
 * JSON. The guide has two channels, Shop with no programmes and Two with News and Quiz, and a
 * schedule holding only News. parseGuide consults TvInfoStore, so entries added there beforehand
 * are dropped from its result. saveGuide and loadGuide carry a parsed guide through the app's
 * cache and back.
 */
package com.brivevio.tvlink.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.brivevio.tvlink.favorites.TvInfoStore;

import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GuideHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Times are epoch seconds. News starts 3600 seconds after tv_time and runs 1800 seconds, and
     * Quiz starts at 1400005400, exactly when News ends.
     */
    static final String GUIDE = "{\"timezone\":\"3600\",\"tv_time\":\"1400000000\",\"currentSource\":\"TV\","
            + "\"currentChannel\":{\"name\":\"Two\",\"ptc\":\"8\",\"maj\":\"2\",\"min\":\"0\"},"
            + "\"schedule\":[{\"major\":\"2\",\"minor\":\"0\",\"channel\":\"Two\",\"start\":\"1400003600\",\"show\":\"News\"}],"
            + "\"channels\":["
            + "{\"name\":\"Shop\",\"ptc\":\"6\",\"maj\":\"1\",\"min\":\"0\",\"programs\":[]},"
            + "{\"name\":\"Two\",\"ptc\":\"8\",\"maj\":\"2\",\"min\":\"0\",\"programs\":["
            + "{\"title\":\"News\",\"start\":\"1400003600\",\"duration\":\"1800\"},"
            + "{\"title\":\"Quiz\",\"start\":\"1400005400\",\"duration\":\"1800\"}]}]}";

    @Test
    public void parseLeavesOutIgnoredChannelsAndProgrammes() {
        GuideData.Channel shop = new GuideData.Channel();
        shop.name = "Shop";
        shop.major = "1";
        shop.minor = "0";
        shop.physicalChannel = "6";
        TvInfoStore.addChannel(context, shop);
        TvInfoStore.addProgram(context, "Quiz");

        // With Shop and Quiz ignored, one channel and one programme remain. Two is then the only
        // channel, so the current channel resolves to index 0.
        GuideData data = GuideHelper.parseGuide(context, GUIDE);
        assertEquals(3600, data.timezone);
        assertEquals(1, data.channels.length);
        assertEquals("Two", data.channels[0].name);
        assertEquals(0, data.currentIndex);
        assertEquals(1, data.channels[0].programs.length);
        assertEquals("News", data.channels[0].programs[0].title);
        assertEquals(1400003600, data.schedule[0].start);
    }

    @Test
    public void programmeTimesAreTheTvsWhateverThePhonesZone() {
        TimeZone phone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            // 45000 seconds after midnight is 12:30, and adding the 1800-second offset gives
            // 13:00, expected as 1:00. The phone's zone is set to New York to show that it plays
            // no part.
            assertEquals("1:00", GuideHelper.formatTime(45000, 1800));
        } finally {
            // The default zone is global to the JVM, so it is restored even when the assertion
            // fails, keeping later tests unaffected.
            TimeZone.setDefault(phone);
        }
    }

    @Test
    public void savedGuideLoadsBackFromTheCache() {
        // Nothing has been saved yet, so loading gives null.
        assertNull(GuideHelper.loadGuide(context));
        GuideHelper.saveGuide(context, GuideHelper.parseGuide(context, GUIDE));
        GuideData loaded = GuideHelper.loadGuide(context);
        assertEquals(2, loaded.channels.length);
        // Nothing is ignored in this test, so both channels survive, and Two, the current one,
        // sits at index 1.
        assertEquals(1, loaded.currentIndex);
        assertEquals(1800, loaded.channels[1].programs[1].duration);
        assertEquals("News", loaded.schedule[0].show);

        loaded.channels = new GuideData.Channel[0]; // a guide without channels keeps its schedule
        GuideHelper.saveGuide(context, loaded);
        loaded = GuideHelper.loadGuide(context);
        assertEquals(0, loaded.channels.length);
        assertEquals("News", loaded.schedule[0].show);
    }
}
