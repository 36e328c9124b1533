/*
 * Stand-in for the Google Mobile Ads banner sizes (play-services-ads is not served). Only the
 * size the app asks for, under the name the app's code gives it.
 */
package com.google.android.gms.ads;

public final class AdSize {

    /** the banner size the app asks for */
    public static final AdSize g = new AdSize();

    private AdSize() {
    }
}
