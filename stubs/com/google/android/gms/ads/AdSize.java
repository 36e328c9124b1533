/*
 * Stand-in for the Google Mobile Ads banner sizes (play-services-ads is not served; an ad service
 * is not rebuilt). Only the size the app asks for, under the field name its code uses: a banner as
 * wide as its container and 50 dp high.
 */
package com.google.android.gms.ads;

public final class AdSize {

    public static final AdSize g = new AdSize(50);

    final int heightDp;

    private AdSize(final int heightDp) {
        this.heightDp = heightDp;
    }
}
