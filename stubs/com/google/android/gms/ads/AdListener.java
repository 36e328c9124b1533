/*
 * Stand-in for the Google Mobile Ads listener (play-services-ads is not served; an ad service is
 * not rebuilt): told when the stand-in interstitial has "loaded".
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }
}
