/*
 * Stand-in for Google Play services' token service (play-services-auth-base, which the Maven
 * registry does not serve). A sign-in service is not rebuilt: any named account is signed in, and
 * each call issues a new random access token for it; a stand-in API server accepts any token.
 */
package com.google.android.gms.auth;

import android.content.Context;

import com.google.android.gms.common.AccountPicker;

import java.io.IOException;
import java.util.UUID;

public final class GoogleAuthUtil {

    private GoogleAuthUtil() { }

    /**
     * Blocks like the real call. Without an account name the user recovers by choosing one.
     */
    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException {
        if (accountName == null || accountName.length() == 0) {
            throw new UserRecoverableAuthException("no account",
                    AccountPicker.newChooseAccountIntent(null, null, new String[] { "com.google" },
                            true, null, null, null, null));
        }
        return "standin-" + UUID.randomUUID().toString().replace("-", "");
    }
}
