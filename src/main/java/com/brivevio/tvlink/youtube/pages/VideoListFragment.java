/*
 * Shows one page of account content in a recycler list. Page type 0 loads an activity feed into a
 * VideoAdapter, and page type 1 loads subscriptions into a SubscriptionAdapter. TabbedFragment's
 * pager adapter calls setPageArgs, setWorkers and setListener on each instance, and the executor
 * and handler from setWorkers go to the feed loader and to every adapter built here. A loader
 * callback stores its feed in firstFeed or secondFeed and renders it, so a recreated view reuses
 * that feed instead of fetching again. revealContent then swaps the progress bar for the list.
 */
package com.brivevio.tvlink.youtube.pages;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.cache.CacheStore;
import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.hqcp.fragment.BaseHqcpFragment;
import com.brivevio.tvlink.youtube.loader.SubscriptionAdapter;
import com.brivevio.tvlink.youtube.loader.VideoAdapter;
import com.brivevio.tvlink.youtube.request.YouTubeFeedLoader;
import com.brivevio.tvlink.youtube.api.ChannelJsonCodec;
import com.brivevio.tvlink.util.ViewHelper;
import com.brivevio.tvlink.ui.Animations;
import com.brivevio.tvlink.ui.SupportRecyclerView;

import java.util.concurrent.ExecutorService;

public class VideoListFragment extends BaseHqcpFragment {

    // MEMBERS ////////////////////////////////////////////////////////////////////////////////////

    private View rootView;
    private Context context;
    // adapters //
    private VideoAdapter videoAdapter;
    /**
     * Only one of the two adapters is normally built, depending on pageType; each is released
     * before being replaced and again in onDestroy.
     */
    private SubscriptionAdapter subscriptionAdapter;
    // cached values/object //
    private CacheStore cacheStore;
    private ChannelJsonCodec.FavouriteIds favouriteIds;
    /**
     * Field state outlives the view, so onCreateView checks these before starting a new fetch.
     */
    private ChannelJsonCodec.FeedPage firstFeed;
    private ChannelJsonCodec.FeedPage secondFeed;
    // ui //
    private int accentColor;
    private String accessToken;
    // worker details //
    private ExecutorService executor;
    private Handler handler;
    // feed callbacks //
    private final YouTubeFeedLoader.FeedCallback firstCallback = new YouTubeFeedLoader.FeedCallback() {
        // Storing the response before rendering lets a later onCreateView show it directly instead
        // of reloading.
        @Override
        public void onSuccess(final ChannelJsonCodec.FeedPage RESPONSE) {
            firstFeed = RESPONSE;
            showActivityFeed(RESPONSE);
        }

        @Override
        public void onFailure() {
            // On failure a flagged empty page is stored and shown, so a recreated view does not
            // retry the fetch and shows the empty result.
            firstFeed = createEmptyFeed();
            showActivityFeed(firstFeed);
        }
    };
    private final YouTubeFeedLoader.FeedCallback secondCallback = new YouTubeFeedLoader.FeedCallback() {
        @Override
        public void onSuccess(final ChannelJsonCodec.FeedPage RESPONSE) {
            secondFeed = RESPONSE;
            showSubscriptions(RESPONSE);
        }

        @Override
        public void onFailure() {
            secondFeed = createEmptyFeed();
            showSubscriptions(secondFeed);
        }
    };
    // fragment details //
    private byte pageType;
    private String relevantId;

    // INTERFACE METHODS //////////////////////////////////////////////////////////////////////////

    public void setBottomPadding(final int BOTTOM_PAD) {
        // Kept in the field so the next inflation in onCreateView uses it; an existing list is
        // updated immediately.
        bottomPadding = BOTTOM_PAD;
        // try to find list and set padding //
        if (rootView != null) {
            final SupportRecyclerView RECYCLER_VIEW = (SupportRecyclerView) rootView.findViewById(R.id.hqcp_fragment_recyclerview);
            if (RECYCLER_VIEW != null) {
                RECYCLER_VIEW.setBottomPadding(BOTTOM_PAD);
            }
        }
    }

    // STANDARD OVERRIDES /////////////////////////////////////////////////////////////////////////

    @Override
    public void onSaveInstanceState(final Bundle OUT_STATE) {
        super.onSaveInstanceState(OUT_STATE);
        // Written here and read back in onCreateView, so a recreated instance knows which page it
        // is without setPageArgs.
        OUT_STATE.putByte("pageType", pageType);
        OUT_STATE.putString("relevantId", relevantId);
    }

    @Override
    public void onAttach(final Context CONTEXT) {
        super.onAttach(CONTEXT);
        context = CONTEXT;
        final ExtendedApp APP_CONTEXT = (ExtendedApp) CONTEXT.getApplicationContext();
        cacheStore = APP_CONTEXT.getYouTubeCacheStore();
        favouriteIds = APP_CONTEXT.getYouTubeFavourites();
        accentColor = ViewHelper.getColorCompat(CONTEXT.getResources(), R.color.primary_red);
        // The value from getYouTubeToken() is handed to every feed loader as the token.
        accessToken = APP_CONTEXT.getYouTubeToken();
    }

    @Override
    public void onDestroy() {
        // Releasing in onDestroy rather than onDestroyView lets the adapters survive view
        // recreation until the fragment itself goes away.
        super.onDestroy();
        if (videoAdapter != null) {
            videoAdapter.release();
        }
        if (subscriptionAdapter != null) {
            subscriptionAdapter.release();
        }
    }

    /**
     * May run before onAttach, when context is still null; in that case cacheStore is filled later
     * by onAttach instead.
     */
    public void setPageArgs(final byte PAGE_TYPE, final String ID) {
        // ensure cachestore is available //
        if (cacheStore == null && context != null) {
            final ExtendedApp APP_CONTEXT = (ExtendedApp) context.getApplicationContext();
            cacheStore = APP_CONTEXT.getYouTubeCacheStore();
        }
        pageType = PAGE_TYPE;
        relevantId = ID;
    }

    public void setWorkers(final ExecutorService EXECUTOR, final Handler HANDLER) {
        this.executor = EXECUTOR;
        this.handler = HANDLER;
    }

    @Override
    public void setListener(final ContentListener PAGE_CONFIG, final int POSITION) {
        super.setListener(PAGE_CONFIG, POSITION);
        // update selection listeners for already inflated layouts //
        if (videoAdapter != null) {
            videoAdapter.setCallbacks(PAGE_CONFIG);
        }
        if (subscriptionAdapter != null) {
            subscriptionAdapter.setSelectionListener(PAGE_CONFIG);
        }
    }

    /**
     * Used by both failure callbacks, so the page still renders and leaves the loading state even
     * when the request fails.
     */
    private static ChannelJsonCodec.FeedPage createEmptyFeed() {
        final ChannelJsonCodec.FeedPage EMPTY_FEED = new ChannelJsonCodec.FeedPage();
        // The failed flag marks a failed fetch, as opposed to a feed that simply has no items.
        EMPTY_FEED.failed = true;
        return EMPTY_FEED;
    }

    // onCreateView - fragment draw entry point //
    @Override
    public View onCreateView(final LayoutInflater INFLATER, final ViewGroup CONTAINER, final Bundle SAVED_STATE) {
        // attach view //
        rootView = INFLATER.inflate(R.layout.hqcp_fragment_loadable_page, CONTAINER, false);
        final SupportRecyclerView RECYCLER_VIEW = (SupportRecyclerView) rootView.findViewById(R.id.hqcp_fragment_recyclerview);
        // Padding must be set before content arrives so the last rows are not hidden under bottom
        // UI.
        RECYCLER_VIEW.setBottomPadding(bottomPadding);
        // layout manager check //
        if (context != null) {
            final Resources RES = context.getResources();
            // attach layout manager to recycler //
            final LinearLayoutManager LAYOUT_MANAGER = createLayoutManager(context);
            RECYCLER_VIEW.setLayoutManager(LAYOUT_MANAGER);
            // continue to allow fragment grid configuration //
            if (isTabletLandscapeGrid(LAYOUT_MANAGER, RES) && RES != null && isTabletLandscapeGrid(LAYOUT_MANAGER, RES)) {
                // set grid type //
                final boolean EXTRA_LARGE = RES.getBoolean(R.bool.isExtraLarge);
                // first item spans the full grid width //
                ((GridLayoutManager) LAYOUT_MANAGER).setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(final int POSITION) {
                        // Makes the first item a full-width header. For example, on an extra-large
                        // screen position 0 spans 3 columns and position 5 spans 1; otherwise
                        // position 0 spans 2.
                        return POSITION == 0 ? (EXTRA_LARGE ? 3 : 2) : 1;
                    }
                });
            }
        }
        // be smart about reattachments //
        if (SAVED_STATE != null) {
            // Saved values replace whatever setPageArgs supplied before the view was created.
            pageType = SAVED_STATE.getByte("pageType");
            relevantId = SAVED_STATE.getString("relevantId");
        }
        applyLoadingStyle();
        // A pageType other than 0 or 1 starts no load, so the progress bar stays visible.
        if (pageType == 0) {
            if (firstFeed == null) {
                final YouTubeFeedLoader FEED_LOADER = new YouTubeFeedLoader(context, accessToken, firstCallback);
                FEED_LOADER.fetchFeed((byte) 0, null, null, false, favouriteIds, handler, executor);
            } else {
                showActivityFeed(firstFeed);
            }
        } else if (pageType == 1) {
            final ExtendedApp APP_CONTEXT = (ExtendedApp) context.getApplicationContext();
            // When this consumed flag is true, no fetch runs and the stored feed is shown; if that
            // feed is still null, showSubscriptions shows the no-subscriptions text.
            final boolean URL_UPDATE = APP_CONTEXT.consumeSubscriptionsKept();
            if (secondFeed == null && !URL_UPDATE) {
                final YouTubeFeedLoader FEED_LOADER = new YouTubeFeedLoader(context, accessToken, secondCallback);
                // The subscriptions request asks for at most 50 results per fetch.
                FEED_LOADER.setMaxResults(50);
                FEED_LOADER.fetchFeed((byte) 2, null, null, false, favouriteIds, handler, executor);
            } else {
                showSubscriptions(secondFeed);
            }
        }
        return rootView;
    }

    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void applyLoadingStyle() {
        // Below Lollipop the progress bar keeps its default tint and the top shadow stays visible.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // tint //
            final ProgressBar PROGRESS_BAR = (ProgressBar) rootView.findViewById(R.id.hqcp_fragment_page_loading);
            ViewHelper.tintProgressBar(PROGRESS_BAR, accentColor);
            // hide top shadow //
            final View TOP_SHADOW = rootView.findViewById(R.id.fragment_mock_top_shadow);
            if (TOP_SHADOW != null) {
                TOP_SHADOW.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Uses rootView without a null check, so it must only run while the view exists. A null feed
     * leaves the old list and the progress bar unchanged.
     */
    private void showActivityFeed(final ChannelJsonCodec.FeedPage FEED) {
        final RecyclerView RECYCLER_VIEW = (RecyclerView) rootView.findViewById(R.id.hqcp_fragment_recyclerview);
        if (videoAdapter != null) {
            videoAdapter.release();
        }
        // populate //
        if (FEED != null) {
            final ExtendedApp APP_CONTEXT = (ExtendedApp) context.getApplicationContext();
            videoAdapter = new VideoAdapter(executor, handler, context, FEED, FEED.activities,
                    APP_CONTEXT.getYouTubeProfile(), listener, favouriteIds, accentColor);
            RECYCLER_VIEW.setAdapter(videoAdapter);
            revealContent();
        }
    }

    private void showSubscriptions(final ChannelJsonCodec.FeedPage FEED) {
        final TextView NO_RESULTS = (TextView) rootView.findViewById(R.id.hqcp_fragment_no_results);
        final RecyclerView RECYCLER_VIEW = (RecyclerView) rootView.findViewById(R.id.hqcp_fragment_recyclerview);
        if (subscriptionAdapter != null) {
            subscriptionAdapter.release();
        }
        // populate //
        if (FEED != null && FEED.items != null) {
            final ExtendedApp APP_CONTEXT = (ExtendedApp) context.getApplicationContext();
            // Each channel id is stored in the app mapped to its subscription id, before the
            // adapter is built.
            final int SIZE = FEED.items.length;
            for (int i = 0; i < SIZE; i++) {
                APP_CONTEXT.putStoredValue(FEED.items[i].channelId, FEED.items[i].subscriptionId);
            }
            subscriptionAdapter = new SubscriptionAdapter(executor, handler, context, FEED, listener, (byte) 1, favouriteIds);
            RECYCLER_VIEW.setAdapter(subscriptionAdapter);
            NO_RESULTS.setVisibility(View.GONE);
        } else {
            // Reached for a null feed or one with null items, including a page from
            // createEmptyFeed whose items are unset; the list is emptied and the message takes its
            // place.
            RECYCLER_VIEW.setAdapter(null);
            NO_RESULTS.setVisibility(View.VISIBLE);
            NO_RESULTS.setText(context.getResources().getString(R.string.no_subscriptions));
        }
        // reveal content //
        revealContent();
    }

    /**
     * Called on success and on failure alike, so the loading indicator is always dismissed once a
     * page renders.
     */
    private void revealContent() {
        if (rootView != null) {
            // show content //
            final RecyclerView RECYCLER_VIEW = (RecyclerView) rootView.findViewById(R.id.hqcp_fragment_recyclerview);
            final ProgressBar PROGRESS_BAR = (ProgressBar) rootView.findViewById(R.id.hqcp_fragment_page_loading);
            // fade out loading, fade in list //
            Animations.alpha(PROGRESS_BAR, 1.0F, 0.0F, null, animationDurations.shortAnimTime, animationDurations);
            Animations.alpha(RECYCLER_VIEW, 0.0F, 1.0F, null, animationDurations.shortAnimTime, animationDurations);
            // do not occupy layout space //
            PROGRESS_BAR.setVisibility(View.GONE);
            RECYCLER_VIEW.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Method called from the os when a fragments UI is detached.
     */
    @Override
    public void onDestroyView() {
        // Detaching every child of the parent container stops views from piling up when the pager
        // recreates this page; any exception is swallowed so teardown continues.
        super.onDestroyView();
        if (rootView != null) {
            try {
                // Clear the child views when the fragment's view is being destroyed //
                final ViewGroup PARENT = (ViewGroup) rootView.getParent();
                if (PARENT != null) {
                    PARENT.removeAllViews();
                }
            } catch (final Exception E) {
            }
        }
    }
}
