/*
 * Checks the Settings screen through AppHarness. The setup pairs with the harness's TV and opens
 * Settings from the drawer. The tests tap rows by their text and read the app's flags through
 * isEnabled and the checkbox state. They also check the bar colours of the screen that back()
 * returns to, and what the Notices rows change about disconnecting and powering off the TV. bars()
 * requires the status and navigation bars to agree before returning their colour.
 */
package com.brivevio.tvlink.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.CheckBox;

import com.brivevio.tvlink.AppHarness;
import com.brivevio.tvlink.R;
import com.brivevio.tvlink.connection.ConnectionActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

/** SettingsActivity: the general toggles and the notices, and what they govern. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SettingsJobsTest {

    @Rule public final AppHarness harness = new AppHarness();

    @Before
    public void openSettings() {
        harness.pair();
        harness.tapItem(harness.openDrawer(), "Settings");
        harness.follow();
        harness.frames();
    }

    @Test
    public void theGeneralTogglesChangeWhatTheyGovern() {
        // Complex animations is tapped before Simple animations, since Simple is locked on while
        // Complex is on; in this order one tap each turns all eight off.
        for (String row : new String[] {"Volume keys change the TV volume", "Now playing on the home screen",
                "Now playing in every section", "Complex animations", "Simple animations", "Screen transitions",
                "Colour the status bar", "Colour the navigation bar"}) {
            harness.tap(row);
        }
        // The eight rows are expected to map to the flags 100 to 107.
        for (int id = 100; id <= 107; id++) {
            assertFalse(harness.app.isEnabled(id));
        }
        assertEquals(0xFF000000, bars(harness.back())); // Home's status and navigation bars go black

        // Settings is reopened from Home's drawer, and only the two bar rows are tapped back on.
        harness.tapItem(harness.openDrawer(), "Settings");
        harness.follow();
        harness.tap("Colour the status bar");
        harness.tap("Colour the navigation bar");
        assertEquals(0xFF455A64, bars(harness.back())); // coloured as the page again
    }

    @Test
    public void complexAnimationsKeepSimpleOnes() {
        CheckBox simple = harness.screen().findViewById(R.id.settings_general_animation_simple_checkbox);
        harness.tap("Simple animations"); // locked on while complex animations are on
        assertTrue(harness.app.isEnabled(102) && simple.isChecked() && !simple.isEnabled());
        harness.tap("Complex animations");
        harness.tap("Simple animations");
        // With Complex off, Simple can be unticked, and then both flags read off.
        assertFalse(harness.app.isEnabled(103) || harness.app.isEnabled(102) || simple.isChecked());
        harness.tap("Complex animations");
        // Turning Complex back on ticks and locks Simple again, and flag 102 follows that
        // checkbox.
        assertTrue(harness.app.isEnabled(102) && simple.isChecked() && !simple.isEnabled());
    }

    @Test
    public void disconnectsWithoutAsking() {
        // The row that skips the confirmation is on the Notices page, opened from Settings.
        harness.tap("Notices");
        harness.frames();
        harness.tap("Disconnect from the TV without asking");
        harness.back();
        harness.frames(); // the drawer Settings was opened from closes
        // The second back, from Home, disconnects at once: the TV receives SHUTDOWN, the
        // connection screen follows, and no dialog was shown.
        harness.back();
        harness.awaitCommand("SHUTDOWN");
        assertTrue(harness.follow() instanceof ConnectionActivity);
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    @Test
    public void turnsTheTvOffWithoutAsking() throws Exception {
        // The harness's TV takes remote keys on port 55000, so the power-off press can be seen in
        // its keys queue.
        harness.tv.startRemote(55000);
        harness.tap("Notices");
        harness.frames();
        harness.tap("Turn the TV off without asking");
        harness.back();
        // The power-off button is in Home's list row for the connected TV named standin-tv.
        harness.row(harness.list(R.id.fragment_recyclerview), "standin-tv")
                .findViewById(R.id.home_feature_connected_device_power_off).performClick();
        // Only the head of keys is peeked, so KEY_POWEROFF must be the first key the TV received.
        harness.waitFor("the TV's power key", () -> "KEY_POWEROFF".equals(harness.tv.keys.peek()));
        assertTrue(harness.follow() instanceof ConnectionActivity);
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    /** The colour of the screen's status bar, which its navigation bar must match. */
    private int bars(Activity screen) {
        harness.frames();
        assertEquals(screen.getWindow().getStatusBarColor(), screen.getWindow().getNavigationBarColor());
        return screen.getWindow().getStatusBarColor();
    }
}
