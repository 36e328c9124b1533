/*
 * Video list adapter that fetches further subscription pages using the access token stored on the
 * application object. loadNextPage records the page being shown, then builds a YouTubeFeedLoader
 * with that token and the listener field. Only in mode 1 does it request the next page. The
 * listener refreshes the base adapter with the loaded page, or, on failure, with a page that holds
 * only the items already shown.
 */
package com.brivevio.tvlink.youtube.loader;

import android.content.Context;
import android.os.Handler;

import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.hqcp.adapters.HQCPVideoAdapter;
import com.brivevio.tvlink.hqcp.fragment.BaseHqcpFragment;
import com.brivevio.tvlink.youtube.api.ChannelJsonCodec;
import com.brivevio.tvlink.youtube.request.YouTubeFeedLoader;

import java.util.concurrent.ExecutorService;

public class SubscriptionAdapter extends HQCPVideoAdapter {

    private final Context appContext;
    private final String accessToken;
    private final ChannelJsonCodec.FavouriteIds favouriteIds;
    private final ExecutorService executor;
    private final Handler handler;
    /**
     * Set by each loadNextPage before the loader is created, so onFailure can read the items that
     * were on screen.
     */
    private ChannelJsonCodec.FeedPage shown;
    private final byte mode;

    /**
     * Success and failure both end in refresh; failure passes the shown list without a token.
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
            // Only items are copied into kept, so its other fields keep their default values,
            // including the next-page token.
            kept.items = shown.items;
            refresh(kept);
        }
    };

    public SubscriptionAdapter(final ExecutorService executor, final Handler handler,
                               final Context context,
                               final ChannelJsonCodec.FeedPage feedPage,
                               final BaseHqcpFragment.ContentListener contentListener, final byte mode,
                               final ChannelJsonCodec.FavouriteIds account) {
        super(context, feedPage, contentListener);
        this.appContext = context;
        // The access token is read once. The application context must be an ExtendedApp, or the cast
        // throws.
        this.accessToken = ((ExtendedApp) context.getApplicationContext()).getYouTubeToken();
        this.favouriteIds = account;
        this.mode = mode;
        this.executor = executor;
        this.handler = handler;
    }

    @Override
    public void loadNextPage(final String nextToken, final ChannelJsonCodec.FeedPage pageData) {
        this.shown = pageData;
        final YouTubeFeedLoader loader = new YouTubeFeedLoader(this.appContext, this.accessToken, this.listener);

        // Any other mode fetches nothing, so neither callback runs and refresh is not called.
        if (mode == 1) {
            loader.fetchFeed((byte) 2, nextToken, pageData, false, favouriteIds, handler, executor);
        }
    }
}
