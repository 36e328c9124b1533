/*
 * Supplies the YouTube account's playlists to the add-to-playlist picker, reading them from the
 * app-wide cache held by ExtendedApp. When onLayoutReady finds that cache null, it fetches up to
 * five feed pages on a one-off background thread, posts the result back through a Handler and then
 * calls initPages. isLoading reports true for as long as the cache is null. The
 * CachedPlaylistStore returned by getRemoteFragment reads the same cache, so the picker and its
 * store see one shared array.
 */
package com.brivevio.tvlink.youtube.channel;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.hqcp.fragment.AddToPlaylistFragment;
import com.brivevio.tvlink.hqcp.fragment.RemotePlaylistFragment;
import com.brivevio.tvlink.hqcp.model.JsonMapper.VideoItem;
import com.brivevio.tvlink.youtube.api.ChannelJsonCodec;
import com.brivevio.tvlink.youtube.request.YouTubeFeedLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Playlist picker backed by the app's getMyPlaylists; a null cache means loading is still in
 * progress.
 */
public class YoutubePlaylistSource extends AddToPlaylistFragment {

    /**
     * Created on the first getRemoteFragment call and reused after that.
     */
    private RemotePlaylistFragment store;

    /**
     * Bound to the Looper of the thread that constructs the fragment. The background task posts
     * deliverPlaylists through it so that initPages runs on that thread.
     */
    private final Handler uiHandler = new Handler();

    @Override
    public int getThemeColor() {
        return R.color.positive_red;
    }

    @Override
    public String getTitle(Resources r) {
        return r.getString(R.string.name_playlist, r.getString(R.string.home_item_youtube));
    }

    @Override
    public void onLayoutReady() {
        // context is an inherited field. Without it nothing is loaded and no pages are
        // initialised.
        if (context != null) {
            ExtendedApp app = (ExtendedApp) context.getApplicationContext();
            VideoItem[] items = app.getMyPlaylists();
            if (items != null) {
                // The items came from the cache, so updateCache is false and the cache is not
                // rewritten.
                deliverPlaylists(items, false);
            } else {
                final ExecutorService service = Executors.newSingleThreadExecutor();
                service.execute(createPlaylistsTask());
                // shutdown does not cancel the task just submitted. It lets the executor's single
                // thread end once that task finishes.
                service.shutdown();
            }
        }
    }

    /**
     * Both branches end in initPages. A null array clears the cache to null, which keeps isLoading
     * true afterwards. A non-null array is written back only when updateCache is set.
     */
    private void deliverPlaylists(VideoItem[] items, boolean updateCache) {
        if (context != null) {
            ExtendedApp app = (ExtendedApp) context.getApplicationContext();
            if (items != null) {
                if (updateCache) {
                    app.setMyPlaylists(items);
                }
                initPages();
            } else {
                app.setMyPlaylists(null);
                initPages();
            }
        }
    }

    @Override
    public byte getListType() {
        return 4;
    }

    @Override
    public boolean isLoading() {
        if (context != null) {
            ExtendedApp app = (ExtendedApp) context.getApplicationContext();
            VideoItem[] cache = app.getMyPlaylists();
            // Only null counts as loading, so a fetched empty array reads as loaded with no
            // playlists. Without a context this returns false.
            return cache == null;
        }
        return false;
    }

    @Override
    public RemotePlaylistFragment getRemoteFragment() {
        if (store == null) {
            store = new CachedPlaylistStore();
        }
        return store;
    }

    public static final class CachedPlaylistStore extends RemotePlaylistFragment {

        @Override
        public VideoItem[] loadPlaylists(Context context) {
            // Returns the shared cache as it is, so it gives null while a fetch is still running
            // or has failed.
            if (context != null) {
                ExtendedApp app = (ExtendedApp) context.getApplicationContext();
                return app.getMyPlaylists();
            } else {
                return null;
            }
        }

        @Override
        public byte[] getPrivacyTypes() {
            return ChannelJsonCodec.privacyTypes();
        }

        @Override
        public byte getAdapterMode() {
            return 0;
        }

        @Override
        public boolean isSelectable() {
            return false;
        }
    }

    private Runnable createPlaylistsTask() {
        return new Runnable() {
            @Override
            public void run() {
                // Runs on the worker thread and reads the context field at that moment, so a
                // context cleared in the meantime makes the fetch return null.
                final VideoItem[] r = fetchPlaylists(context);
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            deliverPlaylists(r, true);
                        }
                    });
                }
            }
            private VideoItem[] fetchPlaylists(Context context) {
                if (context != null) {
                    ExtendedApp app = (ExtendedApp) context.getApplicationContext();
                    String accessToken = app.getYouTubeToken();
                    ChannelJsonCodec.FavouriteIds user = app.getYouTubeFavourites();
                    if (accessToken != null && accessToken.length() > 0) {
                        YouTubeFeedLoader request = new YouTubeFeedLoader(context, accessToken);
                        // The first request uses type 3 with the favourites. Its prepared response
                        // object is what requestFeed executes.
                        request.fetchFeed((byte) 3, null, null, true, user, null, null);
                        ChannelJsonCodec.ApiResponse request2 = request.getResponse();
                        boolean more = true;
                        int j, iterations = 0;
                        // add results to list array to start with //
                        ArrayList<VideoItem> items = new ArrayList<>();
                        while (more) {
                            ChannelJsonCodec.FeedPage result2 = YouTubeFeedLoader.requestFeed(context,
                                    request2, null, "50", null, accessToken);
                            // A null, failed or empty page ends the loop, but the playlists
                            // gathered from earlier pages are kept.
                            if (result2 != null && !result2.failed &&
                                    result2.items != null && result2.items.length > 0) {
                                int count = result2.items.length;
                                items.addAll(Arrays.asList(result2.items).subList(0, count));
                                // request the next page with the page token //
                                if (result2.nextPageToken != null && result2.nextPageToken.length() != 0) {
                                    // The next page is built from the previous page's token and
                                    // the page itself, with no favourites passed this time.
                                    request.fetchFeed((byte) 3, result2.nextPageToken,
                                            result2, true, null,
                                            null, null);
                                    request2 = request.getResponse();
                                } else {
                                    more = false;
                                }
                            } else {
                                more = false;
                            }
                            iterations++;
                            // fetch at most five pages //
                            if (iterations >= 5) {
                                more = false;
                            }
                        }
                        // Copies the list into an array in fetch order. For example, pages of 4
                        // and 2 items with no further token give an array of 6.
                        j = items.size();
                        VideoItem[] r = new VideoItem[j];
                        for (int i = 0; i < j; i++) {
                            r[i] = items.get(i);
                        }
                        // The cache is written here on the worker thread. deliverPlaylists writes
                        // the same array again on the handler thread because updateCache is true
                        // there.
                        app.setMyPlaylists(r);
                        return r;
                    }
                }
                // Returns null with no context or an empty token; deliverPlaylists then stores
                // null in the cache.
                return null;
            }
        };
    }
}
