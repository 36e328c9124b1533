/*
 * Shows the comment list of a playing item and fetches further comment pages on demand. The
 * constructor fills the base adapter with the first page's comments and keeps that page in video.
 * loadMore starts a YoutubeFeedLoader with video's page token. The shared listener then replaces
 * video with the page it gets back and hands its comments and token to updateComments, so each
 * call asks for the page after the last one received.
 */
package com.brivevio.tvlink.youtube.player.adapters;

import android.content.Context;
import android.os.Handler;

import com.brivevio.tvlink.cache.CacheStore;
import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.hqcp.adapters.HQCPCommentsAdapter;
import com.brivevio.tvlink.hqcp.model.JsonMapper;
import com.brivevio.tvlink.hqcp.player.BaseHQCPPlayerActivity;
import com.brivevio.tvlink.hqcp.player.views.PlayerHeaderViewHolder.PlayerHeaderListener;
import com.brivevio.tvlink.youtube.api.ChannelJsonCodec.FavouriteIds;
import com.brivevio.tvlink.youtube.api.ChannelJsonCodec.FeedPage;
import com.brivevio.tvlink.youtube.request.YoutubeFeedLoader;

import java.util.concurrent.ExecutorService;

/**
 * comments sub class to dynamically
 * load more comments.
 */
public class YoutubeCommentsAdapter extends HQCPCommentsAdapter {

    private final CacheStore cache;
    private final ExecutorService executor;
    private final Handler handler;
    private final Context context;
    private final BaseHQCPPlayerActivity.NowPlaying nowPlaying;
    private final FavouriteIds favouriteIds;
    /**
     * The latest page received; its nextPageToken drives the next loadMore. Because onLoaded
     * assigns it before the null check, a null result clears it and stops further loading.
     */
    private FeedPage video;
    private final YoutubeFeedLoader.Listener listener = new YoutubeFeedLoader.Listener() {
        @Override
        public void onLoaded(final FeedPage feedPage) {
            video = feedPage;
            if (feedPage != null) {
                updateComments(feedPage.comments, feedPage.nextPageToken);
            } else {
                onFailure();
            }
        }

        @Override
        public void onFailure() {
            // A failure reported directly leaves video unchanged, so a later loadMore sends the
            // same token again.
            updateComments(null, null);
        }
    };

    /**
     * constructor
     *
     * @param context          current context
     * @param feed             feed page
     * @param nowPlaying       now playing item
     * @param accentColor      accent color
     * @param commentListener  comment listener
     * @param playerListener   player header listener
     */
    public YoutubeCommentsAdapter(final ExecutorService executor,
                                  final Handler handler,
                                  final Context context,
                                  final FeedPage feed,
                                  final String videoId,
                                  final BaseHQCPPlayerActivity.NowPlaying nowPlaying,
                                  final int maxResults,
                                  final boolean optionsExpanded, final int accentColor,
                                  final boolean replyingEnabled,
                                  final JsonMapper.ChannelInfo userPicture,
                                  final CommentListener commentListener,
                                  final PlayerHeaderListener playerListener,
                                  final boolean adsSupported) {

        // feed must not be null, because its comments are read for the base adapter before any
        // field is set.
        super(context, feed.comments, videoId, nowPlaying, maxResults, optionsExpanded, accentColor,
                replyingEnabled, userPicture, adsSupported);
        this.setListener(commentListener);
        this.executor = executor;
        this.handler = handler;
        this.setPlayerListener(playerListener);
        this.video = feed;
        this.context = context;
        this.nowPlaying = nowPlaying;
        // The application object must be an ExtendedApp, or the cast throws; the cache and
        // favourites come from it rather than from the caller.
        final ExtendedApp app = (ExtendedApp) context.getApplicationContext();
        this.cache = app.getYouTubeCacheStore();
        this.favouriteIds = app.getYouTubeFavourites();
    }

    /**
     * method that fires when we reach the end of the comments list
     */
    @Override
    protected void loadMore() {
        // Nothing is requested without a non-empty page token, or without a playing item whose
        // subtitle is set, since the subtitle is sent as the item id.
        if (this.video != null && this.video.nextPageToken != null && this.video.nextPageToken.length() > 0 &&
                this.nowPlaying != null && this.nowPlaying.subtitle != null) {

            final YoutubeFeedLoader loader;
            // The arguments match the first-page request in YoutubeMultiPageFragment.loadPage,
            // except that the current token and page are passed instead of nulls.
            loader = new YoutubeFeedLoader(this.context, this.listener);
            loader.startLoad(this.cache, (byte) 26,
                    this.nowPlaying.subtitle, 28, this.video.nextPageToken,
                    this.video, false, this.favouriteIds, true, this.executor, this.handler);
        }
    }
}
