package com.brivevio.tvlink.youtube.channel;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.RecyclerView.OnScrollListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.cache.CacheStore;
import com.brivevio.tvlink.hqcp.adapters.HqcpChannelsAdapter;
import com.brivevio.tvlink.hqcp.adapters.HQCPCommentsAdapter;
import com.brivevio.tvlink.hqcp.adapters.HQCPCommentsAdapter.CommentListener;
import com.brivevio.tvlink.hqcp.adapters.HQCPVideosAdapter;
import com.brivevio.tvlink.hqcp.fragment.BaseHqcpFragment.ActionCallback;
import com.brivevio.tvlink.hqcp.fragment.BaseHqcpFragment.ContentListener;
import com.brivevio.tvlink.hqcp.fragment.LoadablePageFragment;
import com.brivevio.tvlink.hqcp.model.JsonMapper.Comment;
import com.brivevio.tvlink.ui.SupportRecyclerView;
import com.brivevio.tvlink.youtube.loader.CardAdapter;
import com.brivevio.tvlink.youtube.loader.CarouselAdapter;
import com.brivevio.tvlink.youtube.loader.ShelfAdapter;
import com.brivevio.tvlink.youtube.loader.StreamLoader;
import com.brivevio.tvlink.youtube.api.ChannelJsonCodec;
import com.brivevio.tvlink.youtube.api.ChannelJsonCodec.FavouriteIds;
import com.brivevio.tvlink.youtube.api.ChannelJsonCodec.AppSettings;
import com.brivevio.tvlink.youtube.api.ChannelJsonCodec.FeedPage;
import com.brivevio.tvlink.youtube.api.ChannelJsonCodec.HomeData;
import com.brivevio.tvlink.youtube.api.ChannelJsonCodec.VideoItem;
import com.brivevio.tvlink.youtube.request.YoutubeFeedLoader;
import com.brivevio.tvlink.youtube.request.YoutubeFeedLoader.Listener;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Fragment that displays the pages of the Youtube home section.
 */

public class YoutubeHomeFragment extends LoadablePageFragment {

    // youtube api configuration information.
    private FavouriteIds favouriteIds;          // REQUIRED, used for all api requests.

    private StreamLoader sectionAdapter;    // adapter for the channel list page.
    private StreamLoader playlistAdapter;   // adapter for the section list page.
    private ShelfAdapter featuredAdapter;   // adapter for the first feed page.
    private ShelfAdapter secondaryAdapter;  // adapter for the second feed page.
    private ShelfAdapter browseAdapter;     // adapter for the third feed page.

    private CarouselAdapter carouselAdapter;    // adapter for the channel carousel page.

    private HQCPCommentsAdapter cardAdapter;        // adapter for the card page.

    // holds data to show once the fragment is ready.
    private VideoItem[] pendingChannels = null;
    private boolean pendingCarousel = false;
    private boolean pendingPlaylist = false;

    /**
     * Handles the home feed, then loads the channel details.
     */
    private final Listener channelDetailsListener =
            new Listener() {
                @Override
                public void onLoaded(FeedPage result) {

                    // load details for the channels.
                    loadChannelDetails(executor, handler, controller, favouriteIds,
                                    context, result, new ChannelsCallback() {
                                        @Override
                                        public void onChannelsLoaded(VideoItem[] items) {

                                            // The fields read inside the callback are the ones
                                            // current when the feed arrived; showChannelList
                                            // defers if any of its dependencies is still null.
                                            showChannelList(items);
                                        }
                                    });
                }

                @Override
                public void onFailure() {
                    // Marks the page done on failure so loadData does not start the request again,
                    // then reveals the page even though no list was set.
                    firstPageLoaded = true;
                    showContent();
                }
            };

    /**
     * Handles the featured section data.
     */
    private final Listener featuredListener =
            new Listener() {
                @Override
                public void onLoaded(FeedPage result) {

                    showFeaturedSection(result);
                }

                @Override
                public void onFailure() {

                    showFeaturedSection(null);
                }
            };

    /**
     * Handles the secondary section data.
     */
    private final Listener playlistListener =
            new Listener() {
                @Override
                public void onLoaded(FeedPage result) {

                    showSecondarySection(result);
                }

                @Override
                public void onFailure() {

                    showSecondarySection(null);
                }
            };

    /**
     * Handles the browse section data.
     */
    private final Listener browseListener =
            new Listener() {
                @Override
                public void onLoaded(FeedPage result) {

                    showBrowseSection(result);
                }

                @Override
                public void onFailure() {

                    showBrowseSection(null);
                }
            };

    /**
     * Handles the card section data.
     */
    private final Listener cardListener =
            new Listener() {
                @Override
                public void onLoaded(FeedPage result) {

                    showCardSection(result);
                }

                @Override
                public void onFailure() {

                    showCardSection(null);
                }
            };

    // load flags for each page position
    private boolean firstPageLoaded = false;
    private boolean secondPageLoaded = false;
    private boolean thirdPageLoaded = false;

    // variables and listeners used for scroll state tracking.
    private int firstScrollState;   // tracks the RV's first scroll state.
    private int secondScrollState;  // tracks the RV's second scroll state.
    private int thirdScrollState;   // tracks the RV's third scroll state.

    // layout managers of the pages that track their scroll state.
    private LinearLayoutManager firstLayoutManager;
    private LinearLayoutManager secondLayoutManager;
    private LinearLayoutManager thirdLayoutManager;

    // listens for 'scroll loading' completion.
    private final OnScrollListener carouselScrollListener = new OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

            // only continue when the scroll state is changed.
            if (newState != firstScrollState) {

                // update scroll state.
                firstScrollState = newState;

                // check scroll state.
                if (carouselAdapter != null) {

                    // adapter is ready, allow the RV normal behavior.
                    if (newState != RecyclerView.SCROLL_STATE_IDLE) {

                        // pause the carouselAdapter
                        carouselAdapter.suspend();

                    } else {

                        // load the visible items of the carouselAdapter
                        if (firstLayoutManager != null) {

                            // load the target range.
                            carouselAdapter.bindRange(
                                    firstLayoutManager.findFirstVisibleItemPosition(),
                                    firstLayoutManager.findLastVisibleItemPosition());
                        }
                    }
                }
            }
        }
    };

    // listens for 'scroll loading' completion.
    private final OnScrollListener sectionScrollListener = new OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

            // only continue when the scroll state is changed.
            if (newState != secondScrollState) {

                // update scroll state.
                secondScrollState = newState;

                // check scroll state.
                if (sectionAdapter != null) {

                    // adapter is ready, allow the RV normal behavior.
                    if (newState != RecyclerView.SCROLL_STATE_IDLE) {

                        // pause the sectionAdapter
                        sectionAdapter.suspend();

                    } else {

                        // load the visible items of the sectionAdapter
                        if (secondLayoutManager != null) {

                            // load the target range.
                            sectionAdapter.loadRange(
                                    secondLayoutManager.findFirstVisibleItemPosition(),
                                    secondLayoutManager.findLastVisibleItemPosition());
                        }
                    }
                }
            }
        }
    };

    // listens for 'scroll loading' completion.
    private final OnScrollListener playlistScrollListener = new OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

            // only continue when the scroll state is changed.
            if (newState != thirdScrollState) {

                // update scroll state.
                thirdScrollState = newState;

                // check scroll state.
                if (playlistAdapter != null) {

                    // adapter is ready, allow the RV normal behavior.
                    if (newState != RecyclerView.SCROLL_STATE_IDLE) {

                        // pause the playlistAdapter
                        playlistAdapter.suspend();

                    } else {

                        // load the visible items of the playlistAdapter
                        if (thirdLayoutManager != null) {

                            // load the target range.
                            playlistAdapter.loadRange(
                                    thirdLayoutManager.findFirstVisibleItemPosition(),
                                    thirdLayoutManager.findLastVisibleItemPosition());
                        }
                    }
                }
            }
        }
    };

    // onAction() callback shows the page content.
    private final ActionCallback refreshListener =
            new ActionCallback() {
                @Override
                public void onAction() {

                    showContent();
                }
            };

    // listens for events of the card adapter.
    private final CommentListener cardSelectionCallback = new CommentListener() {

        // comment view selected.
        @Override
        public void onCommentSelected(Comment comment) {

            // do nothing with comments at the moment.
        }

        // refresh (tap)
        @Override
        public void onRefresh() {

            // get the YouTube channel.
            AppSettings settings =
                    ((ExtendedApp) context.getApplicationContext()).getYouTubeChannel();

            // create a channel item from the settings.
            VideoItem item = new VideoItem();
            // All three thumbnail sizes use the same URL from the settings.
            item.title = settings.channel.title;
            item.channelId = settings.channel.id;
            item.defaultThumb = settings.channel.channelIconHD;
            item.mediumThumb = settings.channel.channelIconHD;
            item.largeThumb = settings.channel.channelIconHD;
            // The tablet banner is used when R.bool.isTablet is true, the phone banner otherwise.
            item.bannerImage = // determine the device type.
                    (context.getResources().getBoolean(R.bool.isTablet)) ?
                            settings.channel.tabletBanner : settings.channel.mobileBanner;

            // load the channel page for listener.
            listener.openAddComment(item, null);
        }
    };

    /**
     * Shows the data that arrived before the fragment was ready.
     */
    @Override
    protected void onLoadData() {

        // check for pending channel load.
        if (pendingChannels != null) {

            // calling to show pending videos.
            showChannelList(pendingChannels);

            // reset.
            pendingChannels = null;
        }

        // check for pending carousel load.
        if (pendingCarousel == true) {

            // calling to show pending carousel.
            showCarousel();

            // reset.
            pendingCarousel = false;
        }

        // check for pending playlist load.
        if (pendingPlaylist == true) {

            // calling to show pending playlist.
            showPlaylist();

            // reset.
            pendingPlaylist = false;
        }
    }

    /**
     * Caches the favourite ids and returns the cache store of the app.
     */
    @Override
    public CacheStore createController(ExtendedApp app) {

        // cache favouriteIds
        favouriteIds = app.getYouTubeFavourites();

        // return controller
        return app.getYouTubeCacheStore();
    }

    @Override
    public void onDestroy() {
        // The base class runs its teardown before the adapters are released.
        super.onDestroy();

        // Each adapter that was created is released once here.
        if (carouselAdapter != null) carouselAdapter.release();
        if (sectionAdapter != null) sectionAdapter.release();
        if (playlistAdapter != null) playlistAdapter.release();
        if (featuredAdapter != null) featuredAdapter.release();
        if (secondaryAdapter != null) secondaryAdapter.release();
        if (browseAdapter != null) browseAdapter.release();
        if (cardAdapter != null) cardAdapter.release();
    }

    /**
     * Adds a comment to the card adapter.
     */
    public void addComment(Comment comment) {

        // Ignored when the comment is null or the card page has not built its adapter.
        if (comment != null && cardAdapter != null) cardAdapter.addComment(comment);
    }

    /**
     * Sets the current listener
     */
    @Override
    public void setListener(ContentListener listener, int resourceId) {
        // Adapters built before this call get the new listener too; the card adapter always gets
        // cardSelectionCallback instead.
        super.setListener(listener, resourceId);
        if (carouselAdapter != null) carouselAdapter.setItemListener(listener);
        if (sectionAdapter != null) sectionAdapter.setListener(listener);
        if (playlistAdapter != null) playlistAdapter.setListener(listener);
        if (featuredAdapter != null) featuredAdapter.setEventListener(listener);
        if (secondaryAdapter != null) secondaryAdapter.setEventListener(listener);
        if (browseAdapter != null) browseAdapter.setEventListener(listener);
        // The card adapter's callbacks go through cardSelectionCallback, whose refresh builds a
        // channel from getYouTubeChannel().
        if (cardAdapter != null) cardAdapter.setListener(cardSelectionCallback);
    }

    /**
     * Called to create the content view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // set default page loaded state.
        firstPageLoaded = false;
        secondPageLoaded = false;
        thirdPageLoaded = false;

        // check for previous saved state.
        if (savedInstanceState != null && savedInstanceState.containsKey("isPageVisible")) {

            // keep saved state data.
            active = savedInstanceState.getBoolean("isPageVisible");
        }

        // load the current page.
        loadPage();

        // return the inner view.
        return rootView;
    }

    /**
     * Saves the page visibility state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // apply the current state to memory
        if (outState != null) {

            // set visibility state
            outState.putBoolean("isPageVisible", active);
        }
    }

    /**
     * Loads the first three page types if they have not been loaded yet.
     */
    @Override
    protected void loadData() {

        // check if current page is init.
        if (pageType == 0 || pageType == 1 || pageType == 2) {

            // load the page if needed.
            if (pageType == 0 && !firstPageLoaded) loadPage();
            else if (pageType == 1 && !secondPageLoaded) loadPage();
            else if (pageType == 2 && !thirdPageLoaded) loadPage();
        }
    }

    // sets up the RecyclerView and starts loading the current page type.
    private void loadPage() {

        // the views must exist.
        if (rootView == null || context == null) return;
        // Created on demand, so a page set up before createController still has a store.
        if (controller == null)
            controller = new CacheStore(context, "youtube", true, (byte) 0);
        final SupportRecyclerView recycler = (SupportRecyclerView) rootView.findViewById(
                R.id.hqcp_fragment_recyclerview);

        // update the loading color.
        if (pageType != 0) setLoadingProgress(primaryColor);

        // load the data adapter based on current page type.
        if (pageType == 0) {

            // load RecyclerView data.
            secondLayoutManager = createLayoutManager(context);
            recycler.setLayoutManager(secondLayoutManager);

            // hide pre-mature loading indicator.
            final ProgressBar indicator = (ProgressBar) rootView.findViewById(R.id.hqcp_fragment_page_loading);
            indicator.setVisibility(View.GONE);

            // make sure the first page gets loaded.
            if (!firstPageLoaded) {

                // mark the page as loading.
                firstPageLoaded = true;

                // create the feed loader for the page.
                final YoutubeFeedLoader loader = new YoutubeFeedLoader(context, channelDetailsListener);
                loader.startLoad(controller, (byte) 0,
                        null, 100, null, null, false,
                        favouriteIds, true, executor, handler);
            }

        } else if (pageType == 1) {

            // load RecyclerView data.
            firstLayoutManager = createLayoutManager(context);
            recycler.setLayoutManager(firstLayoutManager);

            // hide pre-mature loading indicator.
            final ProgressBar indicator = (ProgressBar) rootView.findViewById(R.id.hqcp_fragment_page_loading);
            indicator.setVisibility(View.GONE);

            // make sure the page gets loaded.
            if (active && !secondPageLoaded) {

                // mark the page as loading.
                secondPageLoaded = true;

                // show the carousel data.
                showCarousel();
            }

        } else if (pageType == 2) {

            // load RecyclerView data.
            thirdLayoutManager = createLayoutManager(context);
            recycler.setLayoutManager(thirdLayoutManager);

            // hide pre-mature loading indicator.
            final ProgressBar indicator = (ProgressBar) rootView.findViewById(R.id.hqcp_fragment_page_loading);
            indicator.setVisibility(View.GONE);

            // make sure the page gets loaded.
            if (active && !thirdPageLoaded) {

                // mark the page as loading.
                thirdPageLoaded = true;

                // show the playlist data.
                showPlaylist();
            }

        } else if (pageType == 3) {

            // load RecyclerView data.
            recycler.setLayoutManager(createLayoutManager(context));

            // create the feed loader for the page.
            final YoutubeFeedLoader loader = new YoutubeFeedLoader(context, featuredListener);
            // No load flag guards this page, so every call to loadPage sends a new request
            // and replaces the adapter when it returns.
            loader.startLoad(controller, (byte) 6,
                    relevantId, 16, null, null, false,
                    favouriteIds, true, executor, handler);

        } else if (pageType == 4) {

            // load RecyclerView data.
            recycler.setLayoutManager(createLayoutManager(context));

            // create the feed loader for the page.
            final YoutubeFeedLoader loader = new YoutubeFeedLoader(context, playlistListener);
            loader.startLoad(controller, (byte) 6,
                    relevantId, 15, null, null, false,
                    favouriteIds, true, executor, handler);

        } else if (pageType == 5) {

            // load RecyclerView data.
            recycler.setLayoutManager(createLayoutManager(context));

            // create the feed loader for the page.
            final YoutubeFeedLoader loader = new YoutubeFeedLoader(context, browseListener);
            loader.startLoad(controller, (byte) 6,
                    relevantId, 21, null, null, false,
                    favouriteIds, true, executor, handler);

        } else if (pageType == 6) {

            // create the data.
            LinearLayoutManager layout = createLayoutManager(context);
            final Resources res = (context != null) ? context.getResources() : null;

            // the first item spans several columns in a grid layout.
            if (res != null && isTabletLandscapeGrid(layout, res)) {

                // 3 columns on extra large screens, 2 otherwise.
                final boolean largeDevice = res.getBoolean(R.bool.isExtraLarge);

                // adjust layout for the header item.
                GridLayoutManager newLayout = (GridLayoutManager) layout;
                newLayout.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {

                        // The header at position 0 fills the full row; for example, 3 spans on an
                        // extra large screen, 2 otherwise, and 1 for every other item.
                        return (position == 0) ? (largeDevice) ? 3 : 2 : 1;
                    }
                });
            }

            // load RecyclerView data.
            recycler.setLayoutManager(layout);

            // create the feed loader for the page.
            final YoutubeFeedLoader loader = new YoutubeFeedLoader(context, cardListener);
            loader.startLoad(controller, (byte) 6,
                    relevantId, 27, null, null, false,
                    favouriteIds, true, executor, handler);
        }
    }

    // loads the details of the channels in the feed, from the disk cache if present,
    // else from the server, caching the result.
    private static void loadChannelDetails(final ExecutorService executor, final Handler handler,
                                           final CacheStore controller,
                                           final FavouriteIds apiConfig, final Context context,
                                           final FeedPage result,
                                           final ChannelsCallback callback) {

        // validate incoming data.
        if (result == null || result.items == null || result.items.length == 0) return;

        // check that the information is cached
        boolean cached = false;
        // The server is asked only when this cache has no "data" entry, its string is null, it
        // fails to parse as a JSON array, or it parses to no items. On a hit the callback runs
        // right away on the calling thread and no request is made.
        final CacheStore cache = new CacheStore(context, "youtube_home_channel_details", true, (byte) 0);
        if (cache.getString("data", true) != null) {

            // load from cache.
            String data = cache.getString("data", true);

            // valid data?
            if (data != null) {

                // create json object.
                JSONArray array = null;
                try {
                    // A parse failure leaves array null, which falls through to the server request
                    // below.
                    array = new JSONArray(data);
                } catch (JSONException ex) {
                }

                // create objects from cached json data string.
                if (array != null) {

                    // allow cached items to load.
                    final VideoItem[] items = ChannelJsonCodec.parseVideos(array);
                    if (items != null && items.length > 0) {

                        // update cached state (avoids retrieving from server).
                        cached = true;

                        // return items.
                        if (callback != null) callback.onChannelsLoaded(items);
                    }
                }
            }
        }

        // load from server if cached data does not exist.
        if (!cached) {

            // determine how many channels to request
            final int length = result.items.length;

            // get channel ids from the current item.
            String ids = "";
            for (int i = 0; i < length - 1; i++) ids += result.items[i].channelId + ",";
            ids += result.items[length - 1].channelId;

            // create internal loader, listens for server response.
            final Listener loader = new Listener() {
                @Override
                public void onLoaded(final FeedPage page) {

                    // caches data for quicker retrieval without server requests.
                    final Runnable runnable = new Runnable() {
                        @Override
                        public void run() {

                            // apply data settings to disk cache.
                            final CacheStore cacher =
                                    new CacheStore(context, "youtube_home_channel_details", true, (byte) 0);

                            // save data to the disk cache.
                            cacher.putString("data",
                                    ChannelJsonCodec.videosToJson(page.items),
                                    -3L);
                        }
                    };

                    // initiate the caching process to run on a new thread.
                    final ExecutorService service = Executors.newSingleThreadExecutor();
                    service.execute(runnable);
                    service.shutdown();

                    // Passes page.items as is, the same array written to the cache.
                    if (callback != null) callback.onChannelsLoaded(page.items);
                }

                @Override
                public void onFailure() {

                    // Failure is reported as a null array; showChannelList then leaves the current
                    // adapter in place.
                    if (callback != null) callback.onChannelsLoaded(null);
                }
            };

            // create request type for channel data.
            final YoutubeFeedLoader youtubeLoader = new YoutubeFeedLoader(context, loader);

            // load details from server.
            youtubeLoader.startLoad(controller, (byte) 6,
                    ids, 7, null, null, false, apiConfig, false,
                    executor, handler);
        }
    }

    // display data used within the featured section.
    private void showFeaturedSection(FeedPage items) {

        // A null page keeps the previous adapter but still reveals the page.
        if (items != null) {

            // find the list view.
            final SupportRecyclerView recycler = (SupportRecyclerView) rootView.findViewById(
                    R.id.hqcp_fragment_recyclerview);

            // release the previous adapter.
            if (featuredAdapter != null) featuredAdapter.release();

            // make sure that items is never null.
            if (items.items == null) items.items = new VideoItem[0];

            // set the page views within the adapter.
            featuredAdapter = new ShelfAdapter(context, items, listener,
                    (byte) 6, relevantId, controller, favouriteIds, primaryColor,
                    executor, handler);

            // add to view.
            recycler.setAdapter(featuredAdapter);
        }

        // finish loading, show contents.
        showContent();
    }

    // display data used within the secondary section.
    private void showSecondarySection(FeedPage items) {

        // find the list view.
        final SupportRecyclerView recycler = (SupportRecyclerView) rootView.findViewById(
                R.id.hqcp_fragment_recyclerview);

        // release the previous adapter.
        if (secondaryAdapter != null) secondaryAdapter.release();

        // set the page views within the adapter.
        secondaryAdapter = new ShelfAdapter(context, items, listener,
                (byte) 7, relevantId, controller, favouriteIds, primaryColor,
                executor, handler);

        // add to view.
        recycler.setAdapter(secondaryAdapter);

        // finish loading, show contents.
        showContent();
    }

    // display data used within the browse section.
    private void showBrowseSection(FeedPage items) {

        // Unlike the featured page, a null result here hides the loading view instead of showing
        // content.
        if (items != null) {

            // find the list view.
            final SupportRecyclerView recycler = (SupportRecyclerView) rootView.findViewById(
                    R.id.hqcp_fragment_recyclerview);

            // release the previous adapter.
            if (browseAdapter != null) browseAdapter.release();

            // set the page views within the adapter.
            browseAdapter = new ShelfAdapter(context, items, listener,
                    (byte) 8, relevantId, controller, favouriteIds, primaryColor,
                    executor, handler);

            // add to view.
            recycler.setAdapter(browseAdapter);

            // finish loading, show contents.
            showContent();

        } else {

            // show loading error
            hideLoading();
        }
    }

    // display data used within the card section.
    private void showCardSection(FeedPage items) {

        // A null page or null settings hides the loading view and creates no adapter.
        if (items != null) {

            // find the list view.
            final SupportRecyclerView recycler = (SupportRecyclerView) rootView.findViewById(
                    R.id.hqcp_fragment_recyclerview);

            // release the previous adapter.
            if (cardAdapter != null) cardAdapter.release();

            // get the YouTube channel.
            final AppSettings settings =
                    ((ExtendedApp) context.getApplicationContext()).getYouTubeChannel();

            // valid settings data?
            if (settings != null) {

                // create the card adapter to load data.
                cardAdapter = new CardAdapter(executor, handler, context, items, null, null,
                        1, false, settings.channel.profileColor, true, settings.channel,
                        cardSelectionCallback);

                // add to view.
                recycler.setAdapter(cardAdapter);

                // finish loading, show contents.
                showContent();

            } else {

                // show loading error
                hideLoading();
            }

        } else {

            // show loading error
            hideLoading();
        }
    }

    // display the category & thumbnail view.
    private void showChannelList(final VideoItem[] videoItems) {

        // determine the current view.
        final SupportRecyclerView recycler = (SupportRecyclerView) rootView.findViewById(
                R.id.hqcp_fragment_recyclerview);

        // make sure the adapter can load data.
        if (executor == null || handler == null || context == null
                || listener == null || controller == null || favouriteIds == null
                || refreshListener == null) {

            // cache data, load when view is ready.
            pendingChannels = videoItems;

            // exit method!
            return;
        }

        // make sure channel list is not null.
        if (videoItems != null) {

            // setup types.
            HQCPVideosAdapter.SectionData section;

            // list to hold group detail data.
            ArrayList<HQCPVideosAdapter.SectionData> list;

            // detailed list data
            final int length = videoItems.length;

            // create collection and group data for each channel item.
            list = new ArrayList<>();
            for (int i = 0; i < length; i++) {

                // make sure the item id does not already exist.
                if (!containsItemId(list, videoItems[i].uploadsPlaylistId)) {

                    // apply data.
                    section = new HQCPVideosAdapter.SectionData();
                    // Type 0 marks channel rows; showPlaylist builds type 1 section rows.
                    section.type = 0;
                    section.summary = videoItems[i].defaultThumb;
                    section.title = videoItems[i].title;
                    section.url = videoItems[i].uploadsPlaylistId;
                    section.imageUrl = videoItems[i].channelId;
                    list.add(section);
                }
            }

            // create detailed array from arraylist data.
            final int channelLength = list.size();
            final HQCPVideosAdapter.SectionData[] channelItems =
                    new HQCPVideosAdapter.SectionData[channelLength];
            for (int i = 0; i < channelLength; i++) channelItems[i] = list.get(i);

            // apply detail channel items.
            if (channelItems.length > 0) {

                // clear previous data.
                if (sectionAdapter != null) sectionAdapter.release();

                // setup hidden adapter.
                sectionAdapter = new StreamLoader(executor, handler, context,
                        channelItems, listener, controller, favouriteIds, refreshListener);

                // update views, remove scroll callbacks and hide the list view.
                recycler.clearOnScrollListeners();
                recycler.addOnScrollListener(sectionScrollListener);
                recycler.setAdapter(sectionAdapter);
                // Hidden after the adapter is set; refreshListener, given to the adapter, calls
                // showContent.
                recycler.setVisibility(View.INVISIBLE);
            }
        }
    }

    // display the channel carousel view.
    private void showCarousel() {

        // make sure the adapter can load data.
        if (executor == null || handler == null || context == null
                || listener == null || controller == null || favouriteIds == null
                || refreshListener == null) {

            // reset the previous loading attempt.
            secondPageLoaded = false;

            // cache data, load when view is ready.
            pendingCarousel = true;

            // exit method!
            return;
        }

        // determine the current view.
        final SupportRecyclerView recycler = (SupportRecyclerView) rootView.findViewById(
                R.id.hqcp_fragment_recyclerview);

        // make sure channel list is not null.
        final HomeData data = ((ExtendedApp)context.getApplicationContext()).getYouTubeHome();
        // Only title and subtitle are copied; empty or missing channel data leaves the view
        // unchanged.
        if (data != null && data.guideCategories != null) {

            // detailed list data
            final int length = data.guideCategories.length;
            final HqcpChannelsAdapter.ChannelItem[] channelItems =
                    new HqcpChannelsAdapter.ChannelItem[length];
            for (int i = 0; i < length; i++) {
                channelItems[i] = new HqcpChannelsAdapter.ChannelItem();
                channelItems[i].title = data.guideCategories[i].second;
                channelItems[i].subtitle = data.guideCategories[i].first;
            }

            // apply carousel items.
            if (channelItems.length > 0) {

                // release the previous adapter.
                if (carouselAdapter != null) carouselAdapter.release();

                // should always seem empty before data appears.
                recycler.setVisibility(View.INVISIBLE);

                // setup adapter.
                carouselAdapter = new CarouselAdapter(executor, handler, context,
                        channelItems, listener, controller, favouriteIds, refreshListener);

                // update views, remove scroll callbacks and hide the list view.
                recycler.clearOnScrollListeners();
                recycler.addOnScrollListener(carouselScrollListener);
                recycler.setAdapter(carouselAdapter);
            }
        }
    }

    // display the playlist view.
    private void showPlaylist() {

        // make sure the adapter can load data.
        if (executor == null || handler == null || context == null
                || listener == null || controller == null || favouriteIds == null
                || refreshListener == null) {

            // cache data, load when view is ready.
            pendingPlaylist = true;

            // exit method!
            return;
        }

        // determine the current view.
        final SupportRecyclerView recycler = (SupportRecyclerView) rootView.findViewById(
                R.id.hqcp_fragment_recyclerview);

        // make sure section list is not null.
        final HomeData data = ((ExtendedApp)context.getApplicationContext()).getYouTubeHome();
        // Unlike the carousel, an empty section array still replaces the adapter.
        if (data != null && data.categories != null) {

            // detailed list data
            final int length = data.categories.length;
            final HQCPVideosAdapter.SectionData[] sectionItems =
                    new HQCPVideosAdapter.SectionData[length];
            for (int i = 0; i < length; i++) {
                sectionItems[i] = new HQCPVideosAdapter.SectionData();
                // Type 1 marks section rows, in contrast to the type 0 channel rows.
                sectionItems[i].type = 1;
                sectionItems[i].title = data.categories[i].second;
                sectionItems[i].url = data.categories[i].first;
            }

            // release the previous adapter.
            if (playlistAdapter != null) playlistAdapter.release();

            // should always seem empty before data appears.
            recycler.setVisibility(View.INVISIBLE);

            // setup adapter.
            playlistAdapter = new StreamLoader(executor, handler, context,
                    sectionItems, listener, controller, favouriteIds, refreshListener);

            // update views, remove scroll callbacks and hide the list view.
            recycler.clearOnScrollListeners();
            recycler.addOnScrollListener(playlistScrollListener);
            recycler.setAdapter(playlistAdapter);
        }
    }

    // callback used to return loaded channel data.
    private interface ChannelsCallback {

        // callback used to pass loaded data.
        void onChannelsLoaded(final VideoItem[] items);
    }

    // checks whether the list already holds an item with the given url.
    private static boolean containsItemId(ArrayList<HQCPVideosAdapter.SectionData> list,
                                          String url) {

        boolean contains = false;
        int length = 0;
        // A null list or url gives false; items with a null url never match.
        if (list != null && url != null) {
            length = list.size();
            HQCPVideosAdapter.SectionData item;
            for (int i = 0; i < length; i++) {
                item = list.get(i);
                if (item.url != null && item.url.equals(url)) {
                    contains = true;
                    break;
                }
            }
        }
        // Returns on the first match.
        return contains;
    }
}
