/*
 * Shelf adapter that pages through a single video list chosen at construction by mode and
 * typeCode. requestLoad builds a YoutubeFeedLoader around the listener field and starts it with a
 * request code picked from the mode. Mode 4 instead reads typeCode as a section type and resolves
 * a channel id and section from the application object. The listener stores each loaded page as
 * feedPage, so the next requestLoad passes that page along with the new token, and it passes the
 * page's token and items to updateItems; a failure passes two nulls. The shared cache,
 * favouriteIds, executor and handler go to every load.
 */
package com.brivevio.tvlink.youtube.loader;

import android.content.Context;
import android.os.Handler;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.cache.CacheStore;
import com.brivevio.tvlink.hqcp.adapters.HQCPBaseAdapter;
import com.brivevio.tvlink.hqcp.fragment.BaseHqcpFragment;
import com.brivevio.tvlink.hqcp.model.JsonMapper;
import com.brivevio.tvlink.youtube.api.ChannelJsonCodec;
import com.brivevio.tvlink.youtube.request.YoutubeFeedLoader;

import java.util.concurrent.ExecutorService;

public class ShelfAdapter extends HQCPBaseAdapter {

    /**
     * feedPage is replaced before the items are updated, so any request made from here on carries
     * the latest page.
     */
    private final YoutubeFeedLoader.Listener listener = new YoutubeFeedLoader.Listener() {
        @Override
        public void onLoaded(ChannelJsonCodec.FeedPage feedPage) {
            ShelfAdapter.this.feedPage = feedPage;
            updateItems(feedPage.nextPageToken, feedPage.items);
        }

        @Override
        public void onFailure() { ShelfAdapter.this.updateItems(null, null); }
    };

    /**
     * Starts as the constructor's page, which may be null, and is overwritten by each successful
     * load.
     */
    private ChannelJsonCodec.FeedPage feedPage;
    private final Context appContext;
    private final CacheStore cache;
    private final ChannelJsonCodec.FavouriteIds favouriteIds;
    private final byte mode;
    private final ExecutorService executor;
    private final Handler handler;
    private final String typeCode;
    /**
     * channelId and section stay null until a mode 4 load finds an ExtendedApp with channel
     * settings. After that they are reused without another lookup.
     */
    private String channelId;
    private JsonMapper.Section section;

    public ShelfAdapter(final Context context,
                        final ChannelJsonCodec.FeedPage feedPage,
                        final BaseHqcpFragment.ContentListener contentListener,
                        final byte mode, final String typeCode, final CacheStore cache,
                        final ChannelJsonCodec.FavouriteIds account,
                        final int width, final ExecutorService executor,
                        final Handler handler) {

        // With no initial page, the base adapter starts with no token and an empty item array
        // rather than null.
        super(context, (feedPage != null ? feedPage.nextPageToken : null),
                (feedPage != null ? feedPage.items : new JsonMapper.VideoItem[0]),
                contentListener, width);
        this.feedPage = feedPage;
        this.appContext = context;
        this.cache = cache;
        this.favouriteIds = account;
        this.typeCode = typeCode;
        this.mode = mode;
        this.executor = executor;
        this.handler = handler;
    }

    /**
     * Always reports unauthenticated.
     */
    @Override
    protected boolean isAuthenticated() {
        return false;
    }

    @Override
    protected int getRemoveIconRes() {
        // Drawable used for the remove action on items.
        return R.drawable.unsubscribe_youtube;
    }

    @Override
    public void requestLoad(String nextPage) {
        final YoutubeFeedLoader loader = new YoutubeFeedLoader(this.appContext, this.listener);

        // Modes 0 to 3 send typeCode itself as the key, with count 100 and request codes 1, 5, 4
        // and 2. Modes 6 to 8 send it with code 6 and counts 16, 15 and 21. Mode 5, and any value
        // outside 0 to 8, starts no load, so the listener is not called.
        if(this.mode == 0) {
            loader.startLoad(this.cache, (byte) 1, this.typeCode, 100,
                nextPage, this.feedPage, false, this.favouriteIds, true, this.executor, this.handler);
        } else if(this.mode == 1) {
            loader.startLoad(this.cache, (byte) 5, this.typeCode, 100,
                    nextPage, this.feedPage, false, this.favouriteIds, true, this.executor, this.handler);
        } else if(this.mode == 2) {
            loader.startLoad(this.cache, (byte) 4, this.typeCode, 100,
                    nextPage, this.feedPage, false, this.favouriteIds, true, this.executor, this.handler);
        } else if(this.mode == 3) {
            loader.startLoad(this.cache, (byte) 2, this.typeCode, 100,
                    nextPage, this.feedPage, false, this.favouriteIds, true, this.executor, this.handler);
        } else if(this.mode == 4) {
            loadTypedItems(loader, nextPage, this.feedPage);
        } else if(this.mode == 6) {
            loader.startLoad(this.cache, (byte) 6, this.typeCode, 16, nextPage, this.feedPage, false, this.favouriteIds, true, this.executor, this.handler);
        } else if(this.mode == 7) {
            loader.startLoad(this.cache, (byte) 6, this.typeCode, 15, nextPage, this.feedPage, false, this.favouriteIds, true, this.executor, this.handler);
        } else if(this.mode == 8) {
            loader.startLoad(this.cache, (byte) 6, this.typeCode, 21, nextPage, this.feedPage, false, this.favouriteIds, true, this.executor, this.handler);
        }
    }

    private void loadTypedItems(final YoutubeFeedLoader loader,
                                final String nextPage,
                                final ChannelJsonCodec.FeedPage feedPage) {

        // The lookup runs only while either value is missing. An application context that is not
        // an ExtendedApp makes the cast throw, and appSettings.channel must be non-null.
        if((this.channelId == null || this.section == null) && this.appContext != null) {
            final ExtendedApp appCtx = (ExtendedApp) this.appContext.getApplicationContext();

            if(appCtx != null) {
                final ChannelJsonCodec.AppSettings appSettings = appCtx.getYouTubeChannel();

                if(appSettings != null) {
                    this.channelId = appSettings.channel.id;
                    this.section = appCtx.getCurrentSection();
                }
            }
        }

        // Without a channel id, nothing is loaded and the listener does not fire.
        if(this.channelId != null) {
            // typeCode must be a decimal string that fits in a byte, or parseByte throws
            // NumberFormatException. For example, "14" gives typeValue 14 and takes the playlist
            // branch.
            final byte typeValue = Byte.parseByte(typeCode);

            // The mapping matches PlaylistListAdapter.fetchItems, with the stored channelId as the
            // key. Types 1 to 5 map to counts 9 to 13, types 8 to 13 map to counts 14 to 19, and
            // types 15 and 16 map to 21 and 22. Types 6 and 7 have no branch here and start
            // nothing.
            if(typeValue == 1) {
                loader.startLoad(this.cache, (byte) 6, this.channelId, 9,
                        nextPage, feedPage, false, this.favouriteIds, true, this.executor, this.handler);
            } else if(typeValue == 2) {
                loader.startLoad(this.cache, (byte) 6, this.channelId, 10,
                        nextPage, feedPage, false, this.favouriteIds, true, this.executor, this.handler);
            } else if(typeValue == 3) {
                loader.startLoad(this.cache, (byte) 6, this.channelId, 11,
                        nextPage, feedPage, false, this.favouriteIds, true, this.executor, this.handler);
            } else if(typeValue == 4) {
                loader.startLoad(this.cache, (byte) 6, this.channelId, 12,
                        nextPage, feedPage, false, this.favouriteIds, true, this.executor, this.handler);
            } else if(typeValue == 5) {
                loader.startLoad(this.cache, (byte) 6, this.channelId, 13,
                        nextPage, feedPage, false, this.favouriteIds, true, this.executor, this.handler);
            } else if(typeValue == 8) {
                loader.startLoad(this.cache, (byte) 6, this.channelId, 14,
                        nextPage, feedPage, false, this.favouriteIds, true, this.executor, this.handler);
            } else if(typeValue == 9) {
                loader.startLoad(this.cache, (byte) 6, this.channelId, 15,
                        nextPage, feedPage, false, this.favouriteIds, true, this.executor, this.handler);
            } else if(typeValue == 10) {
                loader.startLoad(this.cache, (byte) 6, this.channelId, 16,
                        nextPage, feedPage, false, this.favouriteIds, true, this.executor, this.handler);
            } else if(typeValue == 11) {
                loader.startLoad(this.cache, (byte) 6, this.channelId, 17,
                        nextPage, feedPage, false, this.favouriteIds, true, this.executor, this.handler);
            } else if(typeValue == 12) {
                loader.startLoad(this.cache, (byte) 6, this.channelId, 18,
                        nextPage, feedPage, false, this.favouriteIds, true, this.executor, this.handler);
            } else if(typeValue == 13) {
                loader.startLoad(this.cache, (byte) 6, this.channelId, 19,
                        nextPage, feedPage, false, this.favouriteIds, true, this.executor, this.handler);
            } else if(typeValue == 14) {

                // Type 14 needs a stored section with at least one playlist, whose first id
                // becomes the key for request code 4. Without one, no load starts.
                if(this.section != null && this.section.playlists != null && this.section.playlists.length > 0) {
                    loader.startLoad(this.cache, (byte) 4, this.section.playlists[0],
                            100,
                            nextPage, feedPage, false, this.favouriteIds, true, this.executor, this.handler);
                }
            } else if(typeValue == 15) {
                loader.startLoad(this.cache, (byte) 6, this.channelId, 21,
                    nextPage, feedPage, false, this.favouriteIds, true, this.executor, this.handler);
            } else if(typeValue == 16) {
                loader.startLoad(this.cache, (byte) 6, this.channelId, 22,
                    nextPage, feedPage, false, this.favouriteIds, true, this.executor, this.handler);
            }
        }
    }

}
