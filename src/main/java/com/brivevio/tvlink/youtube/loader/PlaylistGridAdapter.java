/*
 * Grid adapter for a channel's feed that loads further pages whenever the base adapter calls
 * loadPage. Each call builds a YoutubeFeedLoader around the listener field, which passes the
 * loaded page, or null on failure, to updateFeed. The channel id is taken from the constructor's
 * channelInfo and is also returned by getChannelId.
 */
package com.brivevio.tvlink.youtube.loader;

import android.content.Context;
import android.os.Handler;

import com.brivevio.tvlink.cache.CacheStore;
import com.brivevio.tvlink.hqcp.adapters.BaseHqcpAdapter;
import com.brivevio.tvlink.hqcp.fragment.BaseHqcpFragment;
import com.brivevio.tvlink.hqcp.model.JsonMapper;
import com.brivevio.tvlink.youtube.api.ChannelJsonCodec;
import com.brivevio.tvlink.youtube.request.YoutubeFeedLoader;

import java.util.concurrent.ExecutorService;

public class PlaylistGridAdapter extends BaseHqcpAdapter {

    private final Context appContext;
    private final String channelId;
    private final ChannelJsonCodec.FavouriteIds favouriteIds;
    private final CacheStore cache;
    private final ExecutorService executor;
    private final Handler handler;

    /**
     * One listener serves every page request, so results from overlapping loads all go to
     * updateFeed in the order they arrive.
     */
    private final YoutubeFeedLoader.Listener listener = new YoutubeFeedLoader.Listener() {
        @Override
        public void onLoaded(ChannelJsonCodec.FeedPage feedPage) {
            updateFeed(feedPage);
        }

        @Override
        public void onFailure() { updateFeed(null); }
    };

    public PlaylistGridAdapter(final ExecutorService executor, final Handler handler,
                               final Context context,
                               final ChannelJsonCodec.FeedPage feedPage,
                               final ChannelJsonCodec.ActivityItem[] itemGroups,
                               final BaseHqcpFragment.ContentListener contentListener,
                               final JsonMapper.ChannelInfo channelInfo,
                               final ChannelJsonCodec.FavouriteIds account,
                               final CacheStore cache) {

        super(context, feedPage, itemGroups, contentListener, channelInfo);
        this.executor = executor;
        this.handler = handler;
        this.appContext = context;
        // channelInfo must not be null, because its id is read here at construction.
        this.channelId = channelInfo.id;
        this.favouriteIds = account;
        this.cache = cache;
    }

    @Override
    protected void loadPage(final String nextToken, final ChannelJsonCodec.FeedPage pageData) {
        // A new loader is built for each page; no loader is reused.
        final YoutubeFeedLoader loader = new YoutubeFeedLoader(this.appContext, listener);

        // Only the token and the previous page vary between calls. The cache, request code,
        // channel id, count and favouriteIds stay fixed for the adapter's lifetime.
        loader.startLoad(this.cache, (byte) 6, this.channelId, 23,
                nextToken, pageData, false, this.favouriteIds, true, executor, handler);
    }

    @Override
    protected String getChannelId() {
        // Returns the id captured at construction, the same one sent with every page request.
        return channelId;
    }

}
