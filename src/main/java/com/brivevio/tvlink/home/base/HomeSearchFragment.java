package com.brivevio.tvlink.home.base;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.data.MediaItem;
import com.brivevio.tvlink.data.MediaItemHelper;
import com.brivevio.tvlink.home.adapter.FavouritesAdapter;
import com.brivevio.tvlink.home.adapter.MediaRecordsAdapter;
import com.brivevio.tvlink.home.loader2.SectionFactory;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.ui.SlideInRecyclerView;
import com.brivevio.tvlink.ui.SupportRecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HomeSearchFragment extends BaseHomeFragment {

    // Predefined class members
    private String query;
    private byte mode = MODE_RECORDS;
    private FavouritesAdapter detailAdapter;
    private MediaRecordsAdapter resultsAdapter;
    private SlideInRecyclerView recyclerView;
    private final ArrayList<MediaItemHelper.MediaItemGroup> results = new ArrayList<>();
    private int selectedIndex;
    private int pendingScroll;
    private boolean searchMode = false;
    private Resources resources;
    private SearchTask searchTask;
    private boolean endReached = false;
    private boolean layoutPending = false;
    private DisplayState pendingState;
    private boolean pendingAnimate;
    private boolean pendingRefresh = false;

    // UI members
    private RelativeLayout rootView;

    // Predefined variables
    private static final byte MODE_RECORDS = 0;
    private static final byte MODE_FAVOURITES = 1;
    private static final byte STATUS_IDLE = 0;
    private static final byte STATUS_RUNNING = 1;
    private static final byte STATUS_FINISHED = 2;
    private final Handler handler = new Handler();
    private byte searchPhase = STATUS_IDLE;
    private ImageLoader imageLoader;

    /**
     * The Handler binds to the looper of the thread that creates this fragment. Every callback
     * posted by SearchTask runs on that thread, so results and adapter updates happen there.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        rootView = null;
        resources = null;
        if (recyclerView != null) { recyclerView.flush(); }
        recyclerView = null;
        if (imageLoader != null) { imageLoader.shutdown(); }
        imageLoader = null;
        if (resultsAdapter != null) { resultsAdapter.release(); }
        resultsAdapter = null;
        if (detailAdapter != null) { detailAdapter.release(); }
    }

    /**
     * Returns null when there is no view. scrollOffset is the first completely visible position,
     * and may be -1 when no item is fully visible.
     */
    @Override
    public DisplayState saveState() {
        DisplayState state = null;

        if (rootView != null) {
            RecyclerView.LayoutManager layoutManager;

            // Obtain the required state
            state = new DisplayState();
            state.displayType = mode;
            state.referenceInt = selectedIndex;
            state.referenceString = query;

            // Check it exists
            if (recyclerView == null) { recyclerView = (SlideInRecyclerView) rootView.findViewById(R.id.home_search_recyclerview); }

            // Check it exists, once more from the Layout Manager
            if (recyclerView != null) {

                // Obtain the Recycler View and Layout Manager
                layoutManager = recyclerView.getCurrentLayoutManager();

                // Check that the Layout Manager is not null
                if (layoutManager != null && layoutManager instanceof LinearLayoutManager) {

                    // Obtain the current scroll offset
                    state.scrollOffset = ((LinearLayoutManager) layoutManager).findFirstCompletelyVisibleItemPosition();
                }
            }
        }

        // Return result
        return state;
    }

    public boolean isSearchMode() {
        return searchMode;
    }

    /**
     * With no view yet, the state is kept and replayed from onCreateView. When a layout is still
     * pending, a change only sets pendingRefresh; restoreLinearLayout runs that search once the
     * layout is ready.
     */
    @Override
    public void applyState(DisplayState newState, boolean animate) {
        if (newState != null && rootView != null) {
            boolean changed = false;
            RecyclerView.LayoutManager layoutManager;

            // Compare individual properties between the two
            if (newState.displayType != mode) { changed = true; mode = newState.displayType; }
            // The mode is updated first, so a new selected group is taken only when the resulting
            // mode is favourites.
            if (newState.referenceInt != selectedIndex && mode == MODE_FAVOURITES) { changed = true; selectedIndex = newState.referenceInt; }
            // A null incoming query never clears the current one. A non-null query is taken if it
            // differs or if none is set.
            if (newState.referenceString != null && query != null && !newState.referenceString.equals(query)) { changed = true; query = newState.referenceString; } else if (query == null && newState.referenceString != null) { changed = true; query = newState.referenceString; }

            // Check it is valid
            if (recyclerView == null) { recyclerView = (SlideInRecyclerView) rootView.findViewById(R.id.home_search_recyclerview); }

            // Check it exists, once more from the Layout Manager
            if (recyclerView != null) {

                // Obtain the Recycler View and Layout Manager
                layoutManager = recyclerView.getCurrentLayoutManager();

                // Check that the Layout Manager is not null
                if (layoutManager != null && layoutManager instanceof LinearLayoutManager) {

                    // Obtain the current scroll offset and compare it against the new one
                    if (((LinearLayoutManager) layoutManager).findFirstCompletelyVisibleItemPosition() != newState.scrollOffset) {
                        // Kept until finishSearch applies it after the next search completes.
                        pendingScroll = newState.scrollOffset;
                        changed = true;
                    }
                }
            }

            // Determine if the state or properties have changed
            if ((changed || animate) && !layoutPending) {

                // One or more records have changed, continue
                restoreLinearLayout();
                // Runs with the current searchMode, not one from the saved state. DisplayState
                // carries no search mode.
                search(query, searchMode);
            } else {

                // Set refresh required flag to true
                pendingRefresh = true;
            }

        } else {

            // Store for use later
            pendingState = newState;
            pendingAnimate = animate;
        }
    }

    /**
     * Returns true only when this call left favourites mode and went back to the records list. In
     * records mode it changes nothing and returns false.
     */
    @Override
    public boolean handleBack() {
        boolean result = true;

        // Check if the mode is specified to be favourite
        if (mode == MODE_FAVOURITES) {

            // Return to normal mode
            setMode(MODE_RECORDS, true, false);
        } else { result = false; }

        // Return result
        return result;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Obtain resources object from base activity
        resources = context.getResources();
    }

    /**
     * Removes every child of the container holding rootView, not just rootView. Any failure here
     * is ignored.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (rootView != null) {
            try {
                ViewGroup parent = (ViewGroup) rootView.getParent();
                if (parent != null) { parent.removeAllViews(); }
            } catch (Exception e) { }
        }
    }

    /**
     * layoutPending is set before any pending state is replayed. That makes applyState defer its
     * search to restoreLinearLayout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Obtain the root layout
        rootView = (RelativeLayout) inflater.inflate(R.layout.home_search_fragment, container, false);

        // Mark the layout as pending
        layoutPending = true;

        // Check if a pending state exists
        if (pendingState != null) {

            // Apply the state - bypasses running search again
            applyState(pendingState, pendingAnimate);
            // Cleared so a later onCreateView does not replay the same state again.
            pendingState = null;
        }

        // Defer the layout setup until the view has been created
        new PrefetchTask().execute();

        // Return result
        return rootView;
    }

    /**
     * Rebuilds the adapter and layout manager for the current mode with force set, then clears
     * layoutPending. Any search deferred while the layout was pending runs here, once.
     */
    private void restoreLinearLayout() {
        if (rootView != null) {
            recyclerView = (SlideInRecyclerView) rootView.findViewById(R.id.home_search_recyclerview);
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            setMode(mode, false, true);

            // Clear layout pending
            layoutPending = false;

            // Check refresh pending, execute if required
            if (pendingRefresh) {
                pendingRefresh = false;
                search(query, searchMode);
            }
        }
    }

    /**
     * Force rebuilds even when the mode is unchanged, and disables animation and the swap-back
     * direction. swappingBack is true only when going from favourites to records. Favourites with
     * no results falls back to records, because the detail adapter needs
     * results.get(selectedIndex). In that mode, selectedIndex must be a valid group index.
     */
    private void setMode(byte newMode, boolean animate, boolean force) {

        // Check that the mode is not the same as before
        if ((mode != newMode || force) && results != null) {

            // Ensure sync to results
            synchronized (results) {
                LinearLayoutManager layoutManager;
                RecyclerView.Adapter newAdapter;
                boolean orientation;
                boolean swappingBack;

                // Determine if swapping back
                if (force) { swappingBack = false; animate = false; } else { swappingBack = newMode == MODE_RECORDS && mode == MODE_FAVOURITES; }

                // Set the mode
                mode = newMode;

                // Check it is valid
                if (imageLoader == null) { imageLoader = new ImageLoader(context); }
                if (recyclerView == null) { recyclerView = (SlideInRecyclerView) rootView.findViewById(R.id.home_search_recyclerview); }

                // Check if the value of results is 0 and the mode is favourite
                if (results.size() == 0 && mode == MODE_FAVOURITES) {

                    // Reset to MODE_RECORDS
                    mode = MODE_RECORDS;
                }

                // Check if the mode is set to MODE_RECORDS
                if (mode == MODE_RECORDS) {

                    // If the adapter is already instantiated, just swap the widget
                    if (resultsAdapter == null) {

                        // Create the adapter
                        resultsAdapter = new MediaRecordsAdapter(context, searchMode, imageLoader, results, adapterListener, modeListener);
                    } else { resultsAdapter.attach(context, resources, imageLoader, adapterListener, modeListener); }
                } else if (mode == MODE_FAVOURITES) {

                    // If the adapter is already instantiated, just swap the widget
                    if (detailAdapter == null) {

                        // Create the adapter
                        detailAdapter = new FavouritesAdapter(context, resources, imageLoader, results.get(selectedIndex), adapterListener, true);
                    } else { detailAdapter.setup(context, resources, imageLoader, adapterListener, results.get(selectedIndex)); }
                }

                // Determine the orientation of the window
                orientation = resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

                // Create the layout manager based on the orientation
                if (orientation) {
                    // Two columns in landscape. spanSizeLookup makes position 0 span both columns.
                    layoutManager = new GridLayoutManager(context, 2);
                } else {
                    layoutManager = new LinearLayoutManager(context);
                }

                // Check orientation is landscape, if so set span lookup
                if (orientation) { ((GridLayoutManager) layoutManager).setSpanSizeLookup(spanSizeLookup); }

                // Set new paddings for the views
                int spacing = (int) resources.getDimension(R.dimen.item_spacing);
                recyclerView.setBottomPadding(spacing);
                recyclerView.setRightPadding(spacing);

                // Set the new adapter
                if (animate) {
                    // swappingBack sets the direction of the animated swap when returning from
                    // favourites.
                    newAdapter = mode == MODE_RECORDS ? resultsAdapter : detailAdapter;
                    recyclerView.swapAdapter(newAdapter, layoutManager, null, swappingBack, 0, 0);
                } else {
                    recyclerView.setAdapter(mode == MODE_RECORDS ? resultsAdapter : detailAdapter, layoutManager, null, 0);
                }

                // Ensure the view is VISIBLE
                rootView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Returns the position of the first item in the group that equals the given item. It returns
     * -1 for a null item, an out-of-range group or no match.
     */
    private int indexOfItem(int selectedIndex, MediaItem item) {
        int result = -1;

        // Check the item is valid
        if (item != null && selectedIndex >= 0 && results != null) {

            // Ensure sync to results
            synchronized (results) {

                // Check the adapter has items
                if (selectedIndex < results.size()) {
                    MediaItemHelper.MediaItemGroup section = results.get(selectedIndex);

                    // Check that the section has items
                    if (section != null && section.items != null) {
                        int i = 0;
                        int c = section.items.length;

                        // Search for the item
                        for (; i < c; i++) {

                            // Check that the item can be found
                            if (item.equals(section.items[i])) {
                                result = i;
                                break;
                            }
                        }
                    }
                }
            }
        }

        // Return result
        return result;
    }

    /**
     * Returns the first group whose type matches, or -1. A later group of the same type is never
     * found.
     */
    private int findResultIndex(byte sectionType) {
        int result = -1;

        // Check if items exist
        if (results != null) {

            // Lock reference to results
            synchronized (results) {
                int i = 0;
                int c = results.size();
                MediaItemHelper.MediaItemGroup mediaItems;

                // Begin search
                for (; i < c; i++) {

                    // Determine if the item exists
                    if (results.get(i) != null) {

                        // Get the current item
                        mediaItems = results.get(i);

                        // Compare the types
                        if (mediaItems.type == sectionType) {
                            result = i;
                            break;
                        }
                    }
                }
            }
        }

        // Return result
        return result;
    }

    /**
     * Turning search mode on re-runs the current query, appending to the shown results, unless the
     * end was reached. Turning it off after the end was reached starts a fresh, non-appending
     * search. The app-wide flag and the adapter are updated in both cases.
     */
    private void setSearchMode(boolean searchMode) {

        // Check if the search mode is enabled
        if (searchMode) {

            // Run the search again if it has not reached its end
            if (!endReached) {

                // Re-run search
                startSearch(query, false, true);
            }
        } else if (endReached) {

            // Start a new search
            startSearch(query, true, false);
        }

        // Set the search mode
        this.searchMode = searchMode;

        // Set the application search flag
        if (context != null) {
            ((ExtendedApp) context.getApplicationContext()).setSearchActive(searchMode);
        }

        // Check if the adapter is not null, if so, notify it
        if (resultsAdapter != null) { resultsAdapter.setEnabled(searchMode); }
    }

    private final SearchModeListener modeListener = new SearchModeListener() {
        @Override
        public void onSearchModeChanged(boolean search) { setSearchMode(search); }
    };

    private void setResultCount(int position) {
        if (resultsAdapter != null) { resultsAdapter.setResultCount(position); }
    }

    private void setFilterText(String filter) {
        if (resultsAdapter != null) { resultsAdapter.setSearchQuery(filter); }
    }

    private void setAdapterFlags(boolean searching, boolean animate) {

        // Check if result adapter exists, if so, update searching flag
        if (resultsAdapter != null) {
            resultsAdapter.updateHeader(searching, animate);
        }
    }

    /**
     * In favourites mode, this animates back to the records list. Otherwise it clears the adapter,
     * or creates one with a forced setMode if none exists. A task still running is cancelled,
     * then searchPhase goes to IDLE.
     */
    public void resetResults() {

        // Ensure sync to results
        if (results != null) {
            synchronized (results) {

                // Clear results
                results.clear();
            }
        }

        // Cancel a search that is still running
        if (searchPhase == STATUS_RUNNING && searchTask != null) { searchTask.cancel(); }

        // Set search status to IDLE
        searchPhase = STATUS_IDLE;

        // Check if the current mode is favourites
        if (mode == MODE_FAVOURITES) {

            // Force select normal mode
            setMode(MODE_RECORDS, true, false);
        } else {

            // Check if the results adapter exists, if so, clear
            if (resultsAdapter != null) {
                resultsAdapter.clearItems();
            } else { setMode(MODE_RECORDS, false, true); }
        }
    }

    /**
     * A null query is ignored. This method can set searchMode to true but never clears it. If
     * there is no adapter yet, results are emptied and a forced setMode creates one. Without an
     * adapter, no search starts.
     */
    public void search(String query, boolean searchMode) {

        // Ensure search query is valid
        if (query != null) {

            // Check if search mode is active
            if (searchMode) {

                // Set search mode flag
                this.searchMode = true;
            }

            // Check if the adapter is null, if so, execute mode again
            if (resultsAdapter == null) {

                // Clear results
                if (results != null) {
                    synchronized (results) {
                        results.clear();
                    }
                }

                // Ensure mode is set
                setMode(mode, false, true);
            }

            // Continue, if the adapter is not null
            if (resultsAdapter != null) {

                // Reset the header's result count
                setResultCount(0);

                // Set the search query on the adapter
                setFilterText(query);

                // Clear and reset existing results
                resetResults();

                // Start the search
                startSearch(query, true, this.searchMode);

            }
        }
    }

    /**
     * Cancels a task still marked RUNNING before replacing it, so its late results and completion
     * are dropped. Every start resets endReached and sets the header to searching.
     */
    private void startSearch(String query, boolean newSearch, boolean appendSection) {

        // Ensure query and results are valid
        if (query != null && results != null) {

            // Ensure sync to results
            synchronized (results) {

                // Check if the search task is currently running
                if (searchPhase == STATUS_RUNNING && searchTask != null) {

                    // Cancel it
                    searchTask.cancel();
                }

                // Reset the end reached flag
                endReached = false;

                // Set the query
                this.query = query;

                // Indicate to the adapter that a search is running
                setAdapterFlags(true, true);

                // Set search status to RUNNING
                searchPhase = STATUS_RUNNING;

                // Determine if appending section
                int result_count = 0;
                // The seed is results.size(), the number of groups already shown, only when
                // appending to an existing search. A new search, or one that does not append,
                // starts from 0.
                if (!(appendSection && !newSearch)) { result_count = 0; } else { result_count = results.size(); }

                // Create the task that will perform the search and start the task
                searchTask = new SearchTask(context, handler, searchCallback, newSearch, appendSection, query, result_count);
                // From here, callbacks arrive through the handler. finishSearch sets the phase to
                // FINISHED.
                searchTask.start();
            }
        }
    }

    /**
     * endReached is only ever set here, never cleared; startSearch resets it. The header is marked
     * finished only when there were results and endReached is true. The list is cleared on no
     * results unless endReached is true and searchesComplete is false. A pending scroll is applied
     * only for positions above 0, then reset to -1.
     */
    private void finishSearch(boolean noResults, boolean searchesComplete, boolean endReached) {

        // Set the search status to FINISHED
        searchPhase = STATUS_FINISHED;

        // Check if the end was reached
        if (endReached) { this.endReached = true; }

        // Check if the adapter exists
        if (resultsAdapter != null) {
            TextView noResultsFound = (TextView) rootView.findViewById(R.id.home_search_no_results_notice);
            SlideInRecyclerView recyclerView = (SlideInRecyclerView) rootView.findViewById(R.id.home_search_recyclerview);

            // Validate UI components
            if (recyclerView != null && noResultsFound != null) {

                // Update the adapter flag, to indicate to it that the search is now completed
                setAdapterFlags(false, noResults || !endReached ? false : true);

                // Check if no results exist
                if (noResults && (searchesComplete || !endReached)) {
                    // Clear adapter
                    resultsAdapter.clearItems();
                }

                // Check if pending scroll is set
                if (pendingScroll > 0) {
                    // A position of 0 or -1 (nothing fully visible when saved) leaves the list
                    // where it is.
                    SupportRecyclerView recyclerView1 = recyclerView.getCurrentRecyclerView();

                    // Scroll to position
                    if (recyclerView1 != null) { recyclerView1.scrollToPosition(pendingScroll); }
                }

                // Clear scroll
                pendingScroll = -1;

                // Finally, set the visibility of the Layouts and Views
                noResultsFound.setVisibility(noResults ? View.VISIBLE : View.GONE);
            }
        }
    }

    // Define the span lookup listener that is required for a grid layout
    private final GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
        // Position 0 takes the full width of the two-column grid; every other item takes one
        // column.
        @Override
        public int getSpanSize(int position) {
            return position == 0 ? 2 : 1;
        }
    };

    private final FavouritesFragment.FavouritesListener adapterListener = new FavouritesFragment.FavouritesListener() {
        @Override
        public void onItemActivated(int sectionType, MediaItem mediaItem) {
            // Forwards only when both the group (found by type) and the item inside it are found.
            final int sectionIndex = findResultIndex((byte) sectionType);

            // Ensure listener and selected Index is valid
            if (listener != null && sectionIndex >= 0) {
                int selectedIndex = indexOfItem(sectionIndex, mediaItem);

                // Ensure sync to results
                if (results != null) {
                    synchronized (results) {

                        // Ensure selected index is valid
                        if (sectionIndex >= 0 && sectionIndex < results.size() && selectedIndex >= 0) {
                            listener.onFeatureSelected(results.get(sectionIndex), selectedIndex);
                        }
                    }
                }
            }
        }

        @Override
        public void onItemTapped(MediaItem mediaItem) {
            // Ensure listener is valid
            if (listener != null) {
                // In favourites detail, the tapped item is looked up in the currently selected
                // group. selectedItem may be -1 and is still forwarded.
                int selectedItem = indexOfItem(selectedIndex, mediaItem);

                // Ensure sync to results
                if (results != null) {
                    synchronized (results) {

                        // Ensure selected index is valid
                        if (selectedIndex >= 0 && selectedIndex < results.size()) {
                            listener.onFeatureSelected(results.get(selectedIndex), selectedItem);
                        }
                    }
                }
            }
        }

        @Override
        public void onItemRemoved(MediaItem mediaItem) {

        }

        @Override
        public void onGroupSelected(int type) {

            // Find result index
            int index = findResultIndex((byte) type);

            // Check that the index was successfully found
            if (index >= 0) {

                // Set the selected index, used for detail mode
                selectedIndex = index;

                // Set mode to FAVOURITE
                setMode(MODE_FAVOURITES, true, false);
            }
        }

        // selectedIndex is -1 only after the switch back to records, which never reads it.
        @Override
        public void onEditFinished(boolean refresh) {

            // Clear selected index
            selectedIndex = -1;

            // Return to normal mode
            setMode(MODE_RECORDS, true, false);

        }

        @Override
        public void onRemoveRequested() {

        }

        @Override
        public void onItemsUpdated(MediaItem[] mediaItems) {

        }
    };

    private final SearchCallback searchCallback = new SearchCallback() {
        @Override
        public void onResults(MediaItemHelper.MediaItemGroup section, int resultCount, boolean newSection) {
            // Check for section and adapter
            if (results != null && resultsAdapter != null && section != null && section.items != null && section.items.length > 0) {
                // Synchronized to result
                synchronized (results) {

                    // Check the type of append mode
                    if (newSection) {

                        // New section, add to top
                        results.add(0, section);

                        // Indicate to adapter item added to top
                        resultsAdapter.notifyItemInsertedAt(0);
                    } else {

                        // Simple add to bottom
                        results.add(section);

                        // Indicate to adapter item added to bottom only
                        resultsAdapter.notifyItemAppended();
                    }

                    // Show the running result count
                    setResultCount(resultCount);
                }
            }
        }

        @Override
        public void onSearchComplete(boolean noResults, boolean searchesComplete, boolean endReached) {
            // The second and third values come from the task's new-search and swap flags, as
            // passed in notifyComplete.
            finishSearch(noResults, searchesComplete, endReached);
        }
    };


    /**
     * Runs the section loaders for one query, at most two at a time. Cached loaders are posted to
     * the handler; the others run on a pool of two threads. Results and completion are posted back
     * through the handler. Once cancel() is called, nothing more reaches the callback, though
     * loaders already running still finish.
     */
    private static class SearchTask {
        private final SearchCallback callback;
        private final ExecutorService executor;
        private final boolean isNewSearch;
        private final boolean isSwap;
        private final ArrayList<SectionFactory.SectionLoader> pendingLoaders;
        private final Handler handler;
        private int resultCount = 0;
        private boolean cancelled = false;
        private boolean notified = false;

        /**
         * resultCount is a seed and grows by the item count of each loaded section. For example,
         * appending after 3 existing groups and then loading a 5-item section reports 8.
         */
        public SearchTask(Context context, Handler handler, SearchCallback callback, boolean search, boolean swap, String query, int resultCount) {

            // Assign values
            this.callback = callback;
            // A pool of two matches start(), which launches up to two loaders at once. Each
            // finished loader then starts the next one, so no more than two are ever in flight.
            this.executor = Executors.newFixedThreadPool(2);
            this.isNewSearch = search;
            this.isSwap = swap;
            this.resultCount = resultCount;
            this.handler = handler;

            // Create the section loaders we will need
            SectionFactory.SectionLoader[] initialLoaders = SectionFactory.buildSections(context, query, search, swap, loaderListener);
            final int sectionCount;

            // Check that the return data is valid
            if (initialLoaders != null) {

                // Obtain the section count
                sectionCount = initialLoaders.length;

                // Create the array list of pending loaders
                pendingLoaders = new ArrayList<>(sectionCount);

                // Load the ArrayList with the correct number of elements for pendingLoaders
                pendingLoaders.addAll(Arrays.asList(initialLoaders).subList(0, sectionCount));
            }
            else {

                // No loaders are available
                pendingLoaders = null;

                // Indicate to notify that the search is complete with no results
                notifyComplete(true);
            }
        }

        /**
         * If there are two or more loaders, two start immediately and the rest are chained from
         * onSectionsLoaded. With no loaders, the search completes at once with noResults true. If
         * the constructor has already reported completion, the notified flag stops a second
         * report.
         */
        public synchronized void start() {

            // Check if the pending loaders array is null
            if (pendingLoaders != null) {

                // Check if the array has any items
                if (pendingLoaders.size() > 0) {

                    // Determine the number of sections to execute
                    if (pendingLoaders.size() > 1) {

                        // Start both sections
                        startNextLoader();
                        startNextLoader();
                    } else {

                        // Start the only section
                        startNextLoader();
                    }
                } else {

                    // Indicate to notify that the search is complete without any results
                    notifyComplete(true);
                }
            } else {

                // Indicate to notify that the search is complete without any results
                notifyComplete(true);
            }
        }

        /**
         * Does nothing after cancel(). When the queue is empty, it reports completion, with
         * noResults true only while resultCount is still 0.
         */
        private synchronized void startNextLoader() {

            // Check if the runnable has been cancelled
            if (!cancelled) {

                // Check if the number of pending items is larger than 0
                if (pendingLoaders.size() > 0) {

                    // Get the loader pending, the remove it from the list
                    final SectionFactory.SectionLoader loader = pendingLoaders.remove(0);

                    // Cached loaders run on the handler, others in the background
                    if (loader.cached) {

                        // Execute the runnable immediately
                        if (handler != null) {

                            // Execute immediately
                            handler.post(loader.task);
                        }
                    } else {

                        // Execute the runnable to run in the background
                        executor.execute(loader.task);
                    }

                } else {

                    // Notify that the search is complete with determinate results
                    notifyComplete(resultCount == 0);
                }
            }
        }

        /**
         * Reports completion at most once per task, guarded by the notified flag. The posted
         * runnable checks cancelled again, because cancel() may happen after the post. The
         * callback's second and third arguments are this task's isNewSearch and isSwap flags.
         */
        private void notifyComplete(final boolean noResults) {
            // No further loaders will be started
            executor.shutdown();

            // Check if the handler is exists and has not yet been notified
            if (handler != null && !notified) {

                // Indicate it has been notified
                notified = true;

                // Post a message to notify that the search has completed
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        // Check that the callback is valid
                        if (callback != null && !cancelled) {

                            // Notify the display
                            callback.onSearchComplete(noResults, isNewSearch, isSwap);
                        }
                    }
                });
            }
        }

        private final SectionFactory.SectionCallback loaderListener = new SectionFactory.SectionCallback() {
            // Sections with null or empty items are skipped and do not count. Each remaining
            // section is posted separately, with the running total at that moment. It counts as a
            // new section only when appending to an existing search (swap set, not a new search),
            // which is the same condition startSearch uses to seed the count. After the sections
            // are posted, the next queued loader starts, or completion is reported.
            @Override
            public void onSectionsLoaded(MediaItemHelper.MediaItemGroup[] newSections) {
                synchronized (SearchTask.this) {

                    // Find the total count of results, from each section
                    if (newSections != null && newSections.length > 0) {

                        // Add the result count of each section
                        for (final MediaItemHelper.MediaItemGroup section : newSections) {

                            // Check that the section is valid
                            if (section != null && section.items != null && section.items.length > 0) {

                                // Add the number of results to the result count
                                resultCount += section.items.length;
                                final int postedCount = resultCount;

                                // Check if the append section value is true and the new search flag is false
                                final boolean isNewSection = isSwap && !isNewSearch;

                                // Check that the handler is valid
                                if (handler != null) {

                                    // Update the UI with the new item
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {

                                            // Check if the search was cancelled or not, and that the General Search Callback is valid
                                            if (!cancelled && callback != null) {

                                                // Post the updated resultCount and append section mode
                                                callback.onResults(section, postedCount, isNewSection);
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    }

                    // Check if there are pending loaders the call start next loader
                    if (pendingLoaders.size() > 0) { startNextLoader(); } else { notifyComplete(resultCount == 0); }
                }
            }
        };



        public synchronized void cancel() {
            cancelled = true;
            executor.shutdown();
        }
    }

    private interface SearchCallback {
        void onResults(MediaItemHelper.MediaItemGroup group, int resultCount, boolean isNewSection);
        void onSearchComplete(boolean noResults, boolean searchesComplete, boolean endReached);
    }

    /**
     * Does no background work. onPostExecute runs restoreLinearLayout on the UI thread after
     * onCreateView has returned the root view. execute() must be called from the UI thread.
     */
    private class PrefetchTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            restoreLinearLayout();
        }
    }

    public interface SearchModeListener {
        void onSearchModeChanged(boolean searching);
    }

}
