package com.brivevio.tvlink.util;

import android.content.Context;
import android.widget.LinearLayout;

import com.brivevio.tvlink.base.ExtendedApp;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * This class is responsible for loading ads and anything else related
 */
@SuppressWarnings({"FieldCanBeLocal", "WeakerAccess", "unused", "SameParameterValue"})
public class AdLoader {

    /**
     * This method initializes an ad banner and adds it to the provided layout when
     * the app is not licensed.
     *
     * @param context    The context to launch in
     * @param anchorView The layout to add the ad view to
     * @return The ad view added to the layout, or null if none was created
     */
    public static AdView createAdView(Context context, LinearLayout anchorView) {
        // Both arguments are required. The application context must be an ExtendedApp, because it
        // is cast without a check.
        if (anchorView != null && context != null) {
            //create the ad view
            ExtendedApp app = (ExtendedApp) context.getApplicationContext();
            // Licensed installs get no view, and null is returned.
            if (!app.isLicensed()) {
                //create the new ad view
                AdView adView = new AdView(context);
                adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
                adView.setAdSize(AdSize.g);
                // The view is attached to the anchor before the request is issued.
                anchorView.addView(adView); //add it to the container
                final AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
                return adView;
            }
        }
        return null;
    }
}
