package com.brivevio.tvlink.vimeo.listing;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.cache.CacheStore;
import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.hqcp.fragment.BaseHqcpFragment;
import com.brivevio.tvlink.hqcp.fragment.LoadableMultiPageFragment;
import com.brivevio.tvlink.hqcp.model.HqcpCallbacks;
import com.brivevio.tvlink.util.ViewHelper;
import com.brivevio.tvlink.ui.SlideInRecyclerView;
import com.brivevio.tvlink.vimeo.adapter2.PortfolioAdapter;
import com.brivevio.tvlink.vimeo.adapter2.VimeoActionTask;
import com.brivevio.tvlink.vimeo.api.VimeoJson;
import com.brivevio.tvlink.vimeo.http.VimeoRequestLoader;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * this class shows the user's vimeo showcases and, once one of them is selected, the videos
 * inside of it.
 */
public class ContentListFragment extends LoadableMultiPageFragment {

    // this interface is used to notify the fragment that a showcase was selected
    // in the list.
    public interface Listener {
        void onItemSelected(VimeoJson.Showcase item);
    }

    /**
     * The showcase list adapter. It is rebuilt on every list load, so setListener can only reach
     * the adapter that exists when it is called.
     */
    private PortfolioAdapter adapter;

    // private reference for notifying a listener of item selections.
    private LoadableMultiPageFragment.LoadListener loadListener;

    // private handler
    private final Handler handler = new Handler();

    // this is set when returning from a showcase to the list and is passed along with the
    // next adapter swap
    private boolean replaceAdapter = false;

    // private favourites object
    private VimeoJson.Pair2 favourites;

    // private reference to listener for handling clicks on items in the recycler view.
    private final Listener portfolioListener = new Listener() {

        @Override
        public void onItemSelected(final VimeoJson.Showcase item) {
            ContentListFragment.this.onItemSelected(item);
        }
    };

    /**
     * Load callbacks can arrive off the main thread, so each one is posted to the handler before
     * the recycler view is touched. A load start posts a null result, which only reaches
     * showContent.
     */
    private final HqcpCallbacks.VimeoCallback portfolioListCallback = new HqcpCallbacks.VimeoCallback() {

        @Override
        public void onVimeoLoaded(final VimeoJson.ApiResult result) {
            if(ContentListFragment.this.handler != null) {
                ContentListFragment.this.handler.post(new Runnable() {

                    @Override
                    public void run() {
                        ContentListFragment.this.showPortfolioList(result);
                    }
                });
            }
        }

        @Override
        public void onLoadFailed() {
            if(ContentListFragment.this.handler != null) {
                ContentListFragment.this.handler.post(new Runnable() {

                    @Override
                    public void run() {
                        ContentListFragment.this.showPortfolioList(null);
                    }
                });
            }
        }
    };

    /**
     * Same pattern for the videos of an open showcase. Results reach showPortfolioVideos on the handler's
     * thread.
     */
    private final HqcpCallbacks.VimeoCallback portfolioVideosCallback = new HqcpCallbacks.VimeoCallback() {

        @Override
        public void onVimeoLoaded(final VimeoJson.ApiResult result) {
            if(ContentListFragment.this.handler != null) {
                ContentListFragment.this.handler.post(new Runnable() {

                    @Override
                    public void run() {
                        // unless the user went back to the showcase list meanwhile
                        if(ContentListFragment.this.subState != null) {
                            ContentListFragment.this.showPortfolioVideos(result);
                        }
                    }
                });
            }
        }

        @Override
        public void onLoadFailed() {
            if(ContentListFragment.this.handler != null) {
                ContentListFragment.this.handler.post(new Runnable() {

                    @Override
                    public void run() {
                        ContentListFragment.this.showPortfolioVideos(null);
                    }
                });
            }
        }
    };

    /**
     * if a showcase is currently open this goes back to the showcase list.
     * @return true if a showcase was open
     */
    @Override
    public boolean isSelectable() {
        final boolean result;

        // subState is cleared before loadContent runs, so the reload fetches the showcase list
        // instead of the feed. replaceAdapter is set first, so the next showPortfolioList passes true to
        // swapAdapter.
        if(this.subState != null) {
            result = true;
            this.replaceAdapter = true;
            this.subState = null;
            this.loadContent();
        } else {
            result = false;
        }
        return result;
    }

    /**
     * this stores the vimeo favourites of the application and returns the controller used by
     * the fragment.
     * @param application
     * @return
     */
    @Override
    public CacheStore createController(final ExtendedApp application) {
        // Every load task built later by loadContent receives these favourites.
        this.favourites = application.getVimeoFavourites();
        return application.getVimeoCacheStore();
    }

    /**
     * this will set the listener that is notified when a showcase is opened.
     * @param listener
     */
    public void setLoadListener(final LoadableMultiPageFragment.LoadListener listener) {
        // set activity listener
        this.loadListener = listener;
    }

    /**
     * this passes the content listener to the base fragment and sets the selection listener
     * on the current adapter.
     * @param listener
     * @param viewId
     */
    @Override
    public void setListener(final BaseHqcpFragment.ContentListener listener, final int viewId) {
        // set activity listener
        super.setListener(listener, viewId);

        // set listener for adapter
        if(this.adapter != null) {
            // Adapters created later get portfolioListener through their constructor. This call only
            // covers an adapter that already exists.
            this.adapter.setSelectListener(this.portfolioListener);
        }
    }


    /**
     * this sets up the recycler view of the base view and starts loading the content.
     * @param inflater
     * @param group
     * @param bundle
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup group, final Bundle bundle) {

        // store root view
        super.onCreateView(inflater, group, bundle);
        // Without a context nothing is set up, and the root view stored by the base class is
        // returned as it is.
        if(this.context != null) {
            // get reference to the video recycler view
            final SlideInRecyclerView recyclerView = (SlideInRecyclerView) this.rootView.
                    findViewById(R.id.hqcp_fragment_recyclerview);

            // set the load value
            this.setLoadingProgress(ViewHelper.getColorCompat(this.context.getResources(),
                    R.color.primary_vimeo));

            // create and set layout
            recyclerView.setLayoutManager(createLayoutManager(this.context));

            // loadContent starts the first load. While subState is null, this is the showcase
            // list.
            this.loadContent();
        }
        return this.rootView;
    }

    /**
     * this method loads either the showcase list or, if a showcase is open, the videos
     * of that showcase.
     */
    private void loadContent() {
        // With subState set, the loader gets type 11 with that showcase and reports to
        // portfolioVideosCallback. Otherwise it gets type 9 with relevantId and reports to portfolioListCallback.
        // Without a context nothing is loaded.
        if(this.context != null) {
            // variables
            final Runnable runnable;

            // request loader object
            final VimeoRequestLoader loader = new VimeoRequestLoader(this.context);

            // check state
            if (this.subState != null) {
                // create feed load task
                loader.prepare(this.controller, (byte) 11,
                        this.subState, null, null, true);
                runnable = loader.createTask(this.controller, this.portfolioVideosCallback,
                        this.favourites);
            } else {
                // create album load task
                loader.prepare(this.controller, (byte) 9,
                        this.relevantId, null, null, true);
                runnable = loader.createTask(this.controller, this.portfolioListCallback,
                        this.favourites);
            }

            // The loading view is shown before the task starts. The task then runs on a new
            // single-thread executor, off the calling thread.
            this.showLoading();
            final ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(runnable);
            executor.shutdown();
        }
    }

    /**
     * this will show the list of albums retrieved by the method call.
     * @param result
     */
    private void showPortfolioList(final VimeoJson.ApiResult result) {
        // A null result, as posted at load start, skips the adapter swap but still calls
        // showContent.
        if(result != null && this.context != null) {
            // get reference to the video recycler view
            final SlideInRecyclerView recyclerView = (SlideInRecyclerView) this.rootView.
                    findViewById(R.id.hqcp_fragment_recyclerview);

            // get reference to resources
            final Resources res = this.context.getResources();

            // get a list of each item and add to adapter
            if (recyclerView != null && res != null) {
                this.adapter = new PortfolioAdapter(this.context, res, result.nextPage, result,
                        this.portfolioListener, ViewHelper.getColorCompat(res, R.color.primary_vimeo));

                // swap in the new adapter
                recyclerView.swapAdapter(this.adapter, createLayoutManager(this.context),
                        null, this.replaceAdapter, -1, 0);
                // replaceAdapter applies to a single swap. It is cleared once it has been passed
                // on.
                this.replaceAdapter = false;
            }
        }
        this.showContent();
    }

    /**
     * this shows the videos of the selected showcase.
     * @param result
     */
    private void showPortfolioVideos(final VimeoJson.ApiResult result) {
        if(result != null && this.context != null) {
            // reference to recycler view and resources
            final SlideInRecyclerView recyclerView = (SlideInRecyclerView) this.rootView.
                    findViewById(R.id.hqcp_fragment_recyclerview);
            final Resources res = this.context.getResources();
            if (recyclerView != null && res != null) {
                // The feed always swaps with false as the replace argument. The new
                // VimeoActionTask gets the base listener, the open subState and the favourites.
                recyclerView.swapAdapter(new VimeoActionTask(this.context, result, this.listener,
                                (byte) 4, this.subState, this.controller, this.favourites,
                                ViewHelper.getColorCompat(res, R.color.primary_vimeo)),
                        createLayoutManager(this.context), null, false, -1, 0);
            }
        }
        this.showContent();
    }

    /**
     * this opens the selected showcase and notifies the load listener.
     * @param item
     */
    private void onItemSelected(final VimeoJson.Showcase item) {
        if(item != null) {
            // subState is set before loadContent, so the feed of this showcase is loaded rather
            // than the list. The load listener is told true afterwards. A null item changes
            // nothing.
            this.subState = item.id;
            this.loadContent();

            if(this.loadListener != null) {
                this.loadListener.onResult(true);
            }
        }
    }
}
