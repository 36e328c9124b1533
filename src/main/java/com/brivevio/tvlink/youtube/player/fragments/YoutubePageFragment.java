/*
 * Fills a player page with a result list chosen by mode. Modes 0 and 1 build a
 * YoutubeResultAdapter at once from video arrays held by the application object. Mode 2 starts a
 * YoutubeFeedLoader for the playing item and builds the adapter in showFeedPage once the page
 * arrives. For mode 1 with a selection token and key, convertFormats copies the array into a
 * FeedPage so the adapter can fetch further pages with the key. loadPage relies on the cache,
 * favourites and accent color that onAttach stores.
 */
package com.brivevio.tvlink.youtube.player.fragments;

import android.content.Context;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.cache.CacheStore;
import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.hqcp.model.JsonMapper;
import com.brivevio.tvlink.hqcp.player.BaseHQCPPlayerActivity;
import com.brivevio.tvlink.hqcp.player.fragments.LoadablePageFragment;
import com.brivevio.tvlink.youtube.api.ChannelJsonCodec.FavouriteIds;
import com.brivevio.tvlink.youtube.api.ChannelJsonCodec.FeedPage;
import com.brivevio.tvlink.youtube.api.ChannelJsonCodec.VideoItem;
import com.brivevio.tvlink.youtube.player.adapters.YoutubeResultAdapter;
import com.brivevio.tvlink.youtube.request.YoutubeFeedLoader;
import com.brivevio.tvlink.util.ViewHelper;

/**
 * override of base player page fragment
 */
public class YoutubePageFragment extends LoadablePageFragment {

    /**
     * Resolved once in onAttach and given to every adapter made here.
     */
    private int accentColor;
    private CacheStore cache;
    private FavouriteIds favouriteIds;
    /**
     * Failure goes through showFeedPage with null, which ends the loading state.
     */
    private final YoutubeFeedLoader.Listener feedListener = new YoutubeFeedLoader.Listener() {
        @Override
        public void onLoaded(final FeedPage feedPage) {
            showFeedPage(feedPage);
        }

        @Override
        public void onFailure() {
            showFeedPage(null);
        }
    };

    /**
     * method that resolves the accent color
     * and the app services
     *
     * @param context current context
     */
    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        this.accentColor = ViewHelper.getColorCompat(context.getResources(),
                R.color.primary_red);
        final ExtendedApp api = (ExtendedApp) context.getApplicationContext();
        this.cache = api.getYouTubeCacheStore();
        this.favouriteIds = api.getYouTubeFavourites();
    }

    /**
     * method that fires to evaluate whether a
     * specific mode is supported.
     *
     * @param pageType target page type
     * @return if the pagetype is supported
     */
    @Override
    protected boolean supportsMode(final byte pageType) {
        // Only mode 2 counts as supported here, although loadPage also builds lists for modes 0
        // and 1.
        return pageType == 2;
    }

    /**
     * method that loads videos
     * for the specified mode
     *
     * @param desiredMode playing mode
     */
    @Override
    protected void loadPage(final byte desiredMode,
                            final BaseHQCPPlayerActivity.NowPlaying config) {

        // Without a context, nothing is loaded and no adapter is shown.
        if (this.context != null) {
            if (desiredMode == 1 || desiredMode == 0) {
                final ExtendedApp api = (ExtendedApp) this.context.getApplicationContext();
                final JsonMapper.VideoItem[] videos;

                final String title = api.getSelectionToken();
                final String key = api.getSelectionKey();

                // Mode 1 reads the source array when the app's YouTube mode is 1 and the item
                // array otherwise; mode 0 reads the queue.
                if (desiredMode == 1) {
                    if (api.getYouTubeMode() == 1) {
                        videos = api.getYouTubeSource();
                    } else {
                        videos = api.getYouTubeItems();
                    }
                } else {
                    videos = api.getYouTubeQueue();
                }
                // A null array leaves the page as it is; no adapter is built.
                if (videos != null) {
                    // Both the selection token and the key must be present to page. If either is
                    // missing, mode 1 falls back to a plain array adapter, the same as mode 0.
                    if (desiredMode == 1 &&
                            title != null && key != null) {
                        final FeedPage data = new FeedPage();
                        data.items = convertFormats(videos);
                        // The selection token is stored as the page token, so the adapter's first
                        // mode 1 load sends it together with the key.
                        data.nextPageToken = title;
                        final YoutubeResultAdapter adapter;
                        // Passing a page rather than an array gives the adapter a token to
                        // continue from, and key becomes its videoKey for mode 1 loads. No playing
                        // item is passed, so mode 2 paging cannot start from this adapter.
                        adapter = new YoutubeResultAdapter(this.executor, this.handler,
                                this.context, desiredMode,
                                null, data, null,
                                this.accentColor, this.activityCallback, key);
                        super.showAdapter(adapter);
                    } else {
                        final YoutubeResultAdapter adapter;
                        // Built from the bare array with no page and no key, so the adapter has no
                        // token and applyMode loads nothing more for it.
                        adapter = new YoutubeResultAdapter(this.executor, this.handler,
                                this.context, desiredMode,
                                videos, null, null,
                                this.accentColor, this.activityCallback, null);
                        super.showAdapter(adapter);
                    }
                }
            }
            else if (desiredMode == 2 && config != null) {
                final YoutubeFeedLoader loader;
                loader = new YoutubeFeedLoader(this.context, this.feedListener);
                // This is the same request as YoutubeResultAdapter's mode 2 paging, but with no
                // token and no previous page, so it fetches the first page.
                loader.startLoad(this.cache, (byte) 26,
                        config.subtitle, 30, null, null,
                        false, this.favouriteIds, true, this.executor, this.handler);
            }
        }
    }

    /**
     * method that copies the given items
     * into youtube video items
     *
     * @param data original data
     * @return youtube video item array data
     */
    private static VideoItem[] convertFormats(final JsonMapper.VideoItem[] data) {
        // Each source element becomes a new VideoItem with the same field values, and object
        // fields share the same references. A null element still yields a blank item, so length
        // and positions are kept: [a, null] gives [copy of a, blank item]. A null array gives
        // null.
        final VideoItem[] results;
        if (data != null) {
            final int count = data.length;
            results = new VideoItem[count];
            for (int i = 0; i < count; i++) {
                results[i] = new VideoItem();
                final JsonMapper.VideoItem passed = data[i];
                if (passed != null) {
                    results[i].type = passed.type;
                    results[i].subType = passed.subType;
                    results[i].tertiaryType = passed.tertiaryType;
                    results[i].privacy = passed.privacy;
                    results[i].videoId = passed.videoId;
                    results[i].playlistId = passed.playlistId;
                    results[i].playlistItemId = passed.playlistItemId;
                    results[i].channelId = passed.channelId;
                    results[i].subscriptionId = passed.subscriptionId;
                    results[i].title = passed.title;
                    results[i].description = passed.description;
                    results[i].duration = passed.duration;
                    results[i].date = passed.date;
                    results[i].channelName = passed.channelName;
                    results[i].defaultThumb = passed.defaultThumb;
                    results[i].mediumThumb = passed.mediumThumb;
                    results[i].largeThumb = passed.largeThumb;
                    results[i].bannerImage = passed.bannerImage;
                    results[i].viewCount = passed.viewCount;
                    results[i].likeCount = passed.likeCount;
                    results[i].dislikeCount = passed.dislikeCount;
                    results[i].subscriberCount = passed.subscriberCount;
                    results[i].playlistItemCount = passed.playlistItemCount;
                    results[i].subscriptionVideoCount = passed.subscriptionVideoCount;
                    results[i].userName = passed.userName;
                    results[i].isFavourite = passed.isFavourite;
                    results[i].isMarked = passed.isMarked;
                    results[i].isPending = passed.isPending;
                    results[i].userId = passed.userId;
                    results[i].userLocation = passed.userLocation;
                    results[i].userBio = passed.userBio;
                    results[i].userPicture = passed.userPicture;
                    results[i].state = passed.state;
                    results[i].extra = passed.extra;
                }
            }
        } else {
            results = null;
        }
        return results;
    }

    /**
     * @return accent color
     */
    @Override
    protected int getAccentColor() {
        return this.accentColor;
    }

    /**
     * method invoked when the feed page has loaded
     *
     * @param data loaded data
     */
    private void showFeedPage(final FeedPage data) {
        if (data != null) {
            final YoutubeResultAdapter adapter;
            // The adapter gets mode 2 and the fragment's playing item, so it can fetch later pages
            // through its own applyMode.
            adapter = new YoutubeResultAdapter(this.executor, this.handler,
                    this.context, (byte) 2,
                    null, data, this.nowPlaying,
                    this.accentColor, this.activityCallback, null);
            super.showAdapter(adapter);
        } else {
            super.toggleLoading(false, true);
        }
    }
}
