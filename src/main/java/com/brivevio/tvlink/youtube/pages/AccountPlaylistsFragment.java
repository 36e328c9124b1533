/*
 * Lists the signed-in account's YouTube playlists and, once one is picked, that playlist's videos,
 * all in one recycler view. Editing, playing, removing and deleting are passed on to the inherited
 * content listener. subState holds the open playlist's id. isSelectable first cancels a pending
 * removal, then closes an open playlist, and returns false only when neither applies. Loads run on
 * throwaway single-thread executors and report through YoutubeCallback objects that post to
 * mainHandler, where showPlaylists or showResults swaps in a new adapter. The playlist array is
 * shared with the app cache, and a deletion waits for confirmation on a bottom notice.
 */
package com.brivevio.tvlink.youtube.pages;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.cache.CacheStore;
import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.hqcp.callbacks2.ItemCallback;
import com.brivevio.tvlink.hqcp.fragment.BaseHqcpFragment;
import com.brivevio.tvlink.hqcp.fragment.LoadableMultiPageFragment;
import com.brivevio.tvlink.hqcp.model.HqcpCallbacks.YoutubeCallback;
import com.brivevio.tvlink.hqcp.model.JsonMapper.VideoItem;
import com.brivevio.tvlink.util.LayoutUtils;
import com.brivevio.tvlink.util.ViewHelper;
import com.brivevio.tvlink.youtube.adapter.ManagementAdapter;
import com.brivevio.tvlink.youtube.adapter.SearchAdapter;
import com.brivevio.tvlink.youtube.api.ChannelJsonCodec;
import com.brivevio.tvlink.youtube.request.YouTubeFeedLoader;
import com.brivevio.tvlink.ui.Animations;
import com.brivevio.tvlink.ui.SlideInRecyclerView;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AccountPlaylistsFragment extends  LoadableMultiPageFragment {

    /**
     * Every load callback posts through this handler, so adapters and views are changed on the
     * thread that created the fragment, whichever thread the loader reports on.
     */
    private final Handler mainHandler = new Handler();
    private SearchAdapter playlistAdapter;
    private ManagementAdapter resultAdapter;
    private ChannelJsonCodec.FavouriteIds favouriteIds;
    /**
     * Told true each time a playlist's items start loading.
     */
    private LoadListener playlistOpenedListener;
    /**
     * Set when a playlist is opened. It becomes the ManagementAdapter header, the target of
     * removeFromPlaylist and the gate for play requests.
     */
    private VideoItem selectedPlaylist;
    /**
     * The last page shown from a network load. Together with a non-null app cache, it lets
     * loadPlaylists redraw without fetching.
     */
    private ChannelJsonCodec.FeedPage cachedResult;
    /**
     * Refers to the same array as the app cache until removeFromPlaylists replaces both.
     */
    private VideoItem[] playlists;
    /**
     * executor and callbackHandler come only from setWorker and are used only by SearchAdapter. If
     * setWorker has not been called, a new adapter gets nulls.
     */
    private ExecutorService executor;
    private Handler callbackHandler;
    private String accessToken;

    /**
     * True only for the next playlist-list swap after leaving a playlist or confirming a removal.
     * showPlaylists resets it after the swap.
     */
    private boolean animateSwap = false;
    /**
     * Non-null exactly while the remove notice is waiting for confirm or cancel.
     */
    private VideoItem removeCandidate;

    @Override
    public int getLayoutId() {
        return R.layout.hqcp_account_playlists_fragment;
    }

    @Override
    public boolean isSelectable() {
        if (removeCandidate != null) {
            cancelRemove();
            return true;
        } else if (subState != null) {
            animateSwap = true;
            subState = null;
            loadPlaylists();
            return true;
        } else {
            return false;
        }
    }

    // reattach the playlist listener to the current adapter //
    @Override
    public void setListener(BaseHqcpFragment.ContentListener listener, int index) {
        super.setListener(listener, index);
        if (playlistAdapter != null) {
            playlistAdapter.setListener(playlistListener);
        }
    }

    public void setLoadListener(LoadListener listener) {
        playlistOpenedListener = listener;
    }

    // executor and handler handed to the playlist adapter //
    public void setWorker(ExecutorService executor, Handler callbackHandler) {
        this.executor = executor;
        this.callbackHandler = callbackHandler;
    }

    @Override
    public CacheStore createController(ExtendedApp app) {
        // The favourites and token are read by every request built below. They stay null until
        // this method has run.
        favouriteIds = app.getYouTubeFavourites();
        accessToken = app.getYouTubeToken();
        return app.getYouTubeCacheStore();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The super call provides rootView, which is used next. context may still be null, in
        // which case nothing is set up here.
        super.onCreateView(inflater, container, savedInstanceState);
        if (context != null) {
            SlideInRecyclerView recyclerView = rootView.findViewById(R.id.hqcp_fragment_recyclerview);
            setLoadingProgress(ViewHelper.getColorCompat(context.getResources(), R.color.primary_red));
            recyclerView.setLayoutManager(createLayoutManager(context));
            loadPlaylists();
        }
        return rootView;
    }

    public void reloadIfChanged() {
        if (context != null) {
            ExtendedApp app = (ExtendedApp) context.getApplicationContext();
            // Reloads only when the app reports that the shared playlists changed.
            if (app.consumeMyPlaylistsChanged()) {
                loadPlaylists();
            }
        }
    }

    //********************************************* PLAYLIST MANAGEMENT *****************************************//

    // use the playlist cache and last result if both are set, otherwise fetch the playlists //
    private void loadPlaylists() {
        Runnable task = null;
        if (context != null) {
            ExtendedApp app = (ExtendedApp) context.getApplicationContext();
            playlists = app.getMyPlaylists();
            // cachedResult starts null, so the first load after the fragment is created always
            // goes to the network, even when the app cache is filled.
            if (playlists == null || cachedResult == null) {
                showLoading();
                YouTubeFeedLoader request = new YouTubeFeedLoader(context, accessToken);
                request.fetchFeed((byte) 3, null, null, true, favouriteIds, null, null);
                task = request.createTask(mainHandler, loadListener, favouriteIds);
            } else {
                showPlaylists(cachedResult, false, false);
            }
            if (task != null) {
                showLoading();
                final ExecutorService service = Executors.newSingleThreadExecutor();
                // The executor is shut down right after execute. The task still runs, and the
                // thread ends when it finishes.
                service.execute(task);
                service.shutdown();
            }
        }
    }

    //************************************** PLAYLIST ITEM MANAGEMENT ********************************************//


    private final ItemCallback playlistListener
                                                 = new ItemCallback() {
        @Override
        public void onItemSelected(VideoItem item) {
            loadPlaylistItems(item);
        }

        @Override
        public void onItemEdited(VideoItem info, String title, byte option, String description) {
            onItemUpdated(info, title, option, description);
        }

        @Override
        public void onRemoveRequested(VideoItem item) {
            showRemoveNotice(item);
        }

        // pass the new playlist order on //
        @Override
        public void onPlayRequested(VideoItem[] items, VideoItem item, LayoutUtils.Bounds dimen) {
            if (selectedPlaylist != null && listener != null) {
                listener.playVideos(items, item, dimen);
            }
        }

        @Override
        public void onItemRemoved(VideoItem item) {
            int position = 0;
            // The header count becomes the playlist's item count minus one. For example, 5 gives
            // 4, while 0 or no open playlist gives 0.
            if (selectedPlaylist != null && selectedPlaylist.playlistItemCount > 0) {
                position = selectedPlaylist.playlistItemCount - 1;
            }
            if (selectedPlaylist != null && listener != null) {
                listener.removeFromPlaylist(selectedPlaylist, item);
            }
            if (resultAdapter != null) {
                resultAdapter.setHeaderCount(position);
                resultAdapter.removeItem(item);
            }
        }
    };

    private void loadPlaylistItems(VideoItem item) {
        if (item != null && item.playlistId != null) {
            selectedPlaylist = item;
            // subState is set before the request is sent, so a back step during the load already
            // returns to the list.
            subState = item.playlistId;
            YouTubeFeedLoader request =
                    new YouTubeFeedLoader(context, accessToken);
            // Type 4 asks for the items of the given playlist id.
            request.fetchFeed((byte) 4, null,
                    null, true, favouriteIds, item.playlistId, null, null);
            Runnable task = request.createTask(mainHandler, refreshListener, favouriteIds);
            if (task != null) {
                showLoading();
                final ExecutorService service = Executors.newSingleThreadExecutor();
                service.execute(task);
                service.shutdown();
            }
            if (playlistOpenedListener != null) {
                // playlistOpenedListener hears true once the request is started, not when results
                // arrive.
                playlistOpenedListener.onResult(true);
            }
        }
    }

    private void onItemUpdated(VideoItem info, String title, byte option, String description) {
        if (info != null && info.playlistId != null) {
            if (playlists != null) {
                // Finds the first cached playlist with the same id and updates its title and
                // description in place. savePlaylist is still called when no local match exists.
                int i = -1;
                int limit = playlists.length;
                for (int k = 0; k < limit; k++) {
                    if (playlists[k] != null && playlists[k].playlistId.equals(info.playlistId)) {
                        i = k;
                        break;
                    }
                }
                if (i >= 0) {
                    playlists[i].title = title;
                    playlists[i].description = description;
                }
            }
            if (listener != null) {
                listener.savePlaylist(info, title, description, option);
            }
        }
    }

    // update adapter and playlists to be in sync as required //
    private void showPlaylists(ChannelJsonCodec.FeedPage result, boolean notify, boolean upload) {
        // A null result skips the adapter, but notify still calls showContent, which is how a
        // failed load leaves the loading state.
        if (result != null && context != null) {
            // upload is true only for a fresh network result. It stores that result in the app
            // cache, cachedResult and playlists. The cached path passes false.
            if (upload) {
                ExtendedApp app = (ExtendedApp) context.getApplicationContext();
                app.setMyPlaylists(result.items);
                cachedResult = result;
                playlists = result.items;
            }

            SlideInRecyclerView recyclerView =
                    rootView.findViewById(R.id.hqcp_fragment_recyclerview);
            Resources r = context.getResources();
            if (recyclerView != null && r != null) {
                playlistAdapter = new SearchAdapter(executor, callbackHandler, context,
                                        accessToken, result, playlistListener, favouriteIds,
                                        ViewHelper.getColorCompat(r, R.color.primary_red));
                recyclerView.setBottomPadding(LayoutUtils.dpToPxRes(r, 16));
                recyclerView.swapAdapter(playlistAdapter, createLayoutManager(context), null, animateSwap, -1, 0);
                animateSwap = false;
            }
        }
        if (notify) {
            showContent();
        }
    }

    // display playlist header and items //
    private void showResults(ChannelJsonCodec.FeedPage result, boolean notify) {
        if (result != null && context != null) {
            SlideInRecyclerView recyclerView =
                    rootView.findViewById(R.id.hqcp_fragment_recyclerview);
            Resources r = context.getResources();
            if (recyclerView != null && r != null) {
                // A new adapter is built for every result. It gets selectedPlaylist as its header
                // and shares playlistListener with the playlist list.
                resultAdapter = new ManagementAdapter(context, selectedPlaylist,
                        result, playlistListener,
                        animationDurations, favouriteIds);
                recyclerView.setBottomPadding(LayoutUtils.dpToPxRes(r, 16));
                recyclerView.swapAdapter(resultAdapter, createLayoutManager(context), null, false, -1, 0);
            }
        }
        if (notify) {
            showContent();
        }
    }

    //****************************************** HANDLE REMOVING PLAYLISTS **************************************//

    private void animateRemoveNotice(boolean show, boolean animate) {
        if (rootView != null) {
            RelativeLayout removeNotice =
                    rootView.findViewById(R.id.hqcp_fragment_remove_notice);
            if (removeNotice != null && rootView != null) {
                int height = rootView.getHeight();
                // A height of 0 means the root has not been laid out yet, so positions would be
                // meaningless and the notice is shown or hidden without animation.
                if (height == 0) {
                    animate = false;
                }
                // remove notice //
                removeNotice.measure(View.MeasureSpec.makeMeasureSpec(0,
                        View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0,
                        View.MeasureSpec.UNSPECIFIED));
                float h = removeNotice.getMeasuredHeight();
                // current is the y position that puts the notice's bottom at the root's bottom.
                // For example, a height of 1000 and a notice of 120 give 880, so showing slides
                // from 1000 to 880 and hiding slides from 880 to 1000.
                float current = height - h;
                if (animate) {
                    Animations.y(removeNotice,
                            show ? height : current,
                            show ? current : height,
                            null, animationDurations.shortAnimTime, animationDurations);
                } else {
                    // Without animation, a shown notice is moved to current only when that value
                    // is positive. Hiding just sets the notice to GONE.
                    if (show && current > 0) {
                        removeNotice.setY(current);
                    }
                    removeNotice.setVisibility(show ?
                            View.VISIBLE : View.GONE);
                }
            }
        }
    }

    private void showRemoveNotice(VideoItem item) {
        if (item != null && rootView != null) {
            removeCandidate = item;
            RelativeLayout removeNotice =
                    rootView.findViewById(R.id.hqcp_fragment_remove_notice);
            TextView okay =
                    rootView.findViewById(R.id.hqcp_fragment_remove_notice_okay);
            TextView cancel =
                    rootView.findViewById(R.id.hqcp_fragment_remove_notice_cancel);
            if (removeNotice != null && okay != null && cancel != null) {
                // The click listeners are attached again each time the notice appears.
                okay.setOnClickListener(confirmListener);
                cancel.setOnClickListener(cancelListener);
                animateRemoveNotice(true, true);
            }
        }
    }

    // remove deleted item from playlist cache as well //
    private void removeFromPlaylists(VideoItem item) {
        // Replaces the field, the shown result's items and the app's cache with a new array one
        // shorter, leaving the old array unmodified. Only the first match by playlistId is dropped.
        // For example, 4 entries with the match at 1 keep entries 0, 2 and 3.
        if (item != null && playlists != null && item.playlistId != null) {
            int j, k = 0, index = -1, limit = playlists.length;
            // if this item exists in playlist cache then //
            for (j = 0; j < limit; j++) {
                if (playlists[j] != null && playlists[j].playlistId != null &&
                        playlists[j].playlistId.equals(item.playlistId)) {
                    index = j;
                    break;
                }
            }
            // create new playlist cache without this item //
            if (index >= 0 && limit > 0) {
                VideoItem[] p = new VideoItem[limit-1];
                for (j = 0; j < limit && k < limit - 1; j++) {
                    if (j != index) {
                        p[k] = playlists[j];
                        k++;
                    }
                }
                playlists = p;
                cachedResult.items = Arrays.copyOf(p, p.length, ChannelJsonCodec.VideoItem[].class);
                ((ExtendedApp) context.getApplicationContext()).setMyPlaylists(p);
            }
        }
    }

    private void confirmRemove() {
        if (removeCandidate != null && listener != null) {
            // The removal goes to listener.deletePlaylist before any local state changes.
            listener.deletePlaylist(removeCandidate);
            removeFromPlaylists(removeCandidate);
            animateRemoveNotice(false, true);
            // If a playlist was open, the fragment returns to the list with an animated swap. If
            // the list is showing, the row is dropped from its adapter. Otherwise the list is
            // reloaded, and a cached reload shows cachedResult, which no longer holds the removed
            // playlist.
            if (subState != null) {
                animateSwap = true;
                subState = null;
                loadPlaylists();
            } else if (playlistAdapter != null) {
                playlistAdapter.removeItem(removeCandidate);
            } else {
                loadPlaylists();
            }
            // Cleared last, because the steps above read it.
            removeCandidate = null;
        }
    }

    private void cancelRemove() {
        animateRemoveNotice(false, true);
        removeCandidate = null;
    }

    private final YoutubeCallback loadListener = new YoutubeCallback() {
        @Override
        public void onYoutubeLoaded(final ChannelJsonCodec.FeedPage result) {
            if (mainHandler != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A fresh list result is written to the caches and then shown, which ends
                        // the loading state.
                        showPlaylists(result, true, true);
                    }
                });
            }
        }

        @Override
        public void onLoadFailed() {
            if (mainHandler != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // On failure, passing null shows no adapter but still ends the loading
                        // state.
                        showPlaylists(null, true, false);
                    }
                });
            }
        }
    };

    private final YoutubeCallback refreshListener = new YoutubeCallback() {
        @Override
        public void onYoutubeLoaded(final ChannelJsonCodec.FeedPage result) {
            if (mainHandler != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Item results replace the list with a ManagementAdapter for
                        // selectedPlaylist. A failure passes null and only ends loading.
                        showResults(result, true);
                    }
                });
            }
        }

        @Override
        public void onLoadFailed() {
            if (mainHandler != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showResults(null, true);
                    }
                });
            }
        }
    };

    private final View.OnClickListener confirmListener =
            new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            confirmRemove();
        }
    };

    private final View.OnClickListener cancelListener =
            new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            cancelRemove();
        }
    };

 }
