/*
 * Stand-in for the Google Mobile Ads banner (play-services-ads is not served; an ad service is not
 * rebuilt). It fetches nothing: once an ad is requested it shows a plain grey "Ad" placeholder of
 * the banner's height.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

    private String adUnitId;

    public AdView(final Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.LTGRAY);
        setTextColor(Color.DKGRAY);
        setVisibility(GONE);
    }

    public void setAdUnitId(final String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(final AdSize adSize) {
        setHeight(Math.round(adSize.heightDp * getResources().getDisplayMetrics().density));
    }

    public void loadAd(final AdRequest request) {
        setText("Ad");
        setVisibility(VISIBLE);
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        setVisibility(GONE);
    }
}
