/*
 * Stand-in for the Dropbox Core SDK v1 (see com.dropbox.client2.DropboxAPI): the sign-in screen.
 * A sign-in service is not rebuilt: the screen closes at once, and the screen that started it
 * resumes and asks its session whether the sign-in succeeded.
 */
package com.dropbox.client2.android;

import android.app.Activity;
import android.os.Bundle;

public class AuthActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
