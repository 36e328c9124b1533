/*
 * Fills one recycler view with Vimeo content chosen by the inherited pageType. Type 0 is a primary
 * listing. Types 7, 19 and 8 build category sections, channels and featured groups from the
 * application's cached category list. Types 9 to 18 each send a feed request whose answer arrives
 * on another thread. The fetch methods store requestType and requestSubtype in fields and run a
 * VimeoRequest task; a callback moves the answer to the UI thread, where a show method builds the
 * adapter from those stored fields. Loaders share one executor from getExecutor, and scroll
 * listeners pause image work while a list moves and resume only the visible range once it stops.
 */
package com.brivevio.tvlink.vimeo.browse;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.cache.CacheStore;
import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.hqcp.adapters.HQCPVideosAdapter;
import com.brivevio.tvlink.hqcp.adapters.HqcpChannelsAdapter;
import com.brivevio.tvlink.hqcp.adapters.HqcpGroupsAdapter;
import com.brivevio.tvlink.hqcp.fragment.BaseHqcpFragment;
import com.brivevio.tvlink.hqcp.fragment.LoadablePageFragment;
import com.brivevio.tvlink.hqcp.model.HqcpCallbacks;
import com.brivevio.tvlink.util.ViewHelper;
import com.brivevio.tvlink.ui.SupportRecyclerView;
import com.brivevio.tvlink.vimeo.adapter.VimeoActionLoader;
import com.brivevio.tvlink.vimeo.adapter.VimeoBatchLoader;
import com.brivevio.tvlink.vimeo.adapter.VimeoFeedAdapter;
import com.brivevio.tvlink.vimeo.adapter.VimeoGroupAdapter;
import com.brivevio.tvlink.vimeo.adapter.VimeoItemLoader;
import com.brivevio.tvlink.vimeo.adapter.VimeoPageLoader;
import com.brivevio.tvlink.vimeo.api.VimeoJson;
import com.brivevio.tvlink.vimeo.api2.VimeoRequest;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Vimeo page fragment that loads categories, channels, groups or feeds into a recycler view depending on the
 * page type.
 */

public class VimeoListPageFragment extends LoadablePageFragment {
    /** loader and adapter to associate categories */
    private VimeoBatchLoader categoryAdapter;
    /**
     * Adapter for page type 0, built in showResult; the previous instance is released there before
     * this field is replaced, so only one is alive at a time.
     */
    private VimeoActionLoader loadAdapter;
    /**
     * Kept so categoryScrollListener can ask for the first and last visible positions; null until
     * page type 7 has been laid out.
     */
    private LinearLayoutManager categoryLayoutManager;
    /**
     * Last scroll state seen by categoryScrollListener, so repeated reports of the same state are
     * ignored; it starts at 0, the value of RecyclerView.SCROLL_STATE_IDLE.
     */
    private int categoryScrollState;

    /** Channels display adapter */
    private VimeoItemLoader channelAdapter;
    /**
     * Set when page type 19 is laid out and read by channelScrollListener for the visible range.
     */
    private LinearLayoutManager channelLayoutManager;
    private int channelScrollState;

    /** Featured groups adapter */
    private VimeoPageLoader featuredAdapter;
    /**
     * Set when page type 8 is laid out and read by featuredScrollListener for the visible range.
     */
    private LinearLayoutManager featuredLayoutManager;
    private int featuredScrollState;

    /**
     * Adapter for the group feeds, request types 13 and 18; unlike the other adapters here it is
     * built without the shared executor or the repository.
     */
    private VimeoGroupAdapter groupAdapter;

    /** execution, data reference and one mainHandler */
    private ExecutorService executor2;
    /** the pool made by getExecutor, shut down when the fragment is destroyed */
    private ExecutorService ownExecutor;
    /**
     * Favourites store taken in createController; it is passed to every request task and to each
     * loader except VimeoFeedAdapter and VimeoGroupAdapter.
     */
    private VimeoJson.Pair2 repository;
    /**
     * Built with the no-argument constructor, so it posts to the Looper of the thread that
     * constructs the fragment; the feed callbacks use it so that the show methods run there rather
     * than on the executor thread.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Written by the fetch methods just before a request starts and read by the show methods when
     * the answer arrives, so the adapter is built with the values of the most recent request.
     */
    private byte requestType, requestSubtype;

    /**
     * Adapter for plain feeds, request types 7, 10, 16 and 17, built in showUser.
     */
    private VimeoFeedAdapter userAdapter;
    /**
     * secondaryAdapter holds answers to request types 12 and 15 (subtypes 1 and 2);
     * tertiaryAdapter holds answers to 19 and 20 (subtypes 3 and 4).
     */
    private VimeoActionLoader secondaryAdapter, tertiaryAdapter;


    /** tracking for fetching data once */
    private boolean categoryLoaded = false;
    /**
     * Each flag is set before its load starts, so loadData does not start that page again;
     * onCreateView clears all three so that a new view loads its page afresh.
     */
    private boolean channelLoaded = false;
    private boolean featuredLoaded = false;

    /**
     * Sets the list click listener.
     *
     * @param iListener a listener to handle various content related click actions.
     */
    @Override
    public void setListener(BaseHqcpFragment.ContentListener iListener, int iPrimaryColor) {
        // The base class receives the listener first. It is then pushed to each adapter that
        // already exists, because adapters built later are handed the inherited listener field
        // when they are constructed.
        super.setListener(iListener, iPrimaryColor);
        if(categoryAdapter != null){
            categoryAdapter.setListener(iListener);
        }
        if(loadAdapter != null){
            this.loadAdapter.setEventListener(iListener);
        }
        if(channelAdapter != null){
            this.channelAdapter.setItemListener(iListener);
        }
        if(featuredAdapter != null){
            this.featuredAdapter.setItemListener(iListener);
        }
        if(userAdapter != null){
            userAdapter.setListener(iListener);
        }
        if(secondaryAdapter != null){
            secondaryAdapter.setEventListener(iListener);
        }
        if(groupAdapter != null){
            groupAdapter.setItemClickListener(iListener);
        }
        if(tertiaryAdapter != null){
            tertiaryAdapter.setEventListener(iListener);
        }
    }

    /**
     * Keeps the vimeo repository of the application and returns its controller.
     *
     * @return vimeo controller for service connectivity
     */
    @Override
    public CacheStore createController(ExtendedApp iApplication) {
        // The favourites store is kept in repository for the requests and loaders below, and the
        // cache store is returned to the caller.
        repository = iApplication.getVimeoFavourites();
        return iApplication.getVimeoCacheStore();
    }

    /**
     * Loads the category, channel or featured page if it has not been loaded yet.
     */
    @Override
    protected void loadData() {
        // Only the three pages built from the category list are started here, and each only while
        // its flag is clear. Because && binds tighter than ||, every page type is paired with its
        // own flag. For pageType 19 with channelLoaded false, loadPageContent runs, but the
        // channels load only if active is true.
        if (pageType == 7 && !categoryLoaded || pageType == 19 && !channelLoaded || pageType == 8 && !featuredLoaded) {
            loadPageContent();
        }
    }

    /**
     * Sets the layout manager for the current page type and starts loading its content.
     */
    private void loadPageContent(){
        // Nothing can be shown until onCreateView has produced rootView, and the list view must be
        // present in it.
        if(rootView == null){
            return;
        }
        //Fetch views
        SupportRecyclerView categoryRecycler = (SupportRecyclerView) rootView.findViewById(R.id.hqcp_fragment_recyclerview);
        if(categoryRecycler == null){
            return;
        }
        //Perform any loading accordingly for specific req types.
        if(pageType != 0) {
            // Progress in the primary colour is shown for every page type except 0, before any
            // load starts.
            setLoadingProgress(this.primaryColor);
        }
        if (pageType == 0) {
            // Page type 0 sends request type 1 with no id on a single-thread executor of its own.
            // Calling shutdown still lets that one queued task run and then releases the thread.
            // The answer reaches showResult through primaryCallback.
            categoryRecycler.setLayoutManager(createLayoutManager(context));
            VimeoRequest req = new VimeoRequest(context);
            req.configure(controller, (byte) 1, null, null, null, true);
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(req.createTask(controller, primaryCallback, repository));
            executor.shutdown();
        } else if(pageType == 7){
            // Unlike channels and featured, categories load whether or not the page is visible.
            categoryLayoutManager = createLayoutManager(context);
            categoryRecycler.setLayoutManager(categoryLayoutManager);
            if(!categoryLoaded){
                // The flag is set before loading, so even an empty category list is not tried
                // again on a later loadData.
                categoryLoaded = true;
                loadCategories();
            }
        } else if(pageType == 19){
            channelLayoutManager = createLayoutManager(context);
            categoryRecycler.setLayoutManager(channelLayoutManager);
            // Channels load only while the page is visible; when it is not, channelLoaded stays
            // false so that a later loadData can start the load.
            if(active && !channelLoaded){
                channelLoaded = true;
                loadChannels();
            }
        } else if(pageType == 8){
            featuredLayoutManager = createLayoutManager(context);
            categoryRecycler.setLayoutManager(featuredLayoutManager);
            // Same visibility rule as for channels.
            if(active && !featuredLoaded){
                featuredLoaded = true;
                loadFeatured();
            }
        } else {
            // Each feed page maps to a request type: for example, pageType 11 calls
            // loadFeed12Base, which sends request 12 with subtype 1 and is answered through
            // secondaryCallback. Any other page type receives only the layout manager and no
            // request.
            categoryRecycler.setLayoutManager(createLayoutManager(context));
            if(pageType == 9){
                loadFeed7();
            } else if(pageType == 10){
                loadFeed10();
            } else if(pageType == 11){
                loadFeed12Base();
            } else if(pageType == 12){
                loadFeed13();
            } else if(pageType == 13){
                loadFeed15();
            } else if(pageType == 14){
                loadFeed16();
            } else if(pageType == 15){
                loadFeed17();
            } else if(pageType == 16){
                loadFeed18();
            } else if(pageType == 17){
                loadFeed19();
            } else if(pageType == 18){
                loadFeed20();
            }
        }
    }

    /**
     * Creates the view, restores the page visibility and starts loading the page.
     *
     * @param inflater  -- inflates the layout item view.
     * @param container -- the group containing one or more views.
     * @param args      -- the saved bundle state.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle args) {
        // The flags are cleared after the base call, so this view loads its page again even if an
        // earlier view had already loaded it.
        super.onCreateView(inflater, container, args);
        categoryLoaded = false;
        channelLoaded = false;
        featuredLoaded = false;
        // Visibility is restored before loadPageContent runs, because channel and featured pages
        // only load while visible.
        if (args != null) {
            if (args.containsKey("isPageVisible")) {
                // Without the key, active keeps whatever value it already had.
                active = args.getBoolean("isPageVisible");
            }
        }
        if (rootView != null) {
            SupportRecyclerView hqcpView = (SupportRecyclerView) rootView.findViewById(R.id.hqcp_fragment_recyclerview);
            // The view is used without a null check, so the inflated layout must contain
            // hqcp_fragment_recyclerview whenever rootView exists.
            hqcpView.setBottomPadding(bottomPadding);
            loadPageContent();
        }
        return rootView;
    }

    /**
     * Saves whether the page is visible.
     */
    @Override
    public void onSaveInstanceState(Bundle iOutState) {
        super.onSaveInstanceState(iOutState);
        if (iOutState != null) {
            // Stored under the same key that onCreateView reads back, so a recreated page keeps
            // its load-only-while-visible state.
            iOutState.putBoolean("isPageVisible", active);
        }
    }

    /**
     * Lets the host supply a shared pool. getExecutor uses it while it is running, and onDestroy
     * never shuts it down, because only ownExecutor is shut down there.
     */
    public void setExecutor(ExecutorService iExecutor) {
        this.executor2 = iExecutor;
    }

    /**
     * Master result callback for vimeo data that is fetched for the first page type.
     *
     * @param iResult a vimeo JSON packaged and serialized result of the web request.
     */
    private void showResult(VimeoJson.ApiResult iResult){
        // Runs on the UI thread from primaryCallback; iResult is null when the request failed.
        SupportRecyclerView categoryRecycler = (SupportRecyclerView) rootView.findViewById(R.id.hqcp_fragment_recyclerview);

        if(loadAdapter != null) {
            loadAdapter.release();
        }
        // Subtype 0 is passed where the feed adapters pass requestSubtype, and the inherited
        // primaryColor is used instead of the Vimeo colour resource.
        loadAdapter = new VimeoActionLoader(
                getExecutor(),
                context,
                iResult,
                listener,
                (byte) 0,
                relevantId,
                controller,
                repository, primaryColor);
        categoryRecycler.setAdapter(loadAdapter);

        showContent();
    }

    /**
     * Since multiple adapters are dealing with the same bank of executors, track the executor using one tracker
     *
     * @return executors to fetch images and perform async task operations.
     */
    private ExecutorService getExecutor() {
        // A pool of four threads is made when no executor was given or the current one is shut
        // down, for example after onDestroy closed ownExecutor. Recording the pool in ownExecutor
        // lets onDestroy close only pools made here.
        if(executor2 == null || executor2.isShutdown()){
             executor2 = ownExecutor = Executors.newFixedThreadPool(4);
        }
        return executor2;
    }

    /**
     * Shuts down only the pool that getExecutor created; tasks already queued still run, and an
     * executor passed to setExecutor is left to its owner.
     */
    @Override
    public void onDestroy() {
        if(ownExecutor != null) {
            ownExecutor.shutdown();
            ownExecutor = null;
        }
        super.onDestroy();
    }

    private void loadCategories(){
        // Builds one section per category in the application's cached list; when the list or its
        // array is null, nothing is set and the recycler keeps whatever it had.
        SupportRecyclerView categoryRecycler = (SupportRecyclerView) rootView.findViewById(R.id.hqcp_fragment_recyclerview);
        ExtendedApp app = (ExtendedApp) context.getApplicationContext();
        VimeoJson.CategoryList categories = app.getVimeoCategoryList();
        if(categories != null && categories.categories != null){
            final int size = categories.categories.length;
            HQCPVideosAdapter.SectionData[] cast = new HQCPVideosAdapter.SectionData[size];
            for(int i = 0; i<size; i++){
                cast[i] = new HQCPVideosAdapter.SectionData();
                // Every category becomes a section of type 3: its name heads the section, its
                // picture shows beside it, and its uri is what the section loads.
                cast[i].type = 3;
                cast[i].title =  categories.categories[i].name;
                cast[i].summary = categories.categories[i].defaultThumb;
                cast[i].url = categories.categories[i].id;
            }

            // With an empty array no adapter is set. Scroll listeners are cleared before adding,
            // so only categoryScrollListener reacts to this list.
            if(cast.length > 0) {
                categoryAdapter = new VimeoBatchLoader(getExecutor(), context, cast, listener, controller, repository, firstRowLoadedListener);
                categoryRecycler.clearOnScrollListeners();
                categoryRecycler.addOnScrollListener(categoryScrollListener);
                categoryRecycler.setAdapter(categoryAdapter);
            }
        }
    }

    private void loadChannels(){
        // Channels come from the same cached category list: name as title, id as subtitle, default
        // thumbnail as image.
        SupportRecyclerView categoryRecycler = (SupportRecyclerView) rootView.findViewById(R.id.hqcp_fragment_recyclerview);
        ExtendedApp app = (ExtendedApp) context.getApplicationContext();
        VimeoJson.CategoryList categories = app.getVimeoCategoryList();
        if(categories != null && categories.categories != null){
            final int size = categories.categories.length;
            HqcpChannelsAdapter.ChannelItem[] cast = new HqcpChannelsAdapter.ChannelItem[size];
            for(int i = 0; i<size; i++){
                cast[i] = new HqcpChannelsAdapter.ChannelItem();
                cast[i].title =  categories.categories[i].name;
                cast[i].subtitle = categories.categories[i].id;
                cast[i].imageUrl = categories.categories[i].defaultThumb;
            }

            if(cast.length > 0) {
                channelAdapter = new VimeoItemLoader(getExecutor(), context, cast, listener, controller, repository, firstRowLoadedListener);
                // Clearing first keeps a single scroll listener even when the page is laid out
                // again.
                categoryRecycler.clearOnScrollListeners();
                categoryRecycler.addOnScrollListener(channelScrollListener);
                categoryRecycler.setAdapter(channelAdapter);
            }
        }
    }

    private void loadFeatured(){
        SupportRecyclerView categoryRecycler = (SupportRecyclerView) rootView.findViewById(R.id.hqcp_fragment_recyclerview);
        ExtendedApp app = (ExtendedApp) context.getApplicationContext();
        VimeoJson.CategoryList categories = app.getVimeoCategoryList();
        if(categories != null && categories.categories != null){
            final int size = categories.categories.length;
            HqcpGroupsAdapter.GroupItem[] cast = new HqcpGroupsAdapter.GroupItem[size];
            for(int i = 0; i<size; i++){
                cast[i] = new HqcpGroupsAdapter.GroupItem();
                // Each group takes the largest thumbnail present: largeThumb, else mediumThumb,
                // else defaultThumb, which may itself be null.
                if (categories.categories[i].largeThumb != null) {
                    cast[i].imageUrl = categories.categories[i].largeThumb;
                } else if (categories.categories[i].mediumThumb != null) {
                    cast[i].imageUrl = categories.categories[i].mediumThumb;
                } else {
                    cast[i].imageUrl = categories.categories[i].defaultThumb;
                }
                // The group key (its heading) takes the category name, and the group title (what
                // it loads) takes the category uri.
                cast[i].key =  categories.categories[i].name;
                cast[i].title = categories.categories[i].id;
            }

            if(cast.length > 0) {
                // This loader is also given the Resources, which the other two category loaders
                // are not.
                featuredAdapter = new VimeoPageLoader(getExecutor(), context, context.getResources(), cast, listener, controller, repository, firstRowLoadedListener);
                categoryRecycler.clearOnScrollListeners();
                categoryRecycler.addOnScrollListener(featuredScrollListener);
                categoryRecycler.setAdapter(featuredAdapter);
            }
        }
    }

    private void loadFeed7(){
        fetchFeed((byte) 7);
    }

    private void loadFeed10(){
        fetchFeed((byte) 10);
    }

    /**
     * Used for request types 7, 10, 16 and 17. requestType is stored before the task starts
     * because showUser later passes it to VimeoFeedAdapter; the inherited relevantId goes into the
     * request.
     */
    private void fetchFeed(final byte iRequestType) {
        requestType = iRequestType;
        VimeoRequest req = new VimeoRequest(context);
        req.configure(controller, requestType, relevantId, null, null, true);
        Runnable run = req.createTask(controller, userCallback, repository);
        getExecutor().execute(run);
    }

    private void loadFeed12Base() {
        fetchTypedFeed((byte) 12, (byte) 1);
    }

    /**
     * Used for request types 12 and 15 with subtypes 1 and 2; the answer goes through
     * secondaryCallback to showSecondary.
     */
    private void fetchTypedFeed(final byte iRequestType, final byte iChannelRequest) {
        requestType = iRequestType;
        requestSubtype = iChannelRequest; //Passed on to the adapter created for the result.
        VimeoRequest req = new VimeoRequest(context);
        req.configure(controller, requestType, relevantId, null, null, true);
        Runnable run = req.createTask(controller, secondaryCallback, repository);
        getExecutor().execute(run);
    }

    /**
     * Same steps as fetchTypedFeed, but answered through tertiaryCallback, for request types 19
     * and 20 with subtypes 3 and 4.
     */
    private void fetchSubFeed(final byte iRequestType, final byte iChannelRequest) {
        requestType = iRequestType;
        requestSubtype = iChannelRequest; //Passed on to the adapter created for the result.
        VimeoRequest req = new VimeoRequest(context);
        req.configure(controller, requestType, relevantId, null, null, true);
        Runnable run = req.createTask(controller, tertiaryCallback, repository);
        getExecutor().execute(run);
    }

    private void loadFeed13(){
        fetchGroups((byte) 13);
    }

    /**
     * Unlike fetchTypedFeed, this leaves requestSubtype unchanged; the group adapter is built
     * from requestType alone.
     */
    private void fetchGroups(byte iFeedKey) {
        VimeoRequest req = new VimeoRequest(context);
        requestType = iFeedKey;
        req.configure(controller, requestType, relevantId, null, null, true);
        Runnable run = req.createTask(controller, groupsCallback, repository);
        getExecutor().execute(run);
    }

    private void loadFeed15(){
        fetchTypedFeed((byte) 15, (byte) 2);
    }

    private void loadFeed16() {
        fetchFeed((byte) 16);
    }

    private void loadFeed17() {
        fetchFeed((byte) 17);
    }

    private void loadFeed18() {
        fetchGroups((byte) 18);
    }

    private void loadFeed19() {
        fetchSubFeed((byte) 19, (byte) 3);
    }

    private void loadFeed20() {
        fetchSubFeed((byte) 20, (byte) 4);
    }

    /**
     * Runs on the mainHandler thread. A result builds a VimeoFeedAdapter that starts from
     * iResult.nextPage, while null from a failed request shows the no-results message instead.
     * showContent runs in every case, even when the list view is missing.
     */
    private void showUser(final VimeoJson.ApiResult iResult){
        SupportRecyclerView categoryRecycler = (SupportRecyclerView) rootView.findViewById(R.id.hqcp_fragment_recyclerview);

        if(categoryRecycler != null) {
            if(iResult != null) {
                userAdapter = new VimeoFeedAdapter(
                        getExecutor(),
                        context,
                        requestType,
                        relevantId,
                        iResult.nextPage,
                        iResult,
                        listener, ViewHelper.getColorCompat(context.getResources(), R.color.primary_vimeo));
                // Listeners left by a category page are removed; feed adapters get no scroll
                // listener.
                categoryRecycler.clearOnScrollListeners();
                categoryRecycler.setAdapter(userAdapter);
            } else {
                showNoResults();
            }
        }
        showContent();
    }

    /**
     * Same pattern as showUser, but the adapter is a VimeoActionLoader given the requestSubtype
     * that fetchTypedFeed stored.
     */
    private void showSecondary(final VimeoJson.ApiResult iResult){
        SupportRecyclerView categoryRecycler = (SupportRecyclerView) rootView.findViewById(R.id.hqcp_fragment_recyclerview);

        if(categoryRecycler != null) {
            if (iResult != null) {
                secondaryAdapter = new VimeoActionLoader(
                        getExecutor(),
                        context,
                        iResult,
                        listener,
                        requestSubtype,
                        relevantId,
                        controller,
                        repository, ViewHelper.getColorCompat(context.getResources(), R.color.primary_vimeo));
                categoryRecycler.clearOnScrollListeners();
                categoryRecycler.setAdapter(secondaryAdapter);
            } else {
                showNoResults();
            }
        }
        showContent();
    }

    private void showGroups(final VimeoJson.ApiResult iGroups) {
        SupportRecyclerView categoryRecycler = (SupportRecyclerView) rootView.findViewById(R.id.hqcp_fragment_recyclerview);

        if(categoryRecycler != null) {
            if(iGroups != null) {
            // Built from requestType and the result's nextPage; for request 18 the stored
            // requestType is 18.
            groupAdapter = new VimeoGroupAdapter(
                    context,
                    requestType,
                    relevantId,
                    iGroups.nextPage,
                    iGroups,
                    listener, ViewHelper.getColorCompat(context.getResources(), R.color.primary_vimeo));
                categoryRecycler.clearOnScrollListeners();
                categoryRecycler.setAdapter(groupAdapter);
            } else {
                showNoResults();
            }
        }
        showContent();
    }

    /**
     * Counterpart of showSecondary for tertiaryCallback; requestSubtype here is 3 or 4, from
     * fetchSubFeed.
     */
    private void showTertiary(final VimeoJson.ApiResult iResult){
        SupportRecyclerView categoryRecycler = (SupportRecyclerView) rootView.findViewById(R.id.hqcp_fragment_recyclerview);

        if(categoryRecycler != null) {
            if (iResult != null) {
                tertiaryAdapter = new VimeoActionLoader(
                        getExecutor(),
                        context,
                        iResult,
                        listener,
                        requestSubtype,
                        relevantId,
                        controller,
                        repository, ViewHelper.getColorCompat(context.getResources(), R.color.primary_vimeo));
                categoryRecycler.clearOnScrollListeners();
                categoryRecycler.setAdapter(tertiaryAdapter);
            } else {
                showNoResults();
            }
        }
        showContent();
    }

    private void showNoResults(){
        // showContent runs first, so it has run even when rootView or the views below are missing;
        // after that the list is hidden and the message is set.
        showContent();
        if(rootView == null) {
            return;
        }
        SupportRecyclerView categoryRecycler = (SupportRecyclerView) rootView.findViewById(R.id.hqcp_fragment_recyclerview);
        TextView noResults = (TextView) rootView.findViewById(R.id.hqcp_fragment_no_results);
        if(categoryRecycler == null || noResults == null){
            return;
        }
        categoryRecycler.setVisibility(View.GONE);
        // An empty message is used when there is no context to read the string from.
        noResults.setText(context != null ? context.getResources().getString(R.string.generic_no_results) : "");
    }

//region Listeners

    /**
     * The callback which produces the result data that should be added the view currently selected.
     */
    private final HqcpCallbacks.VimeoCallback primaryCallback = new HqcpCallbacks.VimeoCallback() {
        // Called on the request thread. The result reaches showResult through runOnUiThread only
        // when context, or its application context, is an Activity; otherwise nothing is shown.
        @Override
        public void onVimeoLoaded(final VimeoJson.ApiResult iResult) {
            Activity activity;
            if(context != null){
                if(context instanceof Activity){
                    activity = (Activity)context;
                } else {
                    Context applicationContext = context.getApplicationContext();
                    if(applicationContext != null && applicationContext instanceof Activity){
                        activity = (Activity)applicationContext;
                    } else {
                        activity = null;
                    }
                }
                if(activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showResult(iResult);
                        }
                    });
                }
            }
        }

        @Override
        public void onLoadFailed() {
            // A failed request calls showResult with null, reaching the Activity in the same way.
            Activity activity;
            if(context != null){
                if(context instanceof Activity){
                    activity = (Activity)context;
                } else {
                    Context applicationContext = context.getApplicationContext();
                    if(applicationContext != null && applicationContext instanceof Activity){
                        activity = (Activity)applicationContext;
                    } else {
                        activity = null;
                    }
                }
                if(activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showResult(null);
                        }
                    });
                }
            }
        }
    };

    /**
     * Feed callbacks post to mainHandler, so the show methods run on its thread and never on the
     * executor thread. A failure posts null, which each show method turns into the no-results
     * view.
     */
    private final HqcpCallbacks.VimeoCallback userCallback = new HqcpCallbacks.VimeoCallback() {
        @Override
        public void onVimeoLoaded(final VimeoJson.ApiResult iResult) {
            if(mainHandler != null){mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    showUser(iResult);
                }
            });}
        }

        @Override
        public void onLoadFailed() {
            if(mainHandler != null){mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    showUser(null);
                }
            });}
        }
    };

    /**
     * Answers the requests started by fetchTypedFeed.
     */
    private final HqcpCallbacks.VimeoCallback secondaryCallback = new HqcpCallbacks.VimeoCallback() {
        @Override
        public void onVimeoLoaded(final VimeoJson.ApiResult iResult) {
            if(mainHandler != null){mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    showSecondary(iResult);
                }
            });}
        }

        @Override
        public void onLoadFailed() {
            if(mainHandler != null){mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    showSecondary(null);
                }
            });}
        }
    };

    /**
     * Answers the requests started by fetchSubFeed.
     */
    private final HqcpCallbacks.VimeoCallback tertiaryCallback = new HqcpCallbacks.VimeoCallback() {
        @Override
        public void onVimeoLoaded(final VimeoJson.ApiResult iResult) {
            if(mainHandler != null){mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    showTertiary(iResult);
                }
            });}
        }

        @Override
        public void onLoadFailed() {
            if(mainHandler != null){mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    showTertiary(null);
                }
            });}
        }
    };

    /**
     * Shows the result of the list feed requests on the main thread.
     */
    private final HqcpCallbacks.VimeoCallback groupsCallback = new HqcpCallbacks.VimeoCallback() {
        @Override
        public void onVimeoLoaded(final VimeoJson.ApiResult iResult) {
            // Requests 13 and 18 from fetchGroups end here.
            if(mainHandler != null){mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    showGroups(iResult);
                }
            });}
        }

        @Override
        public void onLoadFailed() {
            if(mainHandler != null){
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showGroups(null);
                    }
                });}
        }
    };

    //region Scroll Listeners

    /**
     * Add scroll listeners for each of the paging adapters in which will ensure that the image loaders are
     * paused or running, depending on scroll state.
     */
    private final RecyclerView.OnScrollListener categoryScrollListener = new RecyclerView.OnScrollListener(){
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // Acts only on a change of state. Any non-idle state, whether dragging or settling,
            // suspends the loader; when scrolling returns to idle, only the visible rows are
            // loaded, for example rows 4 to 9 if those are on screen when a fling stops.
            if(newState != categoryScrollState){
                categoryScrollState = newState;
                if(categoryAdapter != null){
                    if(newState != RecyclerView.SCROLL_STATE_IDLE){
                        categoryAdapter.suspend();
                    } else {
                        if(categoryLayoutManager != null) {
                            categoryAdapter.loadRange(categoryLayoutManager.findFirstVisibleItemPosition()
                                    , categoryLayoutManager.findLastVisibleItemPosition());
                        }
                    }
                }
            }
        }
    };

    /**
     * Same rule as the category listener, but channels resume through bindRange.
     */
    private final RecyclerView.OnScrollListener channelScrollListener = new RecyclerView.OnScrollListener(){
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            if(newState != channelScrollState){
                channelScrollState = newState;
                if(channelAdapter != null){
                    if(newState != RecyclerView.SCROLL_STATE_IDLE){
                        channelAdapter.suspend();
                    } else {
                        if(channelLayoutManager != null) {
                            channelAdapter.bindRange(channelLayoutManager.findFirstVisibleItemPosition()
                                    , channelLayoutManager.findLastVisibleItemPosition());
                        }
                    }
                }
            }
        }
    };

        /**
         * Same rule for the featured page, resumed through bindRange.
         */
        private final RecyclerView.OnScrollListener featuredScrollListener = new RecyclerView.OnScrollListener(){
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            if(newState != featuredScrollState){
                featuredScrollState = newState;
                if(featuredAdapter != null){
                    if(newState != RecyclerView.SCROLL_STATE_IDLE){
                        featuredAdapter.suspend();
                    } else {
                        if(featuredLayoutManager != null) {
                            featuredAdapter.bindRange(featuredLayoutManager.findFirstVisibleItemPosition()
                                    , featuredLayoutManager.findLastVisibleItemPosition());
                        }
                    }
                }
            }
        }
    };
    //endregion

    /** refreshes the page when an adapter reports an action */
    private final BaseHqcpFragment.ActionCallback firstRowLoadedListener = new BaseHqcpFragment.ActionCallback() {
        @Override
        public void onAction() {
            // Passed to the three category-list loaders when they are built; whenever one of them
            // calls onAction, showContent runs.
            showContent();
        }
    };
    //endregion
}
