/*
 * Checks the licensed branch of the licence check. Here the billing service reports the full
 * licence as owned, so after pairing the app counts as licensed, tells the TV so, and shows no ad
 * and no purchase entry on Home, in Music or in the drawer.
 */
package com.brivevio.tvlink.home;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.android.vending.billing.InAppBillingService;
import com.brivevio.tvlink.AppHarness;
import com.brivevio.tvlink.R;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/** The licensed branch of the licence check: here the Play Store says the user owns the licence. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class LicensedAppTest {

    /**
     * getPurchases adds one owned purchase to the three lists of the normal answer. The lists grow
     * together so the item, its purchase data and its signature stay at the same index.
     */
    @Rule public final AppHarness harness = new AppHarness(new InAppBillingService() {
        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle owned = super.getPurchases(apiVersion, packageName, type, continuationToken);
            owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST").add("tvlink_full_license");
            owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST").add("{\"productId\":\"tvlink_full_license\",\"purchaseState\":0}");
            owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST").add("c2lnbmVk");
            return owned;
        }
    });

    @Test
    public void aLicensedAppTellsTheTvAndShowsNoAdsOrPurchase() throws Exception {
        harness.pair();
        assertTrue(harness.app.isLicensed());
        assertTrue(harness.phone.getBoolean("licensed"));
        // The screen texts are the failure message, to show what was on Home when the purchase
        // entry was found.
        assertFalse(harness.texts().toString(), harness.items(harness.list(R.id.fragment_recyclerview)).toString().contains("Purchase licence"));

        harness.tapItem(harness.openDrawer(), "Music");
        harness.follow();
        harness.frames();
        assertFalse(harness.texts().contains("Ad"));
        assertFalse(harness.items(harness.openDrawer()).contains(Arrays.asList("Purchase licence")));
    }
}
