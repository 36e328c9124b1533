/*
 * Produces the HomeData for the YouTube home screen from a single call to run. Before it queues
 * any task, run fixes regionCode, apiKey and languageParam and stores the cache store, the
 * favourite ids and any signed-in account on the app, so the pool tasks only read those values.
 * The tasks share the results object, which is guarded by its own monitor. They also share the
 * four flags that the synchronized checkComplete reads before it posts through the handler. Either
 * category task sets failed on an error, and after that the data is never posted.
 */
package com.brivevio.tvlink.youtube.api;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;

import com.brivevio.tvlink.base.AppSectionsState;
import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.cache.CacheStore;
import com.brivevio.tvlink.favorites.RecordStore;
import com.brivevio.tvlink.hqcp.model.JsonMapper;
import com.brivevio.tvlink.util.PreferenceStore;
import com.google.android.gms.auth.GoogleAuthUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Builds home data by resolving the language and region and setting up the cache store and
 * favourite ids. It then fetches categories, guide categories and an optional profile in parallel.
 * The callback gets the results once all three finish, or null on a failure, posted to the handler.
 */
public final class CategoryLoader implements Runnable {
    private final Context context;
    private final LoadCallback callback;
    private final Handler handler;
    /**
     * Either empty or "&hl=" plus two letters. It goes right after the key in both category URLs.
     */
    private String languageParam;
    private String apiKey;
    /**
     * Two-letter region sent as regionCode, falling back to "US".
     */
    private String regionCode;
    /**
     * Set by a failing category task. Once it is true, checkComplete never posts the data.
     */
    private boolean failed = false;
    /**
     * One done flag per task. run sets profileDone before any task starts when no profile task is
     * queued.
     */
    private boolean categoriesDone = false;
    private boolean guideDone = false;
    private boolean profileDone = false;
    /**
     * Guards checkComplete so the data is posted at most once.
     */
    private boolean completed = false;
    /**
     * Written from pool threads. The category tasks fill its fields while holding its monitor.
     */
    private final ChannelJsonCodec.HomeData results = new ChannelJsonCodec.HomeData();

    public CategoryLoader(Context context, Handler handler, LoadCallback callback) {
        this.context = context;
        this.callback = callback;
        this.handler = handler;
    }

    /**
     * Marks the load as failed and posts a null result through the handler. Codes: 1 is a category
     * parse failure, 2 a category fetch failure, and 3 and 4 are the same cases for guide
     * categories. Each failing task posts its own null.
     */
    private void onLoadFailed(int code) {
        this.failed = true;

        if(this.callback != null && this.handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    CategoryLoader.this.callback.onResult(null);
                }
            });
        }
    }

    /**
     * Called from each task's pool thread. It posts once, when all three flags are set and nothing
     * failed. Without a callback or handler, nothing is posted.
     */
    private synchronized void checkComplete() {
        if(this.categoriesDone && this.guideDone && this.profileDone && !this.failed && !this.completed &&
                this.callback != null && this.handler != null) {
            // Set inside the lock before posting, so a later task that also finds every flag set
            // posts nothing.
            this.completed = true;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    CategoryLoader.this.callback.onResult(CategoryLoader.this.results);
                }
            });
        }
    }

    /**
     * Fetches the region's video categories and copies each entry's id and title into
     * results.categories as a TextPair, in parser order. A null fetch reports code 2 and a null
     * parse reports code 1. An empty array still counts as done.
     */
    private Runnable buildCategoriesTask() {
        return new Runnable() {
            @Override
            public void run() {
                // For a ja_JP device the URL ends in regionCode=JP, the fields filter, then the
                // key followed by &hl=EN, because "ja" falls back to EN.
                String json = fetch(AppSectionsState.getApiBase() + "/youtube/v3/videoCategories?part=snippet&regionCode=" +
                                CategoryLoader.this.regionCode + "&fields=items(id,snippet(title))&key=" +
                                CategoryLoader.this.apiKey + CategoryLoader.this.languageParam);

                if(json != null) {
                    // This local results shadows the results field, which is reached through
                    // CategoryLoader.this.
                    ChannelJsonCodec.CategoryEntry[] results = ChannelJsonCodec.parseCategories(json);

                    if(results != null) {
                        final int length = results.length;

                        synchronized (CategoryLoader.this.results) {
                            CategoryLoader.this.results.categories = new JsonMapper.TextPair[length];

                            for (int i = 0; i < length; i++) {
                                CategoryLoader.this.results.categories[i] = new JsonMapper.TextPair();
                                CategoryLoader.this.results.categories[i].first = results[i].id;
                                CategoryLoader.this.results.categories[i].second = results[i].title;
                            }
                        }

                        // The flag is set after the results lock is released. checkComplete then
                        // rechecks all flags under the loader's own lock.
                        CategoryLoader.this.categoriesDone = true;
                        CategoryLoader.this.checkComplete();
                    } else {
                        CategoryLoader.this.onLoadFailed(1);
                    }
                } else {
                    CategoryLoader.this.onLoadFailed(2);
                }
            }
        };
    }

    /**
     * Guide categories go through the category parser too. A null fetch reports code 4 and a
     * failed parse reports code 3.
     */
    private Runnable buildGuideCategoriesTask() {
        return new Runnable() {
            @Override
            public void run() {
                String json = fetch(AppSectionsState.getApiBase() + "/youtube/v3/guideCategories?part=id,snippet&regionCode=" +
                                CategoryLoader.this.regionCode + "&fields=items(id,snippet(channelId,title))&key=" +
                                CategoryLoader.this.apiKey + CategoryLoader.this.languageParam);

                if(json != null) {
                    ChannelJsonCodec.CategoryEntry[] results = ChannelJsonCodec.parseCategories(json);

                    if(results != null) {
                        final int length = results.length;

                        synchronized (CategoryLoader.this.results) {
                            // Same mapping as the video categories: only id and title are copied
                            // into each TextPair.
                            CategoryLoader.this.results.guideCategories = new JsonMapper.TextPair[length];

                            for (int i = 0; i < length; i++) {
                                CategoryLoader.this.results.guideCategories[i] = new JsonMapper.TextPair();
                                CategoryLoader.this.results.guideCategories[i].first = results[i].id;
                                CategoryLoader.this.results.guideCategories[i].second = results[i].title;
                            }
                        }

                        CategoryLoader.this.guideDone = true;
                        CategoryLoader.this.checkComplete();
                    } else {
                        CategoryLoader.this.onLoadFailed(3);
                    }
                } else {
                    CategoryLoader.this.onLoadFailed(4);
                }
            }
        };
    }

    @Override
    public void run() {
        // With a null context nothing runs and the callback is never called.
        if(this.context != null) {
            ExtendedApp app = ((ExtendedApp) this.context.getApplicationContext());

            final Configuration appConfig = this.context.getResources().getConfiguration();
            // The locale supplies both values. Without a configuration or locale, no hl parameter
            // is sent and the region is US.
            if(appConfig != null && appConfig.locale != null) {
                String language = appConfig.locale.getLanguage();
                this.regionCode = appConfig.locale.getCountry();

                // toSupportedLanguage returns two letters or EN, so this yields "&hl=" plus that
                // code. For nb_NO, "nb" becomes "no" and gives "&hl=no".
                language = LocaleCodes.toSupportedLanguage(language);
                if(language != null) {
                    if(language.length() > 2) {
                        language = language.substring(0, 2);
                    }

                    if(language.length() == 2) {
                        this.languageParam = "&hl=" + language;
                    } else {
                        this.languageParam = "";
                    }
                } else {
                    this.languageParam = "";
                }

                // A device country of "" comes back as "US", and "JP" comes back unchanged.
                this.regionCode = LocaleCodes.toSupportedRegion(this.regionCode);

                if(this.regionCode == null) {
                    this.regionCode = "US";
                } else if(this.regionCode.equals("") || this.regionCode.length() > 2) {
                    this.regionCode = "US";
                }
            } else {
                this.languageParam = "";
                this.regionCode = "US";
            }

            // Read once here and used by both category URLs.
            this.apiKey = AppSectionsState.getApiKey();

            // The cache store and favourite ids are set on the app before any fetch starts.
            CacheStore store = new CacheStore(this.context, "youtube", true, (byte) 0);
            app.setYouTubeCacheStore(store);

            ChannelJsonCodec.FavouriteIds favourites = new ChannelJsonCodec.FavouriteIds();
            // Record types 9, 8 and 7 fill the playlist, channel and video id lists.
            favourites.playlistIds = RecordStore.getRecordTitles(this.context, (byte) 9);
            favourites.channelIds = RecordStore.getRecordTitles(this.context, (byte) 8);
            favourites.videoIds = RecordStore.getRecordTitles(this.context, (byte) 7);
            app.setYouTubeFavourites(favourites);

            Runnable categoriesTask = this.buildCategoriesTask();
            Runnable guideTask = this.buildGuideCategoriesTask();
            Runnable profileTask = null;

            final PreferenceStore prefs = new PreferenceStore(this.context);
            final boolean userLoggedIn = prefs.getBoolean("youtube_indicate_has_logged_in", false);
            final String userAccount = prefs.getString("current_user_email", null);

            // if the user has a YouTube account, try to get its info.
            if(userLoggedIn && userAccount != null && userAccount.length() > 0) {
                // getToken blocks on the network, so run should not be called on the main thread.
                // Any exception leaves token null, and the profile step is then skipped.
                final String scopes = "oauth2:https://www.googleapis.com/auth/youtube.force-ssl https://www.googleapis.com/auth/plus.login";
                String token = null;

                try {
                    token = GoogleAuthUtil.getToken(this.context, userAccount, scopes);
                } catch (Exception ignored) {
                }

                if(token != null && token.length() > 0) {
                    // The token, the sign-in state and the account are stored on the app before
                    // the profile task is built, so that task can read the account back with
                    // getYouTubeAccount.
                    app.setYouTubeToken(token);
                    app.markYouTubeSignedIn();
                    app.setYouTubeAccount(userAccount);

                    // load the signed-in account's profile
                    profileTask = this.buildProfileTask(app, token);
                }
            }

            // used to contain and process our loading.
            ExecutorService executor = Executors.newFixedThreadPool(4);

            // execute our tasks.
            if(profileTask != null) {
                executor.execute(profileTask);
            } else {
                // With no profile task, profileDone is true before the category tasks start, so
                // checkComplete can post as soon as both category flags are set.
                this.profileDone = true;
            }

            // execute our tasks.
            executor.execute(categoriesTask);
            executor.execute(guideTask);
            // shutdown lets the queued tasks finish but accepts no new ones. run returns without
            // waiting, and the result arrives only through the handler.
            executor.shutdown();
        }
    }

    /**
     * profileDone is set even when the request or parse fails, so a missing profile never blocks
     * or fails the load.
     */
    private Runnable buildProfileTask(final ExtendedApp app, final String token) {
        return new Runnable() {
            @Override
            public void run() {
                if(app != null && token != null) {
                    ChannelJsonCodec.AccountInfo info;
                    // Uses the token passed in for this one request, not one read back from the
                    // app.
                    ChannelJsonCodec.ApiResponse response = ChannelJsonCodec.execute(AppSectionsState.getApiBase() + "/plus/v1/people/me", new ChannelJsonCodec.ApiResponse(), token);

                    if(response != null && response.body != null) {
                        info = ChannelJsonCodec.parseAccountInfo(response.body);

                        if (info != null) {
                            // The email comes from the account that run stored on the app, not
                            // from the response.
                            info.email = app.getYouTubeAccount();
                            app.setYouTubeProfile(info);
                        }
                    }
                }

                CategoryLoader.this.profileDone = true;
                CategoryLoader.this.checkComplete();
            }
        };
    }

    /**
     * The body of a 2xx answer to a GET with the API key, or null.
     */
    private static String fetch(String url) {
        // Passing null sends no OAuth token, because the key is already in the URL. A 304 or a 404
        // gives null, which the category tasks report as a fetch failure.
        ChannelJsonCodec.ApiResponse response = ChannelJsonCodec.execute(url, new ChannelJsonCodec.ApiResponse(), null);
        return (response != null && response.responseCode > 199 && response.responseCode < 300) ? response.body : null;
    }

    /**
     * Receives the loaded HomeData, or null after a failure, on the handler's thread.
     */
    public interface LoadCallback {
        void onResult(ChannelJsonCodec.HomeData loadTask);
    }
}
