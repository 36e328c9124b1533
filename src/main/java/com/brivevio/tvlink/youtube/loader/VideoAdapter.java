package com.brivevio.tvlink.youtube.loader;

import android.content.Context;
import android.os.Handler;

import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.hqcp.adapters.HQCPActivityAdapter;
import com.brivevio.tvlink.hqcp.fragment.BaseHqcpFragment;
import com.brivevio.tvlink.youtube.api.ChannelJsonCodec;
import com.brivevio.tvlink.youtube.request.YouTubeFeedLoader;

import java.util.concurrent.ExecutorService;

/**
 * YouTube-specific video adapter that handles paginated loading via YouTubeFeedLoader.
 */
public class VideoAdapter extends HQCPActivityAdapter {

    private final Context appContext;
    private final String accessToken;
    private final ChannelJsonCodec.FavouriteIds favouriteIds;
    private final ExecutorService executor;
    private final Handler handler;
    private ChannelJsonCodec.FeedPage shown;

    /**
     * Success and failure both end in refresh; a failed fetch passes the shown list without a
     * next-page token, so the base adapter is refreshed either way.
     */
    private final YouTubeFeedLoader.FeedCallback listener = new YouTubeFeedLoader.FeedCallback() {
        @Override
        public void onSuccess(ChannelJsonCodec.FeedPage feedPage) {
            refresh(feedPage);
        }

        @Override
        public void onFailure() {
            // The shown list stays, without its loading row.
            ChannelJsonCodec.FeedPage kept = new ChannelJsonCodec.FeedPage();
            kept.activities = shown.activities;
            refresh(kept);
        }
    };

    public VideoAdapter(final ExecutorService executor, final Handler handler,
                       final Context context,
                       ChannelJsonCodec.FeedPage feedPage,
                       ChannelJsonCodec.ActivityItem[] items,
                       ChannelJsonCodec.AccountInfo accountInfo,
                       BaseHqcpFragment.ContentListener contentListener,
                       ChannelJsonCodec.FavouriteIds account,
                       int width) {

        super(context, feedPage, items, accountInfo, contentListener, width);
        this.appContext = context;
        // The access token is read once, here. The application context must be an ExtendedApp, or this
        // cast throws ClassCastException.
        this.accessToken = ((ExtendedApp) context.getApplicationContext()).getYouTubeToken();
        this.favouriteIds = account;
        this.executor = executor;
        this.handler = handler;
    }

    @Override
    protected void loadNextPage(String nextToken, ChannelJsonCodec.FeedPage pageData) {
        this.shown = pageData;
        // Each page request builds a new loader, and all of them share the one listener.
        final YouTubeFeedLoader loader = new YouTubeFeedLoader(this.appContext, this.accessToken, this.listener);

        // Every page is fetched with request code 0 and false. Only the token and the previous
        // page change between calls.
        loader.fetchFeed((byte) 0, nextToken, pageData, false, favouriteIds, handler, executor);
    }
}
