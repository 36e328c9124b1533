/*
 * Runs a Vimeo search for a query and shows the results in a recycler view inside a loadable page
 * layout. setSearch or setQuery supply the query and search type, and onCreateView inflates the
 * layout and calls setupLayout, which picks a layout manager and starts loadItems. loadItems does
 * nothing until a context and a non-empty query exist; it runs a VimeoRequest task on a new
 * single-thread executor whose callback posts the result to the handler. handleResult then either
 * builds a fresh HqcpSearchAdapter through showResult or shows the no-results text, and finally
 * hides the progress bar. The adapter reports search-type changes back through searchTypeListener,
 * which reloads with the new type.
 */
package com.brivevio.tvlink.vimeo.browse;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.cache.CacheStore;
import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.hqcp.fragment.AnimatedTabsFragment;
import com.brivevio.tvlink.hqcp.fragment.BaseHqcpFragment;
import com.brivevio.tvlink.hqcp.model.HqcpCallbacks;
import com.brivevio.tvlink.ui.Animations;
import com.brivevio.tvlink.ui.GroupAnimation;
import com.brivevio.tvlink.ui.SlidingTabLayout;
import com.brivevio.tvlink.ui.SupportRecyclerView;
import com.brivevio.tvlink.util.LayoutUtils;
import com.brivevio.tvlink.util.ViewHelper;
import com.brivevio.tvlink.vimeo.adapter.HqcpSearchAdapter;
import com.brivevio.tvlink.vimeo.api.VimeoJson;
import com.brivevio.tvlink.vimeo.api2.VimeoRequest;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 Fragment shows a list of items retrieved from the vimeo webservice.
 **/

public class VimeoListFragment extends AnimatedTabsFragment {

    /**
     * Search types 0 to 3. loadItems maps 1, 2 and 3 to their own request types, and anything else
     * to the default. showResult counts videos for 0 and 3, groups for 2 and users for 1. Any
     * other value gives a count of 0.
     */
    private byte searchType = 0;
    /**
     * A null or empty query makes loadItems return without starting a request.
     */
    private String query = null;
    /**
     * Rebuilt by showResult for every shown result and dropped by setQuery, so it only ever holds
     * the latest result set.
     */
    private HqcpSearchAdapter adapter;
    /**
     * Set in onAttach; setupLayout, loadItems, showResult, showNoResults and setLoading each
     * return or skip their work while it is null.
     */
    private Context context;
    private View rootView;
    /**
     * Bound to the looper of the thread that constructs the fragment; request callbacks arrive on
     * a worker thread and are posted through it before touching views.
     */
    private final Handler handler = new Handler();
    /**
     * Incremented by each loadItems on the main thread. Only the result of the latest load is shown.
     */
    private int loadGeneration = 0;

    /**
     * Fades the tab strip's background to the Vimeo primary colour over the given duration; if the
     * view, group or tab strip is missing, the group is returned untouched.
     */
    @Override
    public GroupAnimation animateBackground(int duration, GroupAnimation group) {

        SlidingTabLayout background;

        if( rootView != null && group != null) {

            background = (SlidingTabLayout) rootView.findViewById(R.id.hqcp_fragment_tabbed_tabs);

            if( background != null) {

                // Without a context the colour resource can't be read, so a fixed colour value is
                // used instead.
                int finalColor = (context != null)
                        ? ViewHelper.getColorCompat(context.getResources(), R.color.primary_vimeo)
                        : -13421773;

                group.setCurrentView(background);
                group.backgroundColor(finalColor, duration);
            }
        }

        return group;
    }

    /**
     * Same target view as animateBackground, but animates between two caller-supplied colours
     * instead of reading the resource.
     */
    @Override
    public GroupAnimation animateBackgroundTransition(int initialColor, int finalColor,
                                                      GroupAnimation group) {

        SlidingTabLayout background;

        if( rootView != null && group != null) {

            background = (SlidingTabLayout) rootView.findViewById(R.id.hqcp_fragment_tabbed_tabs);

            if( background != null) {

                group.setCurrentView(background);
                group.backgroundColor(initialColor, finalColor);
            }
        }

        return group;
    }

    /**
     * Forwards the listener to an adapter that already exists; adapters built later pick it up
     * from super.listener in showResult.
     */
    @Override
    public void setListener(final BaseHqcpFragment.ContentListener listener, int columns) {

        super.setListener(listener, columns);

        if( this.adapter != null) {

            this.adapter.setListener(listener);
        }
    }

    @Override
    public void onAttach(Context c) {

        super.onAttach(c);
        this.context = c;
    }

    /**
     * Only stores the values and starts no load, so it must run before the view is created for
     * setupLayout's loadItems to use them.
     */
    public void setSearch(byte sortMode, String query) {

        this.searchType = sortMode;
        this.query = query;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {

        rootView = inflater.inflate(R.layout.hqcp_fragment_loadable_page, container, false);
        // Shows the list and hides the progress bar instantly; setLoading skips this if no
        // activity is attached yet.
        setLoading(false, false);
        setupLayout();

        return rootView;
    }

    /**
     * Does nothing, including loading, when the fragment has no context.
     */
    private void setupLayout() {

        if( context != null) {

            final boolean isExtraLargeDevice;
            LinearLayoutManager manager;
            SupportRecyclerView recyclerView;
            Resources resources;

            tintProgress();

            recyclerView = (SupportRecyclerView)rootView.findViewById(R.id.hqcp_fragment_recyclerview);
            manager = createLayoutManager(context);
            resources = context.getResources();

            // The inherited check decides whether the manager is a grid; only then is the cast to
            // GridLayoutManager made.
            if( isTabletLandscapeGrid(manager, resources)) {

                isExtraLargeDevice = resources.getBoolean(R.bool.isExtraLarge);

                ((GridLayoutManager)manager).setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

                    @Override
                    public int getSpanSize(int position) {

                        // The first item takes 3 spans on extra-large devices and 2 otherwise;
                        // every other position takes 1.
                        if(position == 0) {

                            //noinspection ConstantConditions
                            return (isExtraLargeDevice) ? 3 : 2;
                        }

                        return 1;
                    }
                });
            }

            recyclerView.setLayoutManager(manager);
            loadItems();
        }
    }

    /**
     * Drops the old adapter and, if the view exists, shows the animated loading state and reloads;
     * before the view exists the query is only stored for setupLayout to load.
     */
    public void setQuery(String query) {

        this.query = query;
        adapter = null;

        if( rootView != null) {

            setLoading(true, true);
            loadItems();
        }
    }

    /**
     * Refreshes the current adapter's header first, so the header shows the new type while the old
     * items stay until the new result replaces the adapter.
     */
    private void switchSearchType(byte newSort) {

        this.searchType = newSort;

        if( adapter != null) {

            adapter.refreshHeader();
        }

        loadItems();
    }

    private void loadItems() {

        if( context == null || query == null || query.length() <= 0) {

            return;
        }

        final ExtendedApp application = ((ExtendedApp) context.getApplicationContext());
        VimeoRequest request;
        Runnable task;
        CacheStore cacheStore;
        // Default request type, used for search type 0 and any unmapped value.
        int requestType = 25;
        VimeoJson.Pair2 pair;

        //request type depends on the current search type
        if( searchType == 3) {

            requestType = 26;

        } else if( searchType == 2) {

            requestType = 28;

        } else if( searchType == 1) {

            requestType = 27;
        }

        request = new VimeoRequest(context);
        cacheStore = application.getVimeoCacheStore();
        // The favourites pair is handed to createTask together with the cache store.
        pair = application.getVimeoFavourites();

        request.configure(cacheStore, (byte)requestType, query, null, null, true);

        // Example: a load for query "a" gets generation 1, then a load for "b" gets 2; when "a"'s
        // result arrives, 1 differs from 2 and it is discarded.
        final int generation = ++loadGeneration;
        task = request.createTask(cacheStore, new HqcpCallbacks.VimeoCallback() {

            @Override
            public void onVimeoLoaded(final VimeoJson.ApiResult result) {

                handler.post(new Runnable() {

                    @Override
                    public void run() {

                        if( generation == loadGeneration) {

                            handleResult(result);
                        }
                    }
                });
            }

            @Override
            public void onLoadFailed() {

                // Failures go through resultListener, which posts handleResult(null) and so shows
                // the no-results text; this path does not compare generations.
                resultListener.onLoadFailed();
            }
        }, pair);
        // Each call starts its own executor and earlier loads are not cancelled. Only the result
        // of the latest load replaces the adapter.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(task);
        // The worker thread ends once the task has finished.
        executor.shutdown();
    }

    /**
     * Stores the padding in the inherited field so showResult can reapply it to the recycler, and
     * applies it now if the view already exists.
     */
    public void setBottomPadding(int padding) {

        SupportRecyclerView recyclerView;

        this.bottomPadding = padding;

        if( rootView != null) {

            recyclerView = (SupportRecyclerView)rootView.findViewById(R.id.hqcp_fragment_recyclerview);

            if( recyclerView != null) {

                recyclerView.setBottomPadding(this.bottomPadding);
            }
        }
    }

    /**
     * The item count comes from whichever array matches the search type; for example type 2 with
     * 12 groups gives 12, and a null array gives 0.
     */
    private void showResult(VimeoJson.ApiResult apiResult) {

        if( apiResult != null && context != null) {

            int items = 0;
            Resources resources = context.getResources();
            SupportRecyclerView recyclerView;

            if (searchType == 3 || searchType == 0) {

                items = (apiResult.videos != null) ? apiResult.videos.length : 0;

            } else if (searchType == 2) {

                items = (apiResult.groups != null) ? apiResult.groups.length : 0;

            } else if (searchType == 1) {

                items = (apiResult.users != null) ? apiResult.users.length : 0;
            }

            // A new adapter per result carries the query, count, next page token and the full
            // result, along with the listener and searchTypeListener for type switches.
            adapter = new HqcpSearchAdapter(context, resources, animationDurations,
                    this.query, items, apiResult.nextPage,
                    apiResult, super.listener, ViewHelper.getColorCompat(resources, R.color.primary_vimeo),
                    this.searchType, searchTypeListener);

            recyclerView = (SupportRecyclerView) rootView.findViewById(R.id.hqcp_fragment_recyclerview);
            recyclerView.setBottomPadding(this.bottomPadding);
            recyclerView.setAdapter(adapter);

            // Hides any no-results text left over from an earlier empty search.
            TextView noResults = (TextView) rootView.findViewById(R.id.hqcp_fragment_no_results);
            if( noResults != null) {

                noResults.setVisibility(View.GONE);
            }
        }
    }

    /**
     Called when loading has completed. If result is not null, display the results. If result is null, display "no results"
     */
    private void handleResult(VimeoJson.ApiResult result) {

        if( result != null) {

            showResult(result);

        } else {

            showNoResults();
        }

        // Runs for both outcomes so the progress bar is hidden with animation after every
        // completed load.
        setLoading(false, true);
    }

    /**
     * Acts only when the recycler, the no-results text and the progress bar are all found; then it
     * hides the first two views' list and spinner and shows the localized message.
     */
    private void showNoResults() {

        if(rootView == null || context == null) {

            return;
        }

        final SupportRecyclerView recyclerView;
        final TextView noResults;
        final ProgressBar loading;

        recyclerView = (SupportRecyclerView) rootView.findViewById(R.id.hqcp_fragment_recyclerview);
        noResults = (TextView) rootView.findViewById(R.id.hqcp_fragment_no_results);
        loading = (ProgressBar) rootView.findViewById(R.id.hqcp_fragment_page_loading);

        if( recyclerView != null && noResults != null && loading != null) {

            recyclerView.setVisibility(View.GONE);
            loading.setVisibility(View.GONE);
            noResults.setVisibility(View.VISIBLE);
            noResults.setText(context.getResources().getString(R.string.generic_no_results));
        }
    }

    /**
     Shows or hides the progressbar and list view appropriately
     */
    private void setLoading(boolean isLoading, boolean useAnimations) {

        // Without a view or context there is nothing to switch, so the call is ignored.
        if(rootView == null || context == null) {

            return;
        }

        float alphaInitial, alphaFinal, yInitial, yFinal, height;
        final SupportRecyclerView recyclerView;
        final ProgressBar loading;
        int[] screenSize;

        // The screen size needs the activity's window manager; with no activity, screenSize stays
        // null and no view changes.
        if( getActivity() != null) {

            screenSize = LayoutUtils.getScreenSize(context, getActivity().getWindowManager());

        } else {

            screenSize = null;
        }

        recyclerView = (SupportRecyclerView) rootView.findViewById(R.id.hqcp_fragment_recyclerview);
        loading = (ProgressBar) rootView.findViewById(R.id.hqcp_fragment_page_loading);

        if( recyclerView != null && loading != null && screenSize != null && screenSize.length == 2) {

            // The screen height is the distance the recycler slides down to move fully out of
            // view.
            height = (float) screenSize[1]; //save height

            // Example with isLoading true: the progress bar fades from 0 to 1 while the recycler
            // moves from y 0 to the screen height; false reverses both.
            if( useAnimations) {

                //animate progressbar alpha
                alphaInitial = (isLoading) ? 0f : 1f;
                alphaFinal = (isLoading) ? 1f : 0f;
                Animations.alpha(loading, alphaInitial, alphaFinal, null, animationDurations.shortAnimTime, this.animationDurations);

                //animate recycler y (recycler is hidden when loading is active)
                yInitial = (isLoading) ? 0f : height;
                yFinal = (isLoading) ? height : 0f;
                Animations.y(recyclerView, yInitial, yFinal, null, animationDurations.shortAnimTime, animationDurations);

            } else {

                //instant switch views
                recyclerView.setVisibility((isLoading) ? View.GONE : View.VISIBLE);
                loading.setVisibility((isLoading) ? View.VISIBLE : View.GONE);

            }
        }
    }

    /**
     * Tinting is applied only on API 21 and above, and only once the view exists.
     */
    private void tintProgress() {

        if(Build.VERSION.SDK_INT >= 21 && context != null && rootView != null) {

            ProgressBar bar = (ProgressBar) rootView.findViewById(R.id.hqcp_fragment_page_loading);
            int tint = ViewHelper.getColorCompat(context.getResources(), R.color.primary_vimeo);
            ViewHelper.tintProgressBar(bar, tint);
        }
    }

    /**
     Called when the search type changes
     */
    public interface SortChangeListener {

        /**
         * Receives the new search type byte chosen from the adapter.
         */
        public void onSearchTypeChanged(byte newSort);
    }

    /**
     * Passed to each adapter so a type change picked there triggers switchSearchType here.
     */
    private final SortChangeListener searchTypeListener = new SortChangeListener() {

        @Override
        public void onSearchTypeChanged(byte newSort) {

            VimeoListFragment.this.switchSearchType(newSort);
        }
    };

    /**
     * Both callbacks hop to the handler, so handleResult runs on the handler's thread whatever
     * thread reports the outcome.
     */
    private final HqcpCallbacks.VimeoCallback resultListener = new HqcpCallbacks.VimeoCallback() {

        @Override
        public void onVimeoLoaded(final VimeoJson.ApiResult result) {

            if( handler != null) {

                handler.post(new Runnable() {

                    @Override
                    public void run() {

                        handleResult(result);
                    }
                });
            }
        }

        @Override
        public void onLoadFailed() {

            if( handler != null) {

                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        //noinspection ConstantConditions
                        handleResult(null);
                    }
                });
            }
        }
    };

    /**
     * After the inherited teardown, removes every child of the root view's parent container; any
     * exception from this is ignored.
     */
    @Override
    public void onDestroyView() {

        super.onDestroyView();

        if( rootView != null) {

            try {

                ViewGroup container = (ViewGroup)rootView.getParent();
                if( container != null) {

                    container.removeAllViews();
                }

            } catch( Exception ignored) {}
        }
    }
}
