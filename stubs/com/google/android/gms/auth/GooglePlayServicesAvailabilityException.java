/*
 * Stand-in for Google Play services' "services missing or out of date" sign-in error
 * (play-services-auth-base, which the Maven registry does not serve). The stand-in token service
 * never raises it.
 */
package com.google.android.gms.auth;

import android.content.Intent;

public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {

    public GooglePlayServicesAvailabilityException(String message, Intent intent) {
        super(message, intent);
    }
}
