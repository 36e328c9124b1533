/*
 * Supplies further pages for the base playlist grid. loadMore starts a YouTubeFeedLoader fetch
 * with the stored access token, the latest page and the token given by the base class. The
 * callback posts the result to handler and answers through refreshItems. On success it first
 * stores the new page's items in the application object. On failure it redraws the last page
 * without a token.
 */
package com.brivevio.tvlink.youtube.adapter;

import android.content.Context;
import android.os.Handler;

import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.hqcp.callbacks2.ItemCallback;
import com.brivevio.tvlink.youtube.api.ChannelJsonCodec;
import com.brivevio.tvlink.youtube.request.YouTubeFeedLoader;

import java.util.concurrent.ExecutorService;

/**
 * Adapter for the signed-in account's playlists. Each further page is fetched with the stored access token.
 */
public class SearchAdapter extends BasePlaylistAdapter {

    /**
     * Bound to the thread that builds the adapter. Both callback results are posted here, so
     * refreshItems runs on that thread.
     */
    private final Handler handler = new Handler();
    private final ExecutorService executor;
    /**
     * Passed together with executor to every fetchFeed call in loadMore.
     */
    private final Handler resultHandler;
    /**
     * The latest page, used both for the next fetch and for redrawing after a failure.
     */
    private ChannelJsonCodec.FeedPage playlist;
    private final Context context;
    private final String accessToken;
    private final ChannelJsonCodec.FavouriteIds favouriteIds;

    //___________________________________________________________________________________________________
    public SearchAdapter(ExecutorService threadPool, Handler mainHandler, Context context, String accessToken, ChannelJsonCodec.FeedPage playlist,
                         ItemCallback listener, ChannelJsonCodec.FavouriteIds settings, int loadingColorId) {
        // The first page goes to the base constructor, which adds the footer when the page carries
        // a token.
        super(context, playlist.items, playlist.nextPageToken, listener, loadingColorId);
        this.context = context;
        this.playlist = playlist;
        this.favouriteIds = settings;
        this.accessToken = accessToken;
        this.executor = threadPool;
        this.resultHandler = mainHandler;
    }

    private final YouTubeFeedLoader.FeedCallback callback = new YouTubeFeedLoader.FeedCallback() {
        @Override
        public void onSuccess(final ChannelJsonCodec.FeedPage page) {

            // Stored at once, ahead of the posted refresh, so a failure on a later fetch redraws
            // this page.
            playlist = page;

            if (handler != null) {

                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        if (context != null) {
                            // Any exception while storing the playlists is swallowed, so
                            // refreshItems runs either way.
                            try {
                                ((ExtendedApp) context.getApplicationContext()).setMyPlaylists(page.items);
                            } catch (Exception ex) { }
                        }
                        refreshItems(page.nextPageToken, page.items);
                    }
                });
            }
        }

        @Override
        public void onFailure() {

            if (handler != null) {

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Failure keeps the shown list, drops the footer and clears the pending flag.
                        refreshItems(null, playlist.items);
                    }
                });
            }
        }
    };

    //___________________________________________________________________________________________________
    @Override
    public void loadMore(String pageToken) {

        YouTubeFeedLoader feed = new YouTubeFeedLoader(context, accessToken, callback);
        // Each call builds a new loader around the shared callback, using the token passed in by
        // the base adapter.
        feed.fetchFeed((byte) 3, pageToken, playlist, false, favouriteIds, resultHandler, executor);
    }

    //___________________________________________________________________________________________________
}
