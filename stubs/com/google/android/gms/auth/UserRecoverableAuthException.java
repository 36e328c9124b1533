/*
 * Stand-in for Google Play services' recoverable sign-in error (play-services-auth-base, which the
 * Maven registry does not serve): carries the intent that lets the user recover.
 */
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends Exception {

    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent == null ? null : new Intent(intent);
    }
}
