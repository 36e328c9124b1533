package com.brivevio.tvlink.vimeo.api;

import android.content.Context;
import android.os.Handler;
import android.support.v4.app.FragmentManager;

import com.brivevio.tvlink.base.AppSectionsState;
import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.favorites.RecordStore;
import com.brivevio.tvlink.util.PreferenceStore;
import com.google.api.client.auth.oauth2.BearerToken;
import com.google.api.client.auth.oauth2.ClientCredentialsTokenRequest;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.http.BasicAuthentication;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.json.gson.GsonFactory;
import com.wuman.android.auth.oauth2.store.SharedPreferencesCredentialStore;

import java.util.Collections;

/**
 * Prepares the Vimeo screens: the ids of the local Vimeo favourites (videos, channels) for the
 * parsers, the signed-in user's stored token when the user signed in before, app-level access to
 * the API (a client credentials token) and the category list. The list, whose appToken holds the
 * app-level token, reaches the callback on the handler's thread; null when it couldn't be loaded.
 */
public final class ClientAuthTask implements Runnable {

    public interface AuthCallback {
        void onAuthResult(VimeoJson.CategoryList list);
    }

    private final Context context;
    private final Handler handler;
    private final AuthCallback callback;

    /**
     * @param fragmentManager where a sign-in dialog would be shown; the stored credential is read
     *                        without one
     */
    public ClientAuthTask(Context context, Handler handler, FragmentManager fragmentManager,
                          AuthCallback callback) {
        this.context = context;
        this.handler = handler;
        this.callback = callback;
    }

    @Override
    public void run() {
        final ExtendedApp app = (ExtendedApp) context.getApplicationContext();

        VimeoJson.Pair2 favourites = new VimeoJson.Pair2();
        favourites.first = RecordStore.getRecordTitles(context, (byte) 12);
        favourites.second = RecordStore.getRecordTitles(context, (byte) 13);
        app.setVimeoFavourites(favourites);

        VimeoJson.CategoryList list = null;
        try {
            // the user who signed in before keeps the credential saved at sign-in
            if (!app.isVimeoActive() && new PreferenceStore(context).getBoolean("vimeo_indicate_has_logged_in", false)) {
                Credential credential = new Credential(BearerToken.authorizationHeaderAccessMethod());
                if (new SharedPreferencesCredentialStore(context, "vimeo_oauth", new GsonFactory())
                        .load("userID", credential) && credential.getAccessToken() != null) {
                    app.setVimeoToken(credential.getAccessToken());
                    app.setVimeoActive(true);
                }
            }

            final String base = AppSectionsState.getVimeoApiBase(context);
            TokenResponse access = new ClientCredentialsTokenRequest(AndroidHttp.newCompatibleTransport(),
                    new GsonFactory(), new GenericUrl(base + "/oauth/authorize/client"))
                    .setClientAuthentication(new BasicAuthentication("YOUR_VIMEO_CLIENT_ID",
                            "YOUR_VIMEO_CLIENT_SECRET"))
                    .setScopes(Collections.singleton("public"))
                    .execute();
            final String token = access.getAccessToken();
            VimeoJson.Category[] categories = VimeoJson.parseCategories(
                    VimeoJson.fetch(new VimeoJson.ApiRequest(token), base + "/categories", token));
            if (categories != null) {
                list = new VimeoJson.CategoryList();
                list.appToken = token;
                list.categories = categories;
            }
        } catch (Exception ignored) {
            // no access, no categories
        }

        final VimeoJson.CategoryList result = list;
        if (handler != null && callback != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onAuthResult(result);
                }
            });
        }
    }
}
