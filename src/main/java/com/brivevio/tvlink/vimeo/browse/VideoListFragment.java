/*
 * Shows the videos of the channel stored on the application object, as the first page of
 * ChannelFragment's pager. onCreateView inflates the page and calls loadVideos, which builds a
 * request from the channel's branding id and runs it on the executor handed in by the adapter, or
 * on a single-thread executor of its own. The request reports through loadCallback, which posts to
 * the handler so that showVideos or clearAdapter runs on the fragment's thread. showVideos builds
 * a VimeoBrandedListAdapter, fires the page listener once and swaps the spinner for the list, and
 * item actions go through selectionCallback to the content listener.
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

public class VideoListFragment extends BaseHqcpFragment {

    private                         View                                    rootView;
    private                         Context                                 context;
    private                         VimeoBrandedListAdapter                      adapter;
    private                         BaseHqcpFragment.ActionCallback   pageListener;
    /**
     * Taken from the application in onAttach and passed to both the request task and the list
     * adapter.
     */
    private                         VimeoJson.Pair2                       favourites;
    private                         CacheStore                              cache;
    /**
     * Usually set by the pager adapter through setExecutor; when none was given, getExecutor
     * creates one and also records it in ownExecutor.
     */
    private                         ExecutorService                         executor;
    /**
     * The fallback executor made by getExecutor, shut down when the fragment is destroyed.
     */
    private                         ExecutorService                         ownExecutor;
    /**
     * Guards pageListener.onAction so it fires once; onCreateView clears it only when restoring
     * from saved state.
     */
    private                         boolean                                 loaded          = false;
    /**
     * Created on the thread that constructs the fragment; both loadCallback methods post through
     * it because the request may report from an executor thread.
     */
    private final                   Handler                                 handler         = new Handler();
    private final                   HqcpCallbacks.VimeoCallback             loadCallback    = new HqcpCallbacks.VimeoCallback() {

        @Override
        public void onVimeoLoaded(final VimeoJson.ApiResult result) {
            if(handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showVideos(result);
                    }
                });
            }
        }

        @Override
        public void onLoadFailed() {
            if(handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        clearAdapter();
                    }
                });
            }
        }

    };

    private final                   HqcpListAdapter.ItemActionListener    selectionCallback       = new HqcpListAdapter.ItemActionListener() {

        @Override
        public boolean toggleGroupMembership() {
            return false;
        }

        @Override
        public boolean toggleChannelSubscription() {
            // Asks the listener to subscribe to or unsubscribe from the app's channel; true only when
            // that was asked while signed in.
            boolean manage = false;
            if(context != null) {
                // Uses the channel the application holds, as stored by
                // ChannelFragment.applyChannel, not anything from the clicked item.
                VimeoJson.BrandedChannel channelData = ((ExtendedApp) context.getApplicationContext()).getVimeoChannel();
                if(channelData != null && channelData.branding != null && channelData.channel != null) {
                    if(listener != null && listener.toggleChannelSubscription(channelData.channel)) {
                        manage = true;
                    }
                }
            }
            return manage;
        }

        @Override
        public void onChannelClick(JsonMapper.VideoItem video) {
            if(listener != null) {
                listener.showChannel(video);
            }
        }

        @Override
        public void onPlaylistClick(JsonMapper.VideoItem video) {
            if(listener != null) {
                listener.showPlaylist(video);
            }
        }

        @Override
        public void onVideoClick(JsonMapper.VideoItem video, LayoutUtils.Bounds bounds) {
            if(listener != null) {
                listener.openVideo(video, bounds);
            }
        }

        @Override
        public void onItemAddToPlaylist(JsonMapper.VideoItem video) {
            if(listener != null) {
                listener.openAddToPlaylist(video);
            }
        }

        @Override
        public void onItemAddToQueue(JsonMapper.VideoItem video) {
            if(listener != null) {
                listener.addToQueue(video);
            }
        }

        @Override
        public void onItemMarkFavourite(JsonMapper.VideoItem video) {
            if(listener != null) {
                listener.addFavourite(video);
            }
        }

        @Override
        public void onItemUnmarkFavourite(JsonMapper.VideoItem video) {
            if(listener != null) {
                listener.removeFavourite(video);
            }
        }

    };

    /**
     * Creates its own executor only when setExecutor has not supplied one; the shared pool from
     * the adapter is never shut down in this class.
     */
    private ExecutorService getExecutor() {
        if(executor == null) {
            executor = ownExecutor = Executors.newSingleThreadExecutor();
        }
        return executor;
    }

    /**
     * Affects later loads only; a task already submitted keeps running on the executor it was sent
     * to.
     */
    public void setExecutor(ExecutorService executor) {
        this.executor = executor;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // Cache and favourites come from the application, so they stay null until the fragment is
        // attached.
        final ExtendedApp app = (ExtendedApp)context.getApplicationContext();
        this.cache = app.getVimeoCacheStore();
        this.favourites = app.getVimeoFavourites();
    }

    @Override
    public void setListener(ContentListener listener, int bottomPadding) {
        super.setListener(listener, bottomPadding);
        if(adapter != null) {
            adapter.setListener(selectionCallback);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(adapter != null) {
            adapter.release();
        }
        if(ownExecutor != null) {
            ownExecutor.shutdown();
            if(executor == ownExecutor) {
                executor = null;
            }
            ownExecutor = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.hqcp_fragment_loadable_page, container, false);
        if(savedInstanceState != null) {
            // Let the page callback fire again after the view is recreated.
            loaded = false;
        }
        if(context != null) {
            ExtendedApp app = (ExtendedApp)context.getApplicationContext();
            VimeoJson.BrandedChannel channel = app.getVimeoChannel();
            // When the application holds a channel with branding, the spinner is tinted
            // before loading starts.
            if(channel != null && channel.branding != null) {
                setProgressColor(channel.branding.profileColor);
            }
        }
        // Loading starts on every view creation, including a recreation after saved state.
        loadVideos();
        return rootView;
    }

    /**
     * Does nothing without a context or a stored channel with branding, and then no callback
     * fires. Otherwise the result comes back through loadCallback.
     */
    private void loadVideos() {
        if(context != null) {
            ExtendedApp app = (ExtendedApp) context.getApplicationContext();
            VimeoJson.BrandedChannel channel = app.getVimeoChannel();
            if(channel != null && channel.branding != null) {
                VimeoRequest request = new VimeoRequest(context);
                // Byte 6 is the same value showVideos gives VimeoBrandedListAdapter; the final
                // true is passed as it stands.
                request.configure(cache, (byte) 6, channel.branding.id, null, null, true);
                Runnable task = request.createTask(cache, loadCallback, favourites);
                getExecutor().execute(task);
            }
        }
    }

    /**
     * Runs after a failed load; it drops any list adapter but leaves the visibility of the spinner
     * and the list unchanged.
     */
    private void clearAdapter() {
        SupportRecyclerView view = (SupportRecyclerView)rootView.findViewById(R.id.hqcp_fragment_recyclerview);
        if(view != null) {
            view.setAdapter(null);
        }
    }

    public void setPageListener(BaseHqcpFragment.ActionCallback listener) {
        this.pageListener = listener;
    }

    /**
     * Runs on the handler's thread. It needs the stored channel to carry its video; otherwise the
     * result is dropped. Each result gets a fresh layout manager and adapter, and the previous
     * adapter is released first.
     */
    private void showVideos(final VimeoJson.ApiResult result) {
        if(context != null) {
            ExtendedApp app = (ExtendedApp)context.getApplicationContext();
            VimeoJson.BrandedChannel channelData = app.getVimeoChannel();
            if(rootView != null && channelData != null && channelData.channel != null) {
                SupportRecyclerView view = (SupportRecyclerView)rootView.findViewById(R.id.hqcp_fragment_recyclerview);
                LinearLayoutManager layoutManager = createLayoutManager(context);
                Resources resources = context.getResources();
                // The cast relies on isTabletLandscapeGrid being true only for a
                // GridLayoutManager. The first item spans 3 columns on extra-large screens and 2
                // otherwise, and every other item spans 1: for example, position 0 on an
                // extra-large screen gets 3 and position 5 gets 1.
                if(isTabletLandscapeGrid(layoutManager, resources)) {
                    final boolean isExtraLarge = resources.getBoolean(R.bool.isExtraLarge);
                    GridLayoutManager manager = (GridLayoutManager)layoutManager;
                    manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        public int getSpanSize(int position) {
                            return position == 0 ? (isExtraLarge ? 3 : 2) : 1;
                        }
                    });
                }
                view.setLayoutManager(layoutManager);
                view.setBottomPadding(bottomPadding);
                if(adapter != null) {
                    adapter.release();
                }
                int ownerId = ViewHelper.getColorCompat(resources, R.color.primary_vimeo);
                // Paging starts from result.nextPage, and the description comes from the stored
                // channel's video, not from the result.
                adapter = new VimeoBrandedListAdapter((byte) 6, (byte) 1, context, result.nextPage, cache, favourites, channelData.branding, channelData.channel.description, result, selectionCallback, ownerId);
                view.setAdapter(adapter);
                if(!loaded && pageListener != null) {
                    loaded = true;
                    pageListener.onAction();
                }
                // Shows the list and hides the spinner without animation.
                toggleLoading(false, false);
            }
        }
    }

    public void setBottomPadding(int padding) {
        // Stored in bottomPadding so showVideos applies it to a view created later.
        this.bottomPadding = padding;
        if(rootView != null) {
            SupportRecyclerView view = (SupportRecyclerView)rootView.findViewById(R.id.hqcp_fragment_recyclerview);
            if(view != null) {
                view.setBottomPadding(padding);
            }
        }
    }

    /**
     * rootView must already be inflated; onCreateView calls this right after inflation.
     */
    private void setProgressColor(int progressColor) {
        // set progressbar color.
        ProgressBar progressBar = (ProgressBar)rootView.findViewById(R.id.hqcp_fragment_page_loading);
        ViewHelper.tintProgressBar(progressBar, progressColor);
    }

    /**
     * loading true shows the spinner and hides the list, and false does the reverse. With animate,
     * both views fade between alpha 0 and 1 over the short duration instead of having their
     * visibility switched.
     */
    private void toggleLoading(boolean loading, boolean animate) {
        ProgressBar progressBar = (ProgressBar)rootView.findViewById(R.id.hqcp_fragment_page_loading);
        RecyclerView recyclerView = (RecyclerView)rootView.findViewById(R.id.hqcp_fragment_recyclerview);
        if(animate) {
            Animations.alpha(progressBar, loading ? 0 : 1, loading ? 1 : 0, null, animationDurations.shortAnimTime, animationDurations);
            Animations.alpha(recyclerView, loading ? 1 : 0, loading ? 0 : 1, null, animationDurations.shortAnimTime, animationDurations);
        } else {
            progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
            recyclerView.setVisibility(loading ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(rootView != null) {
            try {
                // Removes rootView from the container that held it; any exception while doing so
                // is ignored.
                ViewGroup root = (ViewGroup)rootView.getParent();
                if (root != null) {
                    root.removeView(rootView);
                }
            } catch (Exception e) {
                // Ignore
            }
        }
    }

}
