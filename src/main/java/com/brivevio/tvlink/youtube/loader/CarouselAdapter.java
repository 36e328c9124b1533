/*
 * Adapter for a row of carousel items that fetches a short video list for each item when the base
 * adapter asks for one. onLoadItem prepares a YoutubeFeedLoader limited to three results and keyed
 * by the item's subtitle, then gets a task from it and runs that task on the shared executor. The
 * task reports through a callback that posts to the handler. There, thumbnails from the result are
 * saved on the application object, and the items are passed to onItemResult for the same position.
 * The caller supplies the cache, favouriteIds, executor and handler, and every load shares them.
 */
package com.brivevio.tvlink.youtube.loader;

import android.content.Context;
import android.os.Handler;

import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.cache.CacheStore;
import com.brivevio.tvlink.hqcp.adapters.HqcpChannelsAdapter;
import com.brivevio.tvlink.hqcp.fragment.BaseHqcpFragment;
import com.brivevio.tvlink.hqcp.model.HqcpCallbacks;
import com.brivevio.tvlink.hqcp.model.JsonMapper;
import com.brivevio.tvlink.youtube.api.ChannelJsonCodec;
import com.brivevio.tvlink.youtube.request.YoutubeFeedLoader;

import java.util.concurrent.ExecutorService;

/**
 * Owns carousel item loading. Triggers YoutubeFeedLoader fetches and
 * delivers results via onItemResult inherited from HqcpChannelsAdapter.
 */
public class CarouselAdapter extends HqcpChannelsAdapter {

    /**
     * Used both to build loaders and to reach the ExtendedApp that stores the thumbnails.
     */
    private final Context appContext;
    private final CacheStore cache;
    private final ChannelJsonCodec.FavouriteIds favouriteIds;
    private final Handler handler;
    private final ExecutorService executor;

    public CarouselAdapter(final ExecutorService executor, final Handler handler,
                           final Context context,
                           final ChannelItem[] items,
                           final BaseHqcpFragment.ContentListener contentListener,
                           final CacheStore cache,
                           final ChannelJsonCodec.FavouriteIds account,
                           final BaseHqcpFragment.ActionCallback actionCallback) {
        super(context, items, contentListener, actionCallback);

        this.executor = executor;
        this.handler = handler;
        this.appContext = context;
        this.cache = cache;
        // The constructor argument named account is kept as favouriteIds and passed to every
        // loader and task.
        this.favouriteIds = account;
    }

    // store thumbnails on the application context, keyed by channel id
    private void storeThumbnails(final JsonMapper.VideoItem[] items) {

        // A null array or context stores nothing. Null entries, and entries without a channel id
        // or default thumbnail, are skipped one by one, so a partial list still stores what it
        // can.
        if(items != null  && this.appContext !=null) {
            final ExtendedApp appCtx = (ExtendedApp) this.appContext.getApplicationContext();

            if(appCtx != null) {

                for(final JsonMapper.VideoItem item : items) {

                    if(item != null && item.channelId != null && item.defaultThumb != null) {
                        // If the same channelId appears more than once, each entry is passed on in
                        // order. Which thumbnail remains is decided by putChannelThumbnail.
                        appCtx.putChannelThumbnail(item.channelId, item.defaultThumb);
                    }
                }
            }
        }
    }

    @Override
    public void onLoadItem(final int position, ChannelItem item) {
        // No listener is given, because this method receives results only through the callback
        // passed to createTask below.
        final YoutubeFeedLoader loader = new YoutubeFeedLoader(this.appContext, null);
        loader.setMaxResults(3);
        // The item's subtitle is the key sent with request code 5, and no page token or previous
        // page is passed, so each item loads a fresh first page.
        loader.startLoad(this.cache, (byte) 5, item.subtitle, 0, null, null, true, this.favouriteIds, true, null, null);

        // Both paths post to the handler, so onItemResult runs on the handler's thread. With a
        // null handler the position never receives a result.
        final HqcpCallbacks.YoutubeCallback callback = new HqcpCallbacks.YoutubeCallback() {
            @Override
            public void onYoutubeLoaded(final ChannelJsonCodec.FeedPage feedPage) {

                if(CarouselAdapter.this.handler != null) {
                    CarouselAdapter.this.handler.post(new Runnable() {
                        @Override
                        public void run() {

                            // A null page posts nothing further, so the position keeps the null
                            // result from onLoadFailed. Thumbnails are stored before onItemResult
                            // runs, so they are already in place when the items arrive.
                            if(feedPage != null) {
                                CarouselAdapter.this.storeThumbnails(feedPage.items);
                                CarouselAdapter.this.onItemResult(position, feedPage.items);
                            }
                        }
                    });
                }
            }

            @Override
            public void onLoadFailed() {
                if(CarouselAdapter.this.handler != null) {
                    CarouselAdapter.this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A failure reports null items for this position.
                            CarouselAdapter.this.onItemResult(position, null);
                        }
                    });
                }
            }
        };

        final Runnable loaderTask = loader.createTask(this.cache, callback, this.favouriteIds);

        // If createTask returns null or no executor was given, nothing runs and the callback never
        // fires.
        if(loaderTask != null && executor != null) {
            executor.execute(loaderTask);
        }
    }
}
