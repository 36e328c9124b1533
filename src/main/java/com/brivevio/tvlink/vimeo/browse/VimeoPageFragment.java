/*
 * Videos page of the channel tabs: loads the list for the branded category the application
 * currently holds and shows it in a RecyclerView. onCreateView inflates the layout and calls
 * loadPageData, which builds a VimeoRequest and runs it on the executor. The callback posts
 * results to the Handler's thread, where onDataLoaded builds a new VimeoBrandedListAdapter and
 * reports the first load through pageReadyListener. Item actions are forwarded to the content
 * listener from the base class. The executor is either handed in by the parent adapter or created
 * here on demand, and only one created here is stopped in onDestroy.
 */
package com.brivevio.tvlink.vimeo.browse;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ProgressBar;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.cache.CacheStore;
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

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VimeoPageFragment extends BaseHqcpFragment {
    private VimeoBrandedListAdapter adapter;
    /**
     * Taken from the application's favourites and passed to both the request and the list adapter.
     */
    private VimeoJson.Pair2 dataSource;
    private View rootView;
    private Context context;
    private CacheStore cache;
    private BaseHqcpFragment.ActionCallback pageReadyListener;
    /**
     * Makes sure pageReadyListener is called only once per created view.
     */
    private boolean dataLoaded = false;
    private ExecutorService executor;
    /**
     * True only while the executor was created by getExecutor. This decides whether onDestroy may
     * stop it.
     */
    private boolean ownsExecutor = false;
    private final Handler handler = new Handler();

    /**
     * Falls back to a private single-thread executor when no shared one has been set.
     */
    private ExecutorService getExecutor() {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
            ownsExecutor = true;
        }
        return executor;
    }

    /**
     * An executor passed in is owned by the caller and is never stopped here.
     */
    public void setExecutor(ExecutorService executor) {
        this.executor = executor;
        this.ownsExecutor = false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        this.context = context;

        ExtendedApp app = (ExtendedApp) context.getApplicationContext();
        // The cache and favourites are fetched at attach time so they are ready before
        // onCreateView starts a load.
        cache = app.getVimeoCacheStore();
        dataSource = app.getVimeoFavourites();
    }

    @Override
    public void onDestroy() {
        // Cancels the adapter's work, and any executor created here, so that it stops with the fragment.
        super.onDestroy();
        if (adapter != null) {
            adapter.release();
        }
        if (ownsExecutor && executor != null) {
            executor.shutdownNow();
            executor = null;
            ownsExecutor = false;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // loadPageData and onDataLoaded skip their work while context is null, so results that
        // arrive after detach are dropped.
        context = null;
    }

    @Override
    public void setListener(BaseHqcpFragment.ContentListener listener, int bottomPadding) {
        super.setListener(listener, bottomPadding);
        if (adapter != null) {
            // The same adapterListener is registered again. It reads the base listener field at
            // click time, so the new listener takes effect.
            adapter.setListener(adapterListener);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.hqcp_fragment_loadable_page, container, false);

        if (savedInstanceState != null) {
            // A view rebuilt from saved state reports ready again on its next load.
            dataLoaded = false;
        }

        if (context != null) {
            ExtendedApp extendedApp = (ExtendedApp) context.getApplicationContext();
            VimeoJson.BrandedCategory branded = extendedApp.getBrandedCategory();
            if (branded != null) {
                // Must follow the inflate above, because setLoadingColor looks the progress bar up
                // in rootView.
                setLoadingColor(branded.branding.profileColor);
            }
        }

        // A load starts each time the view is created. Without branded category data nothing is
        // requested and the spinner stays visible.
        loadPageData();
        return rootView;
    }

    private final HqcpCallbacks.VimeoCallback dataListener = new HqcpCallbacks.VimeoCallback() {
        @Override
        public void onVimeoLoaded(final VimeoJson.ApiResult data) {
            // Results are posted to the Handler's thread before any view is touched.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onDataLoaded(data);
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
                        // A null rootView means the view is gone. Otherwise a failure just hides
                        // the spinner and shows the list as it is.
                        if (rootView != null) {
                            showContent();
                        }
                    }
                });
            }
        }
    };

    private void loadPageData() {
        if (context != null) {
            ExtendedApp extendedApp = (ExtendedApp) context.getApplicationContext();
            VimeoJson.BrandedCategory branded = extendedApp.getBrandedCategory();

            if (branded == null) {
                return;
            }

            VimeoRequest task = new VimeoRequest(context);
            // The request is keyed by the branding id the channel tabs stored on the application.
            task.configure(cache, (byte) 11, branded.branding.id, null, null, true);
            Runnable runnable = task.createTask(cache, dataListener, dataSource);

            Executor executor = getExecutor();
            executor.execute(runnable);
        }
    }

    private void showContent() {
        //transition over to normal content
        showLoading(false, false);
    }

    public void setPageReadyListener(BaseHqcpFragment.ActionCallback listener) {
        this.pageReadyListener = listener;
    }

    public void setBottomPadding(int bottom) {
        this.bottomPadding = bottom;

        if (rootView != null) {
            SupportRecyclerView recyclerView = (SupportRecyclerView) rootView.findViewById(R.id.hqcp_fragment_recyclerview);
            if (recyclerView != null) {
                recyclerView.setBottomPadding(bottom);
            }
        }
    }

    private void onDataLoaded(VimeoJson.ApiResult data) {
        if (context != null) {
            ExtendedApp extendedApp = (ExtendedApp) context.getApplicationContext();
            VimeoJson.BrandedCategory branded = extendedApp.getBrandedCategory();
            if (rootView != null && branded != null && branded.category != null) {
                SupportRecyclerView recyclerView = (SupportRecyclerView) rootView.findViewById(R.id.hqcp_fragment_recyclerview);
                // Each load installs a fresh layout manager and applies the current bottom
                // padding.
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
                recyclerView.setBottomPadding(bottomPadding);

                if (adapter != null) {
                    // The previous adapter is released before it is replaced, so its work stops
                    // with it.
                    adapter.release();
                }

                int primaryColor = ViewHelper.getColorCompat(getResources(), R.color.primary_vimeo);
                adapter = new VimeoBrandedListAdapter((byte) 11, (byte) 3
                        , context, data.nextPage, cache, dataSource, branded.branding,
                        null, data, adapterListener, primaryColor);
                recyclerView.setAdapter(adapter);

                // dataLoaded is set before the callback, so a second load on the same view does
                // not report ready again.
                if (!dataLoaded && pageReadyListener != null) {
                    dataLoaded = true;
                    pageReadyListener.onAction();
                }

                showLoading(false, false);
            }
        }
    }

    private void setLoadingColor(int color) {
        // Needs rootView to be non-null, which callers here ensure by running after inflate.
        ProgressBar loadingProgress = (ProgressBar) rootView.findViewById(R.id.hqcp_fragment_page_loading);
        ViewHelper.tintProgressBar(loadingProgress, color);
    }

    /**
     * Every call in this class passes false for both arguments, which hides the spinner and shows
     * the list without animation.
     */
    private void showLoading(boolean loading, boolean animate){
        ProgressBar loadingProgress = (ProgressBar) rootView.findViewById(R.id.hqcp_fragment_page_loading);
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.hqcp_fragment_recyclerview);

        if (animate) {
            Animations.alpha(loadingProgress, loading ? 0f : 1f, loading ? 1f : 0f, null, animationDurations.shortAnimTime, animationDurations);
            Animations.alpha(recyclerView, loading ? 1f : 0f, loading ? 0f : 1f, null, animationDurations.shortAnimTime, animationDurations);
        }
        else {
            loadingProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
            recyclerView.setVisibility(loading ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Each forwarding method checks the listener first, so actions made while no listener is set
     * are ignored.
     */
    private final HqcpListAdapter.ItemActionListener adapterListener = new HqcpListAdapter.ItemActionListener() {
        // Both return false: no channel-subscribe or group-join request is sent.
        @Override
        public boolean toggleChannelSubscription() {
            return false;
        }

        @Override
        public boolean toggleGroupMembership() {
            return false;
        }

        @Override
        public void onChannelClick(JsonMapper.VideoItem item) {
            if (listener != null) {
                listener.showChannel(item);
            }
        }

        @Override
        public void onVideoClick(JsonMapper.VideoItem item, LayoutUtils.Bounds bounds) {
            if (listener != null) {
                listener.openVideo(item, bounds);
            }
        }

        @Override
        public void onPlaylistClick(JsonMapper.VideoItem item) {
            if (listener != null) {
                listener.showPlaylist(item);
            }
        }

        @Override
        public void onItemAddToPlaylist(JsonMapper.VideoItem item) {
            if (listener != null) {
                listener.openAddToPlaylist(item);
            }
        }

        @Override
        public void onItemAddToQueue(JsonMapper.VideoItem item) {
            if (listener != null) {
                listener.addToQueue(item);
            }
        }

        @Override
        public void onItemMarkFavourite(JsonMapper.VideoItem item) {
            if (listener != null) {
                listener.addFavourite(item);
            }
        }

        @Override
        public void onItemUnmarkFavourite(JsonMapper.VideoItem item) {
            if (listener != null) {
                listener.removeFavourite(item);
            }
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (rootView != null) {
            try {
                // Removes rootView from the parent container when the view is destroyed. Any
                // exception raised while doing so is ignored.
                ViewParent parent = rootView.getParent();
                if (parent != null) {
                    ViewGroup view = (ViewGroup) parent;
                    view.removeView(rootView);
                }
            }
            catch (Exception e) {
                //do nothing here.
            }
        }
        // Cleared so that late callbacks see no view and skip their view updates.
        rootView = null;
    }
}
