/*
 * Checks TimeUtils' relative-time text and its conversions between seconds and clock strings.
 */
package com.brivevio.tvlink.util;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TimeUtilsTest {

    @Test
    public void formatElapsedPicksTheLargestWholeUnit() {
        Resources r = RuntimeEnvironment.getApplication().getResources();
        // Zero seconds still reads as one minute, and 3600 seconds stays in minutes rather than
        // hours.
        assertEquals("1 min ago", TimeUtils.formatElapsed(r, 0));
        assertEquals("60 min ago", TimeUtils.formatElapsed(r, 3600));
        // 90000 s is 25 hours, which reads as one day; 29030401 s is one second past 336 days and
        // reads as a year.
        assertEquals("1 days ago", TimeUtils.formatElapsed(r, 90000));
        assertEquals("1 years ago", TimeUtils.formatElapsed(r, 29030401));
    }

    @Test
    public void secondsAndDurationsConvertBothWays() {
        assertEquals("00:59", TimeUtils.formatSeconds(59));
        // 3725 s is 1 h 2 min 5 s; the hour shows unpadded, and the minutes and seconds are padded
        // to two digits.
        assertEquals("1:02:05", TimeUtils.formatSeconds(3725));
        assertEquals("", TimeUtils.formatSecondsString("abc"));
        assertEquals(3725, TimeUtils.parseDuration("1:02:05"));
        assertEquals(125, TimeUtils.parseDuration("2:05"));
        // Text with no colon parses as 0, not as 125 seconds.
        assertEquals(0, TimeUtils.parseDuration("125"));
    }
}
