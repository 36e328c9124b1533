/*
 * Stand-in for the OAuth sign-in dialog library com.wuman.android.auth (not served), a sign-in
 * service: it is not rebuilt. authorizeExplicitly hands back the credential stored for the user,
 * or else signs in at once without a dialog: it opens the flow's authorization address without
 * following the redirect, reads the authorization code from the redirect's Location, and trades
 * it for a token at the flow's token address (both addresses are the caller's, so the Vimeo API
 * setting decides which server signs the user in). The result reaches the callback on the
 * handler's thread.
 */
package com.wuman.android.auth;

import android.os.Handler;

import com.google.api.client.auth.oauth2.AuthorizationCodeResponseUrl;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.TokenResponse;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class OAuthManager {

    public interface OAuthCallback<T> {
        void run(OAuthFuture<T> future);
    }

    public static final class OAuthFuture<T> {
        private final FutureTask<T> task;

        OAuthFuture(FutureTask<T> task) {
            this.task = task;
        }

        /** Waits for the sign-in and returns its result, or throws what stopped it. */
        public T getResult() throws Exception {
            try {
                return task.get();
            } catch (ExecutionException e) {
                throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
            }
        }
    }

    private final AuthorizationFlow flow;
    private final AuthorizationUIController controller;

    public OAuthManager(AuthorizationFlow flow, AuthorizationUIController controller) {
        this.flow = flow;
        this.controller = controller;
    }

    public OAuthFuture<Credential> authorizeExplicitly(final String userId,
                                                       final OAuthCallback<Credential> callback,
                                                       final Handler handler) {
        final FutureTask<Credential> task = new FutureTask<>(new Callable<Credential>() {
            @Override
            public Credential call() throws IOException {
                Credential credential = flow.loadCredential(userId);
                if (credential != null && credential.getAccessToken() != null) {
                    return credential;
                }
                String redirect = controller.getRedirectUri();
                String code = requestCode(flow.newAuthorizationUrl().setRedirectUri(redirect).build());
                TokenResponse response = flow.newTokenRequest(code).setRedirectUri(redirect).execute();
                return flow.createAndStoreCredential(response, userId);
            }
        });
        final OAuthFuture<Credential> future = new OAuthFuture<>(task);
        new Thread(new Runnable() {
            @Override
            public void run() {
                task.run();
                if (callback != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.run(future);
                        }
                    });
                }
            }
        }).start();
        return future;
    }

    /** The authorization code of the redirect that the authorization address answers with. */
    private static String requestCode(String authorizationUrl) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(authorizationUrl).openConnection();
        try {
            connection.setInstanceFollowRedirects(false);
            String location = connection.getHeaderField("Location");
            String code = location != null ? new AuthorizationCodeResponseUrl(location).getCode() : null;
            if (code == null) {
                throw new IOException("The sign-in was refused: HTTP " + connection.getResponseCode());
            }
            return code;
        } finally {
            connection.disconnect();
        }
    }
}
