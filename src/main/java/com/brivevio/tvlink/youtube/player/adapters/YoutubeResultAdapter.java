/*
 * Lists result videos for the player and, depending on the mode handed to applyMode, fetches their
 * next page. The constructor takes items and page token from a FeedPage when one is given, and
 * otherwise takes a plain array with no token. Mode 2 pages through the results tied to the
 * playing item's subtitle, and mode 1 through those tied to videoKey. Both send video's token, and
 * the listener swaps video for each page it gets and passes the items on to updateItems.
 */
package com.brivevio.tvlink.youtube.player.adapters;

import android.content.Context;
import android.os.Handler;

import com.brivevio.tvlink.cache.CacheStore;
import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.hqcp.model.JsonMapper;
import com.brivevio.tvlink.hqcp.player.BaseHQCPPlayerActivity;
import com.brivevio.tvlink.hqcp.player.adapters.ResultListAdapter;
import com.brivevio.tvlink.youtube.api.ChannelJsonCodec.FavouriteIds;
import com.brivevio.tvlink.youtube.api.ChannelJsonCodec.FeedPage;
import com.brivevio.tvlink.youtube.request.YoutubeFeedLoader;

import java.util.concurrent.ExecutorService;

/**
 * extension of result list adapter
 */
public class YoutubeResultAdapter extends ResultListAdapter {

    private final CacheStore cache;
    private final ExecutorService executor;
    private final Context context;
    private final Handler handler;
    private final String videoKey;
    private final FavouriteIds favouriteIds;
    private final YoutubeFeedLoader.Listener listener;
    private final BaseHQCPPlayerActivity.NowPlaying nowPlaying;
    /**
     * Only set from a page, so an adapter built from a bare array has none and applyMode never
     * loads for it.
     */
    private FeedPage video;

    /**
     * constructor
     *
     * @param context   current context
     * @param mode      playing mode
     * @param videoKey  key used when loading more results in mode 1
     * @param backColor background color
     */
    public YoutubeResultAdapter(final ExecutorService executor,
                                final Handler handler,
                                final Context context,
                                final byte mode,
                                final JsonMapper.VideoItem[] videos,
                                final FeedPage data,
                                final BaseHQCPPlayerActivity.NowPlaying nowPlaying,
                                final int backColor,
                                final BaseHQCPPlayerActivity.PlayerControls marker,
                                final String videoKey) {

        // When data is given, videos is ignored.
        super(context, mode, data != null ? data.items : videos, data != null ? data.nextPageToken : null,
                backColor, marker);
        listener = new YoutubeFeedLoader.Listener() {
            @Override
            public void onLoaded(final FeedPage feedPage) {
                if (feedPage != null) {
                    video = feedPage;
                    updateItems(feedPage.items, feedPage.nextPageToken);
                } else {
                    // A null result clears video, which stops paging in both modes. A direct
                    // failure keeps video, so the same token is sent again next time.
                    video = null;
                    onFailure();
                }
            }

            @Override
            public void onFailure() {
                updateItems(null, null);
            }
        };
        this.executor = executor;
        this.handler = handler;
        this.context = context;
        this.video = data;
        final ExtendedApp app = (ExtendedApp) context.getApplicationContext();
        this.cache = app.getYouTubeCacheStore();
        this.favouriteIds = app.getYouTubeFavourites();
        this.nowPlaying = nowPlaying;
        this.videoKey = videoKey;
    }

    /**
     * method that loads more results
     * for the specified mode
     *
     * @param desiredMode playing mode
     */
    @Override
    protected void applyMode(final byte desiredMode) {
        // Mode 2 needs the playing item's subtitle and a non-empty token. Example: a page with
        // token A loads the next page; if that page holds token B, the following call sends B;
        // once a page comes without a token, calls do nothing.
        if (desiredMode == 2 && this.nowPlaying != null &&
                this.nowPlaying.subtitle != null &&
                this.context != null && this.video != null &&
                this.video.nextPageToken != null && this.video.nextPageToken.length() > 0) {

            final YoutubeFeedLoader loader;
            loader = new YoutubeFeedLoader(this.context, this.listener);
            loader.startLoad(this.cache, (byte) 26,
                    this.nowPlaying.subtitle, 30,
                    this.video.nextPageToken, this.video, false, this.favouriteIds, true,
                    this.executor, this.handler);
        }
        else if (desiredMode == 1 && this.context != null &&
                this.videoKey != null && this.videoKey.length() > 0 && this.video != null &&
                this.video.nextPageToken != null && this.video.nextPageToken.length() > 0) {

            final YoutubeFeedLoader loader;
            loader = new YoutubeFeedLoader(this.context, this.listener);
            loader.startLoad(this.cache, (byte) 4,
                    this.videoKey, 100,
                    this.video.nextPageToken, this.video, false, this.favouriteIds, true, this.executor,
                    this.handler);
        }
    }

    /**
     * method invoked to resolve the
     * active play mode
     *
     * @param api extended app
     * @return resolved mode
     */
    @Override
    protected byte resolveMode(final ExtendedApp api) {
        // Without an app object, mode 0 is used.
        return api != null ? api.getYouTubeMode() : (byte) 0;
    }
}
