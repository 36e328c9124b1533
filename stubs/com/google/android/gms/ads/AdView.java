/*
 * Stand-in for the Google Mobile Ads banner view (play-services-ads, which the Maven registry does
 * not serve). An ad service is not rebuilt: the banner takes no room and shows nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

    private String adUnitId;
    private AdSize adSize;
    private AdRequest lastRequest;

    public AdView(Context context) {
        super(context);
        setVisibility(GONE);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    /** Takes the request; no ad is served. */
    public void loadAd(AdRequest request) {
        lastRequest = request;
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        lastRequest = null;
    }
}
