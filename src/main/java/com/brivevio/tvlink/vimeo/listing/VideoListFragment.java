package com.brivevio.tvlink.vimeo.listing;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.cache.CacheStore;
import com.brivevio.tvlink.hqcp.model.HqcpCallbacks.VimeoCallback;
import com.brivevio.tvlink.hqcp.fragment.BaseHqcpFragment.ContentListener;
import com.brivevio.tvlink.hqcp.fragment.LoadablePageFragment;
import com.brivevio.tvlink.util.ViewHelper;
import com.brivevio.tvlink.ui.SupportRecyclerView;
import com.brivevio.tvlink.vimeo.api.VimeoJson.ApiResult;
import com.brivevio.tvlink.vimeo.api.VimeoJson.Pair2;
import com.brivevio.tvlink.vimeo.adapter2.GroupAdapter;
import com.brivevio.tvlink.vimeo.adapter2.UserListAdapter;
import com.brivevio.tvlink.vimeo.adapter2.VimeoActionTask;
import com.brivevio.tvlink.vimeo.http.VimeoRequestLoader;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fragment that lists the Vimeo content of its page type, as a list
 * or, in landscape, as a grid.
 */
public class VideoListFragment extends LoadablePageFragment {

    // internal handler for ui thread
    private final Handler handler3 = new Handler();

    // the type of list to load and its sort order
    private byte listType, sortOrder;

    // the adapters for the different list types
    private UserListAdapter userAdapter;
    /**
     * Filled by showChannelList, which channelListListener calls for the sorted lists.
     */
    private VimeoActionTask channelAdapter;
    /**
     * Filled by showGroupList, which groupListListener calls for the filtered lists.
     */
    private GroupAdapter groupAdapter;
    /**
     * Filled by showVideoList, which videoListListener calls for the paged lists.
     */
    private VimeoActionTask videoAdapter;

    // the local data store object
    private Pair2 dataStore;

    /**
     * dataStore is set here and handed to every loader and VimeoActionTask, so this must run
     * before the first load.
     */
    @Override
    public CacheStore createController(ExtendedApp app) {
        // generate the pair2 data object
        dataStore = app.getVimeoFavourites();
        // return the application listener
        return app.getVimeoCacheStore();
    }

    /**
     * Adapters copy the listener when they are built. Any adapter built before the listener was
     * set gets it here.
     */
    @Override
    public void setListener(ContentListener listener, int primaryColor) {
        // call super
        super.setListener(listener, primaryColor);
        // check the data adapter now that the listener has been initialized
        if(userAdapter != null) {
            // set the internal listener now
            userAdapter.setActionCallback(listener);
        }
        // check the data adapter for channelAdapter
        if (channelAdapter != null) {
            // set the internal listener now
            channelAdapter.setEventListener(listener);
        }
        // check the data adapter for groupAdapter
        if (groupAdapter != null) {
            // set the internal listener now
            groupAdapter.setListener(listener);
        }
        // check the data adapter for videoAdapter
        if (videoAdapter != null) {
            // set the internal listener now
            videoAdapter.setEventListener(listener);
        }
    }

    /**
     * Intentionally left empty; loading starts from onCreateView through loadByType instead.
     */
    @Override
    protected void loadData() {
    }

    /**
     * The orientation is read once, when the view is created; a grid is used only in landscape.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // call super
        super.onCreateView(inflater, container, savedInstanceState);
        // grab the recyclerview
        SupportRecyclerView listView = (SupportRecyclerView) rootView.findViewById(R.id.hqcp_fragment_recyclerview);
        // set the progess color
        if (pageType != 0) {
            // A pageType of 0 keeps the default progress color.
            setLoadingProgress(primaryColor);
        }
        // get the default orientation, set the layout manager
        // using the phone or tablet assets
        Resources resources = context.getResources();
        // Landscape grids get 3 columns on tablets and 2 on phones.
        boolean isTablet = resources.getBoolean(R.bool.isTablet);
        // check the orientation
        boolean isLandscape = resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // check the landscape boolean
        if (isLandscape) {
            // set the grid layout manager for landscape
            listView.setLayoutManager(new GridLayoutManager(context,(isTablet ? 3 : 2)));
        } else {
            // set the list layout manager for portrait
            listView.setLayoutManager(new LinearLayoutManager(context));
        }
        // load by type
        loadByType(false);
        // return the created view
        return rootView;
    }

    /**
     * fallback reaches only the paged and sorted loaders. Page types 3, 4 and 5 always load with
     * fallback false. A page type outside 1 to 8 loads nothing.
     */
    private void loadByType(boolean fallback) {
        // load the list that belongs to the page type
        if (pageType == 1) {
            // Type 1 uses the fallback task even when fallback is false.
            loadVideoList((byte) 1,(byte) 0,fallback);
        } else if (pageType == 2) {
            loadChannelList((byte) 2,(byte) 2,fallback);
        } else if (pageType == 3) {
            // Types 3 and 4 both go through loadUserList and are shown by showUserList.
            loadUserList((byte) 3,false);
        } else if (pageType == 4) {
            loadUserList((byte) 4,false);
        } else if (pageType == 5) {
            loadGroupList((byte) 5,false);
        } else if (pageType == 6) {
            loadVideoList((byte) 6,(byte) 5,fallback);
        } else if (pageType == 7) {
            loadVideoList((byte) 7,(byte) 1,fallback);
        } else if (pageType == 8) {
            // Page type 8 requests list type 12, not 8.
            loadVideoList((byte) 12,(byte) 6,fallback);
        }
    }

    /**
     * Each page type checks only its own pending flag on the application object. Pages 1, 3 and 7
     * are never reloaded here.
     */
    @Override
    public void refresh() {
        if (context != null) {
            // grab the application object
            ExtendedApp app = (ExtendedApp) context.getApplicationContext();
            // check the page type, reload when the application object reports
            // pending changes for it
            if (pageType == 2) {
                // consume pending load
                boolean isPending = app.consumeVimeoChannelsChanged();
                // check state
                if (isPending) {
                    // call loadByType
                    loadByType(true);
                }
            } else if (pageType == 4) {
                // consume pending load
                boolean isPending = app.consumeVimeoFollowingChanged();
                // check state
                if (isPending) {
                    // call loadByType
                    loadByType(true);
                }
            } else if (pageType == 5) {
                // consume pending load
                boolean isPending = app.consumeVimeoGroupsChanged();
                // check state
                if (isPending) {
                    // call loadByType
                    loadByType(true);
                }
            } else if (pageType == 6) {
                // consume pending load
                boolean isPending = app.consumeVimeoLikesChanged();
                // check state
                if (isPending) {
                    // call loadByType
                    loadByType(true);
                }
            } else if (pageType == 8) {
                // consume pending load
                boolean isPending = app.consumeVimeoWatchLaterChanged();
                // check state
                if (isPending) {
                    // call loadByType
                    loadByType(true);
                }
            }
        }
    }

    /**
     * sortOrder is not set here and keeps whatever an earlier load left, 0 by default.
     */
    private void loadUserList(byte type, boolean fallback) {
        listType = type;
        // run this process on a background thread
        VimeoRequestLoader loader = new VimeoRequestLoader(context);
        // prepare the api calls
        loader.prepare(controller, listType, relevantId, null, null, true);
        // create the task to execute
        Runnable fetchTask = null;
        // check fallback boolean
        if (fallback) {
            // fallback is active
            fetchTask = loader.createNetworkTask(controller,userListListener,dataStore);
        } else {
            // not using fallback
            fetchTask = loader.createTask(controller,userListListener,dataStore);
        }
        // check the task
        if (fetchTask != null) {
            // execute the task
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(fetchTask);
            // let the thread end once the task is done
            executor.shutdown();
        }
    }

    /**
     * The sort order is stored before the request because showChannelList passes it to
     * VimeoActionTask when the result arrives.
     */
    private void loadChannelList(byte type, byte sort, boolean fallback) {
        listType = type;
        sortOrder = sort;
        // run this process on a background thread
        VimeoRequestLoader loader = new VimeoRequestLoader(context);
        // prepare the api calls
        loader.prepare(controller, listType, relevantId, null, null, true);
        // create the task to execute
        Runnable fetchTask = null;
        // check fallback boolean
        if (fallback) {
            // fallback is active
            fetchTask = loader.createNetworkTask(controller,channelListListener,dataStore);
        } else {
            // not using fallback
            fetchTask = loader.createTask(controller,channelListListener,dataStore);
        }
        // check the task
        if (fetchTask != null) {
            // execute the task
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(fetchTask);
            // let the thread end once the task is done
            executor.shutdown();
        }
    }

    /**
     * The paged result reaches showVideoList through videoListListener, which reads sortOrder then.
     */
    private void loadVideoList(byte type, byte sort, boolean fallback) {
        listType = type;
        sortOrder = sort;
        // run this process on a background thread
        VimeoRequestLoader loader = new VimeoRequestLoader(context);
        // prepare the api calls
        loader.prepare(controller, listType, relevantId, null, null, true);
        // create the task to execute
        Runnable fetchTask = null;
        // type 1 always uses the fallback task
        if (fallback || type == 1) {
            // fallback is active
            fetchTask = loader.createNetworkTask(controller,videoListListener,dataStore);
        } else {
            // not using fallback
            fetchTask = loader.createTask(controller,videoListListener,dataStore);
        }
        // check the task
        if (fetchTask != null) {
            // execute the task
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(fetchTask);
            // let the thread end once the task is done
            executor.shutdown();
        }
    }

    /**
     * Like loadUserList, this leaves sortOrder untouched.
     */
    private void loadGroupList(byte type, boolean fallback) {
        // run this process on a background thread
        VimeoRequestLoader loader = new VimeoRequestLoader(context);
        listType = type;
        // prepare the api calls
        loader.prepare(controller, listType, relevantId, null, null, true);
        // create the task to execute
        Runnable fetchTask = null;
        // check fallback boolean
        if (fallback) {
            // fallback is active
            fetchTask = loader.createNetworkTask(controller,groupListListener,dataStore);
        } else {
            // not using fallback
            fetchTask = loader.createTask(controller,groupListListener,dataStore);
        }
        // check the task
        if (fetchTask != null) {
            // execute the task
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(fetchTask);
            // let the thread end once the task is done
            executor.shutdown();
        }
    }

    /**
     * With no list view the adapter is not built, but showContent still runs.
     */
    private void showUserList(ApiResult result) {
        // grab the recyclerview
        SupportRecyclerView listView = (SupportRecyclerView) rootView.findViewById(R.id.hqcp_fragment_recyclerview);
        // check the view
        if (listView != null) {
            // Scroll listeners added for an earlier adapter are removed before the new adapter is
            // set.
            if (result != null) {
                // results are simply displayed
                userAdapter = new UserListAdapter(context,listType,result.nextPage, result,
                        listener, ViewHelper.getColorCompat(context.getResources(),R.color.primary_vimeo));
                // clear the scroll listeners on this view
                listView.clearOnScrollListeners();
                // set the adapter
                listView.setAdapter(userAdapter);
            } else {
                // results are null, show the no results notice
                showNoResults();
            }
        }
        // show the screen now
        showContent();
    }

    private void showChannelList(ApiResult result) {
        // grab the recyclerview
        SupportRecyclerView listView = (SupportRecyclerView) rootView.findViewById(R.id.hqcp_fragment_recyclerview);
        // check the view
        if (listView != null) {
            if (result != null) {
                // results are simply displayed
                channelAdapter = new VimeoActionTask(context,result,
                        listener, sortOrder, relevantId, controller, dataStore,
                        ViewHelper.getColorCompat(context.getResources(), R.color.primary_vimeo));
                // clear the scroll listeners on this view
                listView.clearOnScrollListeners();
                // set the adapter
                listView.setAdapter(channelAdapter);
             } else {
                // results are null, show the no results notice
                showNoResults();
            }
        }
        // show the screen now
        showContent();
    }

    private void showGroupList(ApiResult result) {
        // grab the recyclerview
        SupportRecyclerView listView = (SupportRecyclerView) rootView.findViewById(R.id.hqcp_fragment_recyclerview);
        // check the view
        if (listView != null) {
            if (result != null) {
                // results are simply displayed
                groupAdapter = new GroupAdapter(context,result.nextPage, result,
                        listener, ViewHelper.getColorCompat(context.getResources(),R.color.primary_vimeo));
                // clear the scroll listeners on this view
                listView.clearOnScrollListeners();
                // set the adapter
                listView.setAdapter(groupAdapter);
            } else {
                // results are null, show the no results notice
                showNoResults();
            }
        }
        // show the screen now
        showContent();
    }

    private void showVideoList(ApiResult result) {
        // grab the recyclerview
        SupportRecyclerView listView = (SupportRecyclerView) rootView.findViewById(R.id.hqcp_fragment_recyclerview);
        // check the view
        if (listView != null) {
            if (result != null) {
                // results are simply displayed
                videoAdapter = new VimeoActionTask(context,result,
                        listener, sortOrder, relevantId, controller, dataStore,
                        ViewHelper.getColorCompat(context.getResources(), R.color.primary_vimeo));
                // clear the scroll listeners on this view
                listView.clearOnScrollListeners();
                // set the adapter
                listView.setAdapter(videoAdapter);
             } else {
                // results are null, show the no results notice
                showNoResults();
            }
        }
        // show the screen now
        showContent();
    }

    /**
     * Calls showContent, then hides the list and sets the no results text. With no context the
     * text is set to an empty string.
     */
    private void showNoResults() {
        // show the content
        showContent();
        // hide the list and show the no results text
        if (rootView != null) {
            // grab the listView
            SupportRecyclerView listView = (SupportRecyclerView) rootView.findViewById(R.id.hqcp_fragment_recyclerview);
            // Both views must exist; if either is missing the list stays visible.
            TextView noResults = (TextView) rootView.findViewById(R.id.hqcp_fragment_no_results);
            // null check
            if (listView != null && noResults != null) {
                // change the visibility of the listView
                listView.setVisibility(View.GONE);
                // set the text of the noResults textview
                noResults.setText(context != null ? context.getResources().getString(R.string.generic_no_results) : "");
            }
        }
    }

    // internal callback for the paged lists
    private final VimeoCallback videoListListener = new VimeoCallback() {

        // Paged results land in showVideoList, so their adapter is stored in videoAdapter.
        @Override
        public void onVimeoLoaded(final ApiResult data) {
            // check the handler
            if (handler3 != null) {
                // run this data display code on the UIthread
                handler3.post(new Runnable() {
                    // Posted so that the views are touched only on the handler's thread.
                    @Override
                    public void run() {
                        // show the results now
                        showVideoList(data);
                    }
                });
            }
        }

        @Override
        public void onLoadFailed() {
            // check the handler
            if (handler3 != null) {
                // Posts a null result, so the no results notice replaces the list.
                handler3.post(new Runnable() {
                    @Override
                    public void run() {
                        // no result, show the no results notice
                        showVideoList(null);
                    }
                });
            }
        }
    };

    // internal callback for the lists loaded by loadUserList
    private final VimeoCallback userListListener = new VimeoCallback() {

        // Lists from loadUserList are shown by showUserList, so their adapter is stored in
        // userAdapter.
        @Override
        public void onVimeoLoaded(final ApiResult data) {
            // check the handler
            if (handler3 != null) {
                // run this data display code on the UIthread
                handler3.post(new Runnable() {
                    // listType is read when this runs, so a later load can change which type the
                    // adapter is built with.
                    @Override
                    public void run() {
                        // show the results now
                        showUserList(data);
                    }
                });
            }
        }

        @Override
        public void onLoadFailed() {
            // check the handler
            if (handler3 != null) {
                handler3.post(new Runnable() {
                    @Override
                    public void run() {
                        // no result, show the no results notice
                        showUserList(null);
                    }
                });
            }
        }
    };

    // internal callback for the sorted lists
    private final VimeoCallback channelListListener = new VimeoCallback() {

        // Sorted lists are shown by showChannelList with the sortOrder set by loadChannelList.
        @Override
        public void onVimeoLoaded(final ApiResult data) {
            // check the handler
            if (handler3 != null) {
                // run this data display code on the UIthread
                handler3.post(new Runnable() {
                    // Posted to the handler's thread like the other callbacks.
                    @Override
                    public void run() {
                        // show the results now
                        showChannelList(data);
                    }
                });
            }
        }

        @Override
        public void onLoadFailed() {
            // check the handler
            if (handler3 != null) {
                handler3.post(new Runnable() {
                    @Override
                    public void run() {
                        // no result, show the no results notice
                        showChannelList(null);
                    }
                });
            }
        }
    };

    // internal callback for the filtered lists
    private final VimeoCallback groupListListener = new VimeoCallback() {

        // Filtered lists are shown by showGroupList, so their adapter is stored in
        // groupAdapter.
        @Override
        public void onVimeoLoaded(final ApiResult data) {
            // check the handler
            if (handler3 != null) {
                // run this data display code on the UIthread
                handler3.post(new Runnable() {
                    // The GroupAdapter gets listener as it is at this moment; setListener updates
                    // it later.
                    @Override
                    public void run() {
                        // show the results now
                        showGroupList(data);
                    }
                });
            }
        }

        @Override
        public void onLoadFailed() {
            // check the handler
            if (handler3 != null) {
                handler3.post(new Runnable() {
                    @Override
                    public void run() {
                        // no result, show the no results notice
                        showGroupList(null);
                    }
                });
            }
        }
    };
}
