/*
 * Stand-in for the OAuth sign-in dialog library com.wuman.android.auth (not served): what the
 * sign-in asks of the screen that starts it. See OAuthManager.
 */
package com.wuman.android.auth;

public interface AuthorizationUIController {

    /** The redirect address registered for the client id; the authorization code comes back on it. */
    String getRedirectUri();

    boolean isJavascriptEnabledForWebView();
}
