/*
 * Shows the videos of the group stored on the application object as a branded list page, loaded on
 * a background executor. onAttach captures the context, cache store and favourites. onCreateView
 * inflates the layout, tints the progress bar and calls loadData, which queues a VimeoRequest
 * task. loadListener posts the outcome to the handler; showResults then builds the layout manager
 * and adapter, reports the first content to pageListener and reveals the list. The executor is
 * either injected through setExecutor or created here and then owned and shut down in onDestroy.
 * Item actions from the adapter are forwarded to the inherited listener.
 */
package com.brivevio.tvlink.vimeo.browse;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.cache.CacheStore;
import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.hqcp.fragment.BaseHqcpFragment;
import com.brivevio.tvlink.hqcp.model.HqcpCallbacks;
import com.brivevio.tvlink.hqcp.model.JsonMapper;
import com.brivevio.tvlink.ui.Animations;
import com.brivevio.tvlink.ui.SupportRecyclerView;
import com.brivevio.tvlink.util.LayoutUtils;
import com.brivevio.tvlink.util.ViewHelper;
import com.brivevio.tvlink.vimeo.adapter.HqcpListAdapter;
import com.brivevio.tvlink.vimeo.adapter.VimeoBrandedListAdapter;
import com.brivevio.tvlink.vimeo.api.VimeoJson;
import com.brivevio.tvlink.vimeo.api2.VimeoRequest;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Title: LoadablePageFragment
 * Description: generic fragment loaded async
 *
 */
public class LoadablePageFragment extends BaseHqcpFragment {

    /**
     * Keeps pageListener.onAction to one call for this view's lifetime; onCreateView clears it
     * when the fragment is recreated from saved state.
     */
    private boolean contentReported = false;
    private View rootView;

    private final Handler handler = new Handler();

    private ActionCallback pageListener;
    private VimeoBrandedListAdapter adapter;
    private CacheStore appStorage;
    private Context context;
    private VimeoJson.Pair2 favourites;
    private ExecutorService executor;
    // the fallback executor made by getExecutor, shut down when the fragment is destroyed
    private ExecutorService ownExecutor;

    /**
     * With nothing injected, a single-thread executor is created and also recorded in ownExecutor,
     * so onDestroy shuts down only executors this fragment made, never one it was given.
     */
    private ExecutorService getExecutor() {
        if (executor == null) {
            executor = ownExecutor = Executors.newSingleThreadExecutor();
        }
        return executor;
    }

    /**
     * Called by the parent adapter from getItem and instantiateItem. Replacing the executor leaves
     * any ownExecutor in place, still to be shut down in onDestroy.
     */
    public void setExecutor(ExecutorService service) {
        executor = service;
    }

    /**
     * loadData and showResults both do nothing while context is null, so loading depends on attach
     * having happened first.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        ExtendedApp app = (ExtendedApp) context.getApplicationContext();
        appStorage = app.getVimeoCacheStore();
        favourites = app.getVimeoFavourites();
    }

    /**
     * adapterListener reads the inherited listener at call time, so setting it again on an
     * existing adapter is enough for actions to reach the new listener.
     */
    @Override
    public void setListener(ContentListener listener, int position) {
        super.setListener(listener, position);
        if (adapter != null) {
            adapter.setListener(adapterListener);
        }
    }

    /**
     * Clearing executor only when it was the owned one keeps an injected executor attached; a
     * later getExecutor then builds a fresh own executor instead of reusing a shut-down one.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adapter != null) {
            adapter.release();
        }
        if (ownExecutor != null) {
            ownExecutor.shutdown();
            if (executor == ownExecutor) {
                executor = null;
            }
            ownExecutor = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.hqcp_fragment_loadable_page, container, false);

        // reset start flag when recreating
        if (savedInstanceState != null) {
            contentReported = false;
        }

        if (context != null) {
            ExtendedApp app = (ExtendedApp) context.getApplicationContext();
            VimeoJson.BrandedGroup group = app.getVimeoGroup();
            // Only a branded group tints the progress bar.
            // setProgressColor needs rootView, so this comes after inflating.
            if (group != null && group.branding != null) {
                // tint progress bar with the group color
                setProgressColor(group.branding.profileColor);
            }
        }

        // Runs after inflation because the posted results touch rootView in showResults and
        // setLoading.
        loadData();
        return rootView;
    }

    /**
     * Returns without queuing anything when there is no context or no branded group; the page then
     * keeps whatever state the layout starts in.
     */
    private void loadData() {

        if (context != null) {
            // read group from app
            ExtendedApp app = (ExtendedApp) context.getApplicationContext();
            VimeoJson.BrandedGroup brandedGroup = app.getVimeoGroup();
            // Without a branded group there is no id to load.
            if (brandedGroup == null || brandedGroup.branding == null) {
                return;
            }

            // create query
            VimeoRequest request = new VimeoRequest(context);
            // Uses the id from the stored branding.
            request.configure(appStorage, (byte) 9, brandedGroup.branding.id, null, null, true);

            // The task reports back through loadListener, which moves the outcome to the handler's
            // thread.
            Runnable task = request.createTask(appStorage, loadListener, favourites);
            getExecutor().execute(task);
        }
    }

    /**
     * On failure this hides the progress bar and shows the list, which may still be empty.
     */
    private void hideLoading() {
        setLoading(false, false);
    }

    // vimeo loading callback
    private final HqcpCallbacks.VimeoCallback loadListener = new HqcpCallbacks.VimeoCallback() {
        @Override
        public void onVimeoLoaded(final VimeoJson.ApiResult result) {
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showResults(result);
                    }
                });
            }
        }

        @Override
        public void onLoadFailed() {
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        hideLoading();
                    }
                });
            }
        }
    };

    public void setPageListener(ActionCallback callback) {
        pageListener = callback;
    }

    /**
     * The padding is kept for the next showResults and pushed at once to the current list if the
     * view exists.
     */
    public void setBottomPadding(int pad) {

        bottomPadding = pad;

        // set updated padding for recyclerview
        if (rootView != null) {
            SupportRecyclerView recyclerView = (SupportRecyclerView) rootView.findViewById(R.id.hqcp_fragment_recyclerview);
            if (recyclerView != null) {
                recyclerView.setBottomPadding(pad);
            }
        }
    }

    /**
     * Results are dropped unless rootView and a group with its group data are both present; in
     * that case the loading state is left as it is.
     */
    private void showResults(VimeoJson.ApiResult result) {

        if (context != null) {
            ExtendedApp app = (ExtendedApp) context.getApplicationContext();
            VimeoJson.BrandedGroup group = app.getVimeoGroup();

            if (rootView != null && group != null && group.group != null) {
                // init views
                SupportRecyclerView recyclerView = (SupportRecyclerView) rootView.findViewById(R.id.hqcp_fragment_recyclerview);
                final LinearLayoutManager manager = createLayoutManager(context);
                Resources resources = context.getResources();

                // configure the tablet grid
                if (isTabletLandscapeGrid(manager, resources)) {

                    final boolean isXL = resources.getBoolean(R.bool.isExtraLarge);

                    ((GridLayoutManager) manager).setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            int span;

                            // title card needs to take up a whole row
                            if (position == 0) {

                                if (isXL) {
                                    span = 3;
                                } else {
                                    span = 2;
                                }

                            } else {
                                span = 1;
                            }

                            return span;
                        }
                    });
                }

                recyclerView.setLayoutManager(manager);
                recyclerView.setBottomPadding(bottomPadding);

                // A new adapter is made for every result, so the previous one is released before
                // being replaced.
                if (adapter != null) {
                    adapter.release();
                }

                // create adapter, theme color should be vimeo
                int themeColor = ViewHelper.getColorCompat(resources, R.color.primary_vimeo);

                adapter = new VimeoBrandedListAdapter((byte) 9, (byte) 2,
                        context, result.nextPage, appStorage, favourites, group.branding,
                        group.group.description, result, adapterListener, themeColor);
                recyclerView.setAdapter(adapter);

                // pageListener fires at most once until contentReported is reset by a recreate.
                if (!contentReported && pageListener != null) {
                    contentReported = true;
                    pageListener.onAction();
                }

                // reveal content
                setLoading(false, false);
            }
        }
    }

    private final HqcpListAdapter.ItemActionListener adapterListener = new HqcpListAdapter.ItemActionListener() {
        @Override
        public boolean toggleChannelSubscription() {
            // Always false: no channel-subscribe request is sent.
            return false;
        }

        @Override
        public boolean toggleGroupMembership() {

            // Asks the listener to join or leave the app's group; true only when that was asked
            // while signed in.
            boolean previous = false;

            if (context != null) {
                ExtendedApp app = (ExtendedApp) context.getApplicationContext();
                VimeoJson.BrandedGroup group = app.getVimeoGroup();

                if (group != null && group.group != null && listener != null
                        && listener.toggleGroupSubscription(group.group)) {
                    previous = true;
                }
            }

            return previous;
        }

        @Override
        public void onChannelClick(JsonMapper.VideoItem videoItem) {
            if (listener != null) {
                listener.showChannel(videoItem);
            }
        }

        @Override
        public void onPlaylistClick(JsonMapper.VideoItem videoItem) {
            if (listener != null) {
                listener.showPlaylist(videoItem);
            }
        }

        @Override
        public void onVideoClick(JsonMapper.VideoItem videoItem, LayoutUtils.Bounds bounds) {
            if (listener != null) {
                listener.openVideo(videoItem, bounds);
            }
        }

        @Override
        public void onItemAddToPlaylist(JsonMapper.VideoItem videoItem) {
            if (listener != null) {
                listener.openAddToPlaylist(videoItem);
            }
        }

        @Override
        public void onItemAddToQueue(JsonMapper.VideoItem videoItem) {
            if (listener != null) {
                listener.addToQueue(videoItem);
            }
        }

        @Override
        public void onItemMarkFavourite(JsonMapper.VideoItem videoItem) {
            if (listener != null) {
                listener.addFavourite(videoItem);
            }
        }

        @Override
        public void onItemUnmarkFavourite(JsonMapper.VideoItem videoItem) {
            if (listener != null) {
                listener.removeFavourite(videoItem);
            }
        }
    };

    /**
     * Dereferences rootView, so it may only run after inflation, as onCreateView does.
     */
    private void setProgressColor(int color) {
        ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.hqcp_fragment_page_loading);
        ViewHelper.tintProgressBar(progressBar, color);
    }

    /**
     * With selected true the views fade instead of switching. For example, loading false fades the
     * progress bar from alpha 1 to 0 and the list from 0 to 1, using the short animation time.
     * With selected false the visibility changes at once.
     */
    private void setLoading(boolean loading, boolean selected) {

        ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.hqcp_fragment_page_loading);
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.hqcp_fragment_recyclerview);

        if (selected) {
            Animations.alpha(progressBar, loading ? 0f : 1f, loading ? 1f : 0f, null,
                    animationDurations.shortAnimTime, animationDurations);

            Animations.alpha(recyclerView, loading ? 1f : 0f, loading ? 0f : 1f, null,
                    animationDurations.shortAnimTime, animationDurations);

        } else {
            // show progress or show recyclerview
            progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
            recyclerView.setVisibility(loading ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (rootView != null) {
            // detach the root view from its parent
            try {
                // Only rootView is removed from that parent. A failing cast is ignored.
                ViewGroup parent = (ViewGroup) rootView.getParent();

                if (parent != null) {
                    parent.removeView(rootView);
                }
            } catch (Exception ignored) {
                // no root view, do nothing
            }
        }
    }
}
