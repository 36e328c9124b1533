/*
 * Stand-in for the OAuth sign-in dialog library com.wuman.android.auth (not served): keeps each
 * user's credential (access token, refresh token, expiry) as JSON in the named shared preferences.
 */
package com.wuman.android.auth.oauth2.store;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.CredentialStore;
import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonFactory;

import java.io.IOException;

/**
 * Keeps one JSON string per user id in private shared preferences; store writes the tokens and the
 * expiry as text, load copies them back into the given credential or returns false, and delete
 * drops the entry.
 */
@SuppressWarnings("deprecation")
public class SharedPreferencesCredentialStore implements CredentialStore {

    private final SharedPreferences prefs;
    private final JsonFactory jsonFactory;

    public SharedPreferencesCredentialStore(Context context, String prefsName, JsonFactory jsonFactory) {
        this.prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        this.jsonFactory = jsonFactory;
    }

    @Override
    public boolean load(String userId, Credential credential) throws IOException {
        String json = prefs.getString(userId, null);
        if (json == null) {
            return false;
        }
        GenericJson data = jsonFactory.fromString(json, GenericJson.class);
        credential.setAccessToken((String) data.get("access_token"));
        credential.setRefreshToken((String) data.get("refresh_token"));
        Object expiry = data.get("expires_at");
        credential.setExpirationTimeMilliseconds(expiry != null ? Long.valueOf(expiry.toString()) : null);
        return true;
    }

    @Override
    public void store(String userId, Credential credential) throws IOException {
        GenericJson data = new GenericJson();
        data.setFactory(jsonFactory);
        data.put("access_token", credential.getAccessToken());
        data.put("refresh_token", credential.getRefreshToken());
        if (credential.getExpirationTimeMilliseconds() != null) {
            data.put("expires_at", credential.getExpirationTimeMilliseconds().toString());
        }
        prefs.edit().putString(userId, data.toString()).apply();
    }

    @Override
    public void delete(String userId, Credential credential) {
        prefs.edit().remove(userId).apply();
    }
}
