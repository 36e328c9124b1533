/*
 * A comments list adapter that starts its base adapter with the comments of an initial feed page
 * and fetches further pages on demand. When the base calls loadMore, a new YoutubeFeedLoader is
 * started with the page's next token and the now-playing item's uploadDate. The loader is also
 * given the shared cache, favouriteIds, executor and handler. Its result comes back through the
 * listener field, which passes the comments and new token to updateComments, or two nulls on
 * failure.
 */
package com.brivevio.tvlink.youtube.loader;

import android.content.Context;
import android.os.Handler;

import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.cache.CacheStore;
import com.brivevio.tvlink.hqcp.adapters.HQCPCommentsAdapter;
import com.brivevio.tvlink.hqcp.model.JsonMapper;
import com.brivevio.tvlink.hqcp.player.BaseHQCPPlayerActivity;
import com.brivevio.tvlink.youtube.api.ChannelJsonCodec;
import com.brivevio.tvlink.youtube.request.YoutubeFeedLoader;

import java.util.concurrent.ExecutorService;

public class CardAdapter extends HQCPCommentsAdapter {

    private final ExecutorService executor;
    private final Handler handler;
    private final Context appContext;
    private final ChannelJsonCodec.FeedPage feedPage;
    private final CacheStore cache;
    private final ChannelJsonCodec.FavouriteIds favouriteIds;
    private final BaseHQCPPlayerActivity.NowPlaying nowPlaying;

    /**
     * One listener serves every loader this adapter starts. A null page is handled exactly like a
     * failure, so updateComments receives either both values from the page or two nulls.
     */
    private final YoutubeFeedLoader.Listener listener = new YoutubeFeedLoader.Listener() {
        @Override
        public void onLoaded(ChannelJsonCodec.FeedPage feedPage) {
            if(feedPage != null) {
                updateComments(feedPage.comments, feedPage.nextPageToken);
            } else {
                onFailure();
            }
        }

        @Override
        public void onFailure() {
            updateComments(null, null);
        }
    };

    public CardAdapter(final ExecutorService executor, final Handler handler,
                       final Context context,
                       final ChannelJsonCodec.FeedPage feedPage,
                       final String upNextTitle,
                       final BaseHQCPPlayerActivity.NowPlaying nowPlaying,
                       final int videoCardWidth, final boolean autoPlay, final int loadingColor,
                       final boolean defaultAuthenticated, final JsonMapper.ChannelInfo channelInfo,
                       final CommentListener listener) {

        // With no initial page, the base adapter starts from null comments rather than an empty
        // array.
        super(context,
                (feedPage != null ? feedPage.comments : null),
                upNextTitle, nowPlaying,
                videoCardWidth, autoPlay, loadingColor,
                defaultAuthenticated, channelInfo, true);

        this.setCommentListener(listener);
        this.executor = executor;
        this.handler = handler;
        this.appContext = context;
        this.feedPage = feedPage;
        final ExtendedApp appCtx = (ExtendedApp) context.getApplicationContext();
        // The cache and favouriteIds come from the ExtendedApp, not from the caller. The cast
        // throws if the application is a different type.
        this.cache = appCtx.getYouTubeCacheStore();
        this.favouriteIds = appCtx.getYouTubeFavourites();
        this.nowPlaying = nowPlaying;
    }

    @Override
    protected void loadMore() {

        // A load needs a page, a non-empty next token, a now-playing item and its uploadDate. If
        // any of these is missing, the method returns without starting a loader, no listener
        // callback fires and updateComments is not called.
        if(feedPage != null && feedPage.nextPageToken != null && feedPage.nextPageToken.length() > 0 && nowPlaying != null && nowPlaying.uploadDate != null) {
            final YoutubeFeedLoader loader = new YoutubeFeedLoader(this.appContext, this.listener);
            // Each call builds a fresh loader. The request code, count and flags are fixed values,
            // while the cache, favouriteIds, executor and handler are the instances shared by the
            // whole adapter.
            loader.startLoad(this.cache, (byte) 6, nowPlaying.uploadDate,
                    27, feedPage.nextPageToken, feedPage,
                    false, this.favouriteIds, true, this.executor, this.handler);
        }
    }
}
