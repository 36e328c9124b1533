/*
 * Stand-in for the OAuth sign-in dialog library com.wuman.android.auth (not served): the
 * controller the library would show its sign-in web page with, in a dialog on the given fragment
 * manager. The stand-in shows no dialog (see OAuthManager).
 */
package com.wuman.android.auth;

import android.support.v4.app.FragmentManager;

public abstract class DialogFragmentController implements AuthorizationUIController {

    private final FragmentManager fragmentManager;

    public DialogFragmentController(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }
}
