/*
 * Covers the TV card's power button and the unpaid licence. The power tests tap the power-off
 * control on the connected device's row: the first confirms a dialog with don't-ask checked, and
 * the second presets that preference and leaves the TV's remote port closed. Both expect a
 * SHUTDOWN command and a return to ConnectionActivity. The licence test binds a billing service
 * that records each requested SKU and asks to buy twice. The app stays unlicensed with its ads,
 * and an interstitial appears only once the app's lastTimestamp is moved back past six minutes.
 */
package com.brivevio.tvlink.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;

import com.android.vending.billing.InAppBillingService;
import com.brivevio.tvlink.AppHarness;
import com.brivevio.tvlink.R;
import com.brivevio.tvlink.base.AppSectionsState;
import com.brivevio.tvlink.connection.ConnectionActivity;
import com.brivevio.tvlink.util.PreferenceStore;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

/** The TV card's power button (the TV's remote-control port) and the licence, which stays unpaid. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PowerOffAndLicenceTest {

    @Rule public final AppHarness harness = new AppHarness();

    @Test
    public void thePowerButtonTurnsTheTvOffAndDisconnects() throws Exception {
        // Port 55000 is where the power-off key goes; the second test leaves it with no listener.
        harness.tv.startRemote(55000);
        harness.pair();
        harness.row(harness.list(R.id.fragment_recyclerview), "standin-tv")
                .findViewById(R.id.home_feature_connected_device_power_off).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) dialog.findViewById(R.id.generic_dont_ask)).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        harness.waitFor("the TV's power key", () -> "KEY_POWEROFF".equals(harness.tv.keys.peek()));
        harness.awaitCommand("SHUTDOWN");
        assertTrue(harness.follow() instanceof ConnectionActivity);
        // Checking don't-ask stores the answer as the string "true" under home_auto_power_off.
        assertEquals("true", new PreferenceStore(harness.app).getString("home_auto_power_off", ""));
    }

    @Test
    public void aTvThatDoesNotAnswerOnItsRemotePortIsStillDisconnected() {
        // Stores the answer the first test's checkbox leaves, so this test answers no dialog
        // before the power-off goes ahead.
        new PreferenceStore(harness.app).putString("home_auto_power_off", "true");
        harness.pair(); // nothing listens on port 55000
        harness.row(harness.list(R.id.fragment_recyclerview), "standin-tv")
                .findViewById(R.id.home_feature_connected_device_power_off).performClick();
        // Even with no key delivered, the phone still sends SHUTDOWN and drops back to the
        // connection screen.
        harness.awaitCommand("SHUTDOWN");
        assertTrue(harness.follow() instanceof ConnectionActivity);
    }

    @Test
    public void aPurchaseIsRefusedAndTheAppStaysUnlicensedWithItsAds() throws Exception {
        List<String> asked = new ArrayList<>();
        Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // Any bind to the billing intent gets this service, which records each SKU asked for and
        // then returns the normal buy intent.
        new ShadowApplication().setComponentNameAndServiceForBindServiceForIntent(billing,
                new ComponentName("com.android.vending", InAppBillingService.class.getName()), new InAppBillingService() {
                    @Override
                    public Bundle getBuyIntent(int version, String packageName, String sku, String type, String payload) {
                        asked.add(sku);
                        return super.getBuyIntent(version, packageName, sku, type, payload);
                    }
                });
        harness.pair();
        // Dialogs shown while pairing are counted here, so the later checks compare against this
        // base.
        int dialogs = ShadowDialog.getShownDialogs().size();

        harness.tapItem(harness.list(R.id.fragment_recyclerview), "Purchase licence");
        harness.waitFor("the buy request", () -> asked.size() == 1);
        harness.tapItem(harness.openDrawer(), "Music");
        harness.follow();
        harness.tapItem(harness.openDrawer(), "Purchase licence");
        harness.waitFor("the buy request", () -> asked.size() == 2);
        assertEquals(Arrays.asList("tvlink_full_license", "tvlink_full_license"), asked);
        harness.frames();
        // Both requests asked for the same SKU, yet no purchase screen was started and the licence
        // stays off.
        assertNull(shadowOf(harness.app).getNextStartedActivity());
        assertFalse(harness.app.isLicensed());
        assertTrue(harness.texts().contains("Ad")); // the banner
        assertTrue(harness.items(harness.openDrawer()).contains(Arrays.asList("Purchase licence")));
        harness.back();
        harness.frames();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size()); // no interstitial within 6 minutes of the start

        // Reads the private field by name through reflection, so renaming it breaks this test.
        Field stamp = AppSectionsState.class.getDeclaredField("lastTimestamp");
        stamp.setAccessible(true);
        // 361000 ms is 6 minutes and 1 second, one second past the 360000 ms window, so the next
        // return to Home is due an interstitial.
        stamp.setLong(harness.app, System.currentTimeMillis() - 361000); // 6 minutes later
        harness.backTo(HomeActivity.class);
        harness.waitFor("the interstitial", () -> ShadowDialog.getShownDialogs().size() == dialogs + 1);
        assertEquals("Ad", AppHarness.textsOf(ShadowDialog.getLatestDialog().getWindow().getDecorView()).get(0));
        // Showing the interstitial resets the timestamp to the current time, checked here within
        // 10 seconds.
        assertTrue(harness.app.getLastTimestamp() > System.currentTimeMillis() - 10000);
    }
}
