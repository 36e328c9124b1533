package com.brivevio.tvlink.vimeo.listing;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.cache.CacheStore;
import com.brivevio.tvlink.hqcp.model.HqcpCallbacks.VimeoCallback;
import com.brivevio.tvlink.hqcp.model.JsonMapper.VideoItem;
import com.brivevio.tvlink.hqcp.fragment.BaseHqcpFragment.ContentListener;
import com.brivevio.tvlink.hqcp.fragment.LoadableMultiPageFragment;
import com.brivevio.tvlink.util.LayoutUtils;
import com.brivevio.tvlink.util.LayoutUtils.Bounds;
import com.brivevio.tvlink.util.ViewHelper;
import com.brivevio.tvlink.ui.Animations;
import com.brivevio.tvlink.ui.SlideInRecyclerView;
import com.brivevio.tvlink.vimeo.api.VimeoJson.ApiResult;
import com.brivevio.tvlink.vimeo.api.VimeoJson.Channel;
import com.brivevio.tvlink.vimeo.api.VimeoJson.Pair2;
import com.brivevio.tvlink.vimeo.adapter2.AlbumAdapter;
import com.brivevio.tvlink.vimeo.adapter2.PlaylistManagementAdapter;
import com.brivevio.tvlink.vimeo.http.VimeoRequestLoader;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fragment that shows the playlists of the user. Selecting a playlist
 * shows its videos, and removing a playlist is confirmed through a
 * notice bar.
 */
public class AccountPlaylistsFragment extends LoadableMultiPageFragment {

    /**
     * Callbacks from the playlist and video adapters of this fragment.
     */

    public interface PlaylistCallback {
        void onPlaylistSelected(Channel playlist);
        void onPlaylistRenamed(Channel playlist, String name, String description);
        void onPlaylistRemoved(Channel playlist);
        void onPlayVideo(VideoItem[] videos, VideoItem selected, Bounds bounds);
        void onVideoRemoved(VideoItem item);
    }

    // the adapters for the playlists and the videos of a playlist
    private AlbumAdapter playlistAdapter;
    private PlaylistManagementAdapter videoAdapter;

    // out listener used to relay messages to the registered
    // implementation outside of this scope.
    private LoadListener callback;

    // the local data store object
    private Pair2 dataStore;

    /**
     * The no-argument Handler binds to the looper of the thread that builds this fragment, so the
     * load callbacks only run their view code on the UI thread if the fragment is created there.
     */
    private final Handler handler = new Handler();

    // the selected playlist and the playlist waiting for its removal to be confirmed
    private Channel selectedPlaylist, pendingRemoval;

    // array of all playlists the user has, kept for playlist renaming and removal
    private Channel[] playlists;

    // cached result so the playlists can be shown again without fetching them
    private ApiResult cachedListing;

    // flag that applies animation when the listing is next shown
    private boolean animateNext = false;

    // listener notified when a playlist has been selected
    public void setCallback(LoadListener callback) {
        // set the listener
        this.callback = callback;
    }

    /**
     * Returns true when this fragment handled the back action itself. A pending removal is checked
     * before the playlist videos, so one back press only dismisses the notice bar and leaves the
     * videos showing.
     */
    @Override
    public boolean isSelectable() {
        // true when the action was handled by this fragment
        boolean isSubVideos = true;
        // check if the remove notice is showing
        if (pendingRemoval != null) {
            // The remove notice wins over the videos view; the user stays on the current list.
            cancelRemove();
        } else if (subState != null) {
            // the user is on the videos of a playlist, go back to the
            // list of playlists
            animateNext = true;
            // subState is cleared before loadPlaylists so the playlists are shown, and the cached
            // listing is reused when nothing is pending.
            subState = null;
            // re-query the api to show the correct data
            loadPlaylists(false);
        } else {
            isSubVideos = false;
        }
        // return the value of the boolean
        return isSubVideos;
    }

    /**
     * dataStore is set here and passed to every loader and to the video adapter, so this has to
     * run before any load starts.
     */
    @Override
    public CacheStore createController(ExtendedApp app) {
        // generate the pair2 data object
        dataStore = app.getVimeoFavourites();
        // return the application listener
        return app.getVimeoCacheStore();
    }

    /**
     * An adapter can exist before the listener is known; it gets adapterListener again here so its
     * callbacks reach this fragment.
     */
    @Override
    public void setListener(ContentListener listener, int primaryColor) {
        // call super
        super.setListener(listener, primaryColor);
        // check the data adapter now that the listener has been initialized
        if(playlistAdapter != null) {
            // set the internal listener now
            playlistAdapter.setListener(adapterListener);
        }
    }

    @Override
    public int getLayoutId() {
        // return the layout respective to this fragment.
        return R.layout.hqcp_account_playlists_fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // call super
        super.onCreateView(inflater, container, savedInstanceState);
        // check the context
        if (context != null) {
            // grab the recyclerview
            SlideInRecyclerView listView = (SlideInRecyclerView) rootView.findViewById(R.id.hqcp_fragment_recyclerview);
            // set the progess color
            setLoadingProgress(ViewHelper.getColorCompat(context.getResources(),R.color.primary_vimeo));
            // set the layout manager
            listView.setLayoutManager(createLayoutManager(context));
            // load the playlists now
            loadPlaylists(false);
        }
        // return the root view
        return rootView;
    }

    /**
     * Reloads the playlists when a change to them is pending.
     */
    public void reloadIfPending() {
        if (context != null) {
            // reload the playlists when the application object reports pending changes
            ExtendedApp app = (ExtendedApp) context.getApplicationContext();
            // Any pending change forces a fetch, so the cached listing is skipped.
            if (app.consumeVimeoAlbumsChanged()) {
                loadPlaylists(true);
            }
        }
    }

    /**
     * Shows the cached listing only when the application object has playlists, a listing was
     * cached, no refresh is forced and no fetch is pending. Otherwise it fetches again.
     * consumeVimeoAlbumsChanged is called on every pass, including forced ones.
     */
    private void loadPlaylists(boolean force) {
        // Before the fragment has a context nothing is loaded and the loading screen is not shown.
        if (context != null) {
            // grab the application object
            ExtendedApp app = (ExtendedApp) context.getApplicationContext();
            // update the internal list of playlists
            playlists = app.getVimeoAlbums();
            // check if refresh is required
            boolean isPending = app.consumeVimeoAlbumsChanged();
            // check for not null results
            if (playlists != null && cachedListing != null && !force && !isPending) {
                // show the playlists we already have
                showPlaylists(cachedListing, false, false);
            } else {
                // we do not have any cached results, or refresh has been enforced, fetch the
                // listing now.
                VimeoRequestLoader loader = new VimeoRequestLoader(context);
                // prepare the api calls
                loader.prepare(controller, (byte) 8, null, null, null, true);
                // create the task to execute: a refresh goes to the network, as the saved answer
                // is the listing before the change
                Runnable fetchTask = force || isPending ? loader.createNetworkTask(controller, loadListener, dataStore)
                        : loader.createTask(controller, loadListener, dataStore);
                // check the task
                if (fetchTask != null) {
                    // show the loading graphic
                    showLoading();
                    // execute the task
                    ExecutorService executor = Executors.newSingleThreadExecutor();
                    executor.execute(fetchTask);
                    executor.shutdown();
                }
            }
        }
    }

    /**
     * With a null result no adapter is built, but showContent still runs when display is true, so
     * a failed load does not leave the loading screen up. animateNext is reset only when an
     * adapter was actually swapped in.
     */
    private void showPlaylists(ApiResult result, boolean display, boolean store) {
        // check the result, if null then we have failed to display the playlists
        if (result != null && context != null) {
            // store is false when cached playlists are shown again
            if (store) {
                // store the playlists in the application object for later use
                ((ExtendedApp)context.getApplicationContext()).setVimeoAlbums(result.channels);
                // cache the current ApiResult, allows calls to showPlaylists without re-fetching
                // the api content.
                cachedListing = result;
                // update the internal list of playlists
                playlists = result.channels;
            }
            // grab some views
            SlideInRecyclerView listView = (SlideInRecyclerView) rootView.findViewById(R.id.hqcp_fragment_recyclerview);
            Resources resources = context.getResources();
            // double check the views before proceeding
            if (listView != null && resources != null) {
                // set the adapter now
                playlistAdapter = new AlbumAdapter(context,resources,result.nextPage, result, adapterListener, ViewHelper.getColorCompat(resources,R.color.primary_vimeo));
                // set the bottom padding
                listView.setBottomPadding(LayoutUtils.dpToPxRes(resources,16));
                // swap the adapter into the listview
                listView.swapAdapter(playlistAdapter,createLayoutManager(context),null,animateNext,-1,0);
                // reset the animate next boolean
                animateNext = false;
            }
        }
        // check the display boolean
        if (display) {
            // show the screen now
            showContent();
        }
    }

    /**
     * A result whose b is null shows no videos but still calls showContent when display is true.
     * The adapter is built with selectedPlaylist, so that field must be set before the fetch.
     */
    private void showVideos(ApiResult result, boolean display) {
        // check the result, if null then we have failed to display the playlist that
        // the user selected
        if (result != null && context != null && result.videos != null) {
            // get the recyclerview
            SlideInRecyclerView listView = (SlideInRecyclerView) rootView.findViewById(R.id.hqcp_fragment_recyclerview);
            Resources resources = context.getResources();
            // check the views
            if (listView != null && resources != null) {
                // simply swap the adapter with our new one
                videoAdapter = new PlaylistManagementAdapter(context,selectedPlaylist,result, adapterListener, animationDurations,dataStore);
                // set the bottom padding
                listView.setBottomPadding(LayoutUtils.dpToPxRes(resources,16));
                // swap the adapter into the listview
                listView.swapAdapter(videoAdapter,createLayoutManager(context), null, false, -1, 0);
            }
        }
        // check the display boolean
        if (display) {
            // show the screen now
            showContent();
        }
    }

    /**
     * A playlist whose a is null is ignored. subState is set before the request so that a back
     * press during loading returns to the playlists.
     */
    private void fetchPlaylistDetails(final Channel playlist) {
        // check for not null
        if (playlist != null && playlist.id != null) {
            // store the selected playlist
            selectedPlaylist = playlist;
            // set the sub state, show the progress meter and query the api
            subState = playlist.id;
            // run this process on a background thread
            VimeoRequestLoader loader = new VimeoRequestLoader(context);
            // prepare the api calls
            loader.prepare(controller, (byte) 10, subState, null, null, true);
            // create the task to execute
            Runnable fetchTask = loader.createTask(controller, playlistVideosListener, dataStore);
            // check the task
            if (fetchTask != null) {
                // show the loading graphic
                showLoading();
                // execute the task
                ExecutorService executor = Executors.newSingleThreadExecutor();
                executor.execute(fetchTask);
                executor.shutdown();
            }
            // check the callback
            if (callback != null) {
                // The callback gets true even when no fetch task was created.
                callback.onResult(true);
            }
        }
    }

    /**
     * Only the first playlist whose a matches is updated. A null description is stored as null,
     * and the listener is told even when no local playlist matched.
     */
    private void updatePlaylistTitle(Channel playlist, String title, String description) {
        // the title is required, the description may be null
        if (playlist != null && playlist.id != null && title != null) {
            // reset the result value
            int result = -1;
            // check the internal playlists object now
            if (playlists != null) {
                // loop through the playlists searching for the one we need.
                for(int counter = 0, size=playlists.length;counter < size;counter++) {
                    // grab the playlist now
                    Channel playlistItem = playlists[counter];
                    // perform the check now
                    if (playlistItem != null && playlistItem.id.equals(playlist.id)) {
                        result = counter;
                        break;
                    }
                }
                // update the local reference
                if (result >= 0) {
                    // The entry is changed in place, so the array held by the application object
                    // also holds the new values when it is the same array.
                    playlists[result].name = title;
                    playlists[result].description = description;
                }
            }
            // notify the listener
            if (listener != null) {
                listener.updateAlbum(playlist, title, description);
            }
        }
    }

    /**
     * A second removal request before the first is answered replaces pendingRemoval. Only the
     * newest playlist is removed on confirm.
     */
    private void showRemoveNotice(Channel playlist) {
        // check the parameters and rootView, the user has decided to remove
        // this playlist. Confirm it first.
        if (playlist != null && rootView != null && context != null) {
            // store the playlist in the reference object
            pendingRemoval = playlist;
            // get the layout
            RelativeLayout removeNotice = (RelativeLayout) rootView.findViewById(R.id.hqcp_fragment_remove_notice);
            TextView clickOkay = (TextView) rootView.findViewById(R.id.hqcp_fragment_remove_notice_okay);
            TextView clickCancel = (TextView) rootView.findViewById(R.id.hqcp_fragment_remove_notice_cancel);
            // check the views
            if (removeNotice != null && clickOkay != null && clickCancel != null) {
                // set the primary color of the notice bar
                removeNotice.setBackgroundColor(ViewHelper.getColorCompat(context.getResources(),R.color.primary_vimeo));
                // set the click listener now
                clickOkay.setOnClickListener(okayClickListener);
                clickCancel.setOnClickListener(cancelClickListener);
                // show the notice bar now
                animateRemoveNotice(true,false);
                animateRemoveNotice(true,true);
            }
        }
    }

    /**
     * With a root height of 0, for example before layout, the bar is only shown or hidden through
     * visibility. When animated, only the y position changes and the visibility set earlier stays.
     */
    private void animateRemoveNotice(boolean slideUp, boolean animate) {
        // check the root view
        if (rootView != null) {
            // grab the bar
            RelativeLayout removeNotice = (RelativeLayout) rootView.findViewById(R.id.hqcp_fragment_remove_notice);
            // null check the removeNotice view
            if (removeNotice != null && rootView != null) {
                // grab the height of the root view
                int rootHeight = rootView.getHeight();
                // check the height, if there is no height then animate will be passed
                // as false.
                animate = rootHeight == 0 ? false : animate;
                // run the animation process now
                if (animate) {
                    // grab the height of the removeNotice view
                    removeNotice.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                    // Resting y of the shown bar. A root height of 1000 and a measured bar of 120
                    // give 880, so showing slides from 1000 to 880 and hiding slides from 880 to
                    // 1000.
                    float height = rootHeight - removeNotice.getMeasuredHeight();
                    // animate with respect to height
                    Animations.y(removeNotice,slideUp ? rootHeight : height,
                            !slideUp ? rootHeight : height, null, animationDurations.shortAnimTime, animationDurations);
                } else {
                    // apply visibility now without animation
                    removeNotice.setVisibility(!slideUp ? View.GONE : View.VISIBLE);
                }
            }
        }
    }

    /**
     * Builds a new array one shorter without the first match, for the field, the cached listing and
     * the application object. With four playlists and a match at index 1, the result holds the old
     * indices 0, 2 and 3. Duplicates beyond the first stay, and an empty or unmatched array is left
     * unchanged.
     */
    private void removePlaylistFromList(Channel playlist) {
        // remove the specified playlist from our internal list now
        if (playlist != null && playlists != null && playlist.id != null) {
            // reset the result value
            int result = -1;
            // loop through the playlists searching for the one we need.
            for(int counter = 0, size=playlists.length;counter < size;counter++) {
                // grab the playlist now
                Channel playlistItem = playlists[counter];
                // perform the check now
                if (playlistItem != null && playlistItem.id != null && playlistItem.id.equals(playlist.id)) {
                    result = counter;
                    break;
                }
            }
            // check the result
            if (result >= 0 && playlists.length > 0) {
                // we found our match, copy every other playlist into an
                // array that is one smaller.
                Channel[] newArray = new Channel[playlists.length - 1];
                // Capacity of the new array. The guard below stops writes past its end.
                int moveIndex = playlists.length - 1;
                int newIndex = 0;
                // copy everything except the match over
                for(int counter=0, size=playlists.length;counter < size;counter++) {
                    // check if we're at our result yet
                    if (counter != result) {
                        // stop once the new array is full
                        if (newIndex >= moveIndex) {
                            // Only reached if more non-matching items exist than the new array can
                            // hold.
                            break;
                        } else {
                            // continue
                            newArray[newIndex] = playlists[counter];
                            newIndex++;
                        }
                    }
                }
                // update the array now
                playlists = newArray;
                cachedListing.channels = newArray;
                ((ExtendedApp) context.getApplicationContext()).setVimeoAlbums(newArray);
            }
        }
    }

    /**
     * pendingRemoval is cleared last because removeAlbum still reads it.
     */
    private void confirmRemove() {
        // Without a listener nothing happens and the notice bar stays up with the removal still
        // pending.
        if (pendingRemoval != null && listener != null) {
            // notify the listener of the removal
            listener.deleteAlbum(pendingRemoval);
            // remove the item from our internal playlist library
            removePlaylistFromList(pendingRemoval);
            // hide the notice bar
            animateRemoveNotice(false, true);
            // when the videos of a playlist are showing, go back to the list
            // of playlists.
            if (subState != null) {
                // set the flag
                animateNext = true;
                // clear the subState to indicate a return to the previous state.
                subState = null;
                // show the playlists kept, without the removed one (a fetch now could still list it)
                showPlaylists(cachedListing, true, false);
            } else {
                // the playlists are showing, remove the playlist from view.
                if (playlistAdapter != null) {
                    // remove the album
                    playlistAdapter.removeAlbum(pendingRemoval);
                } else {
                    // re-query the api and sync the new data
                    loadPlaylists(false);
                }
            }
            // reset the object reference
            pendingRemoval = null;
        }
    }

    /**
     * Works with nothing pending; it just slides the bar down.
     */
    private void cancelRemove() {
        // cancel the remove process, hide the notice bar
        animateRemoveNotice(false, true);
        // reset the object reference
        pendingRemoval = null;
    }

    // generic listener for adapter callbacks
    private final PlaylistCallback adapterListener = new PlaylistCallback() {

        @Override
        public void onPlaylistSelected(Channel playlist) {
            // fetch the videos of the playlist
            fetchPlaylistDetails(playlist);
        }

        @Override
        public void onPlaylistRenamed(Channel playlist, String title, String description) {
            // update the title and description of the playlist
            updatePlaylistTitle(playlist, title, description);
        }

        @Override
        public void onPlaylistRemoved(Channel playlist) {
            // show the notice bar
            showRemoveNotice(playlist);
        }

        @Override
        public void onPlayVideo(VideoItem[] updated, VideoItem selected, Bounds oldBounds) {
            // oldBounds is passed on even when null. A reorder without a list or a selected video
            // is dropped.
            if (updated != null && selected != null && listener != null) {
                // notify the listener
                listener.playAlbumVideos(updated,selected,oldBounds);
            }
        }

        // A d of 5 gives 4. A d of 0 or less gives 0, so no negative position reaches the adapter.
        @Override
        public void onVideoRemoved(VideoItem item) {
            // the position before the last one of the selected playlist
            int scrollFrom = selectedPlaylist != null && selectedPlaylist.videoCount > 0 ? selectedPlaylist.videoCount - 1 : 0;
            // notify the listener
            if (selectedPlaylist != null && listener != null && item != null) {
                // perform the action
                listener.removeAlbumVideo(selectedPlaylist,item);
            }
            // update the video adapter
            if (videoAdapter != null) {
                // Runs even when no playlist is selected or the listener is missing, so the video
                // leaves the view either way.
                videoAdapter.setHeaderCount(scrollFrom);
                // remove the item
                videoAdapter.removeItem(item);

            }
        }
    };

    // internal callback that results in the api data query
    private final VimeoCallback loadListener = new VimeoCallback() {

        // The loader calls back off the UI thread; posting moves the view work onto the handler's
        // thread. Each load runs on its own new executor, so results are shown in the order they
        // arrive.
        @Override
        public void onVimeoLoaded(final ApiResult data) {
            // check the handler
            if (handler != null) {
                // run this data display code on the UIthread
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // run the internal showPlaylists method now
                        showPlaylists(data,true, true);
                    }
                });
            }
        }

        @Override
        public void onLoadFailed() {
            // check the handler
            if (handler != null) {
                // Posts a null result, so no adapter is built but the screen leaves the loading
                // state.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // no result, only show the screen
                        showPlaylists(null,true,false);
                    }
                });
            }
        }
    };

    // internal callback that results in the api data query for the videos
    // of a playlist. This calls showVideos instead of showPlaylists.
    private final VimeoCallback playlistVideosListener = new VimeoCallback() {

        // Same posting rule as loadListener, but the result goes to showVideos and uses
        // selectedPlaylist as it is when the post runs.
        @Override
        public void onVimeoLoaded(final ApiResult data) {
            // check the handler
            if (handler != null) {
                // run this data display code on the UIthread
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // run the internal showVideos method now, unless the user went back
                        if (subState != null) {
                            showVideos(data,true);
                        }
                    }
                });
            }
        }

        @Override
        public void onLoadFailed() {
            // check the handler
            if (handler != null) {
                // A null result makes showVideos skip the adapter and only show the screen.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // no result, only show the screen
                        showVideos(null,true);
                    }
                });
            }
        }
    };

    private final View.OnClickListener okayClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // user has confirmed the remove notice
            confirmRemove();
        }
    };

    private final View.OnClickListener cancelClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // user has canceled the remove notice
            cancelRemove();
        }
    };
}
