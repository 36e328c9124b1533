/*
 * Stand-in for Google Play's in-app billing service: the binder the Play Store hands to the app's
 * bindService("com.android.vending.billing.InAppBillingService.BIND"). It sells nothing: the user
 * owns no purchase, and every buy request comes back cancelled.
 */
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;

public class InAppBillingService extends IInAppBillingService.Stub {

    /** billing response codes */
    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle owned = new Bundle();
        owned.putInt("RESPONSE_CODE", RESULT_OK);
        owned.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
        owned.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
        owned.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
        return owned;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle refused = new Bundle();
        refused.putInt("RESPONSE_CODE", RESULT_USER_CANCELED);
        return refused;
    }
}
