/*
 * Shows either the stored playlists or the entries of one chosen playlist in a
 * SlideInRecyclerView, and switches between these two modes. onCreateView inflates the layout and
 * starts PlaylistLoadTask, whose post-execute step calls updateViews; that reloads the playlists
 * and hands off to setMode, which builds or reattaches the adapter for the current mode. When a
 * chosen playlist's entries are null, loadSelectedPlaylist reads it on a single-thread executor,
 * and PlaylistLoader posts the result through a Handler to setSelectedPlaylist, which switches to
 * entries mode. The fields mode, selectedIndex, playlists and scrollPosition are shared by state
 * save and restore, the adapter callbacks and back handling.
 */
package com.brivevio.tvlink.home.base;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.favorites.PlaylistStore;
import com.brivevio.tvlink.home.adapter.MovablePlaylistAdapter;
import com.brivevio.tvlink.home.adapter.PlaylistAdapter;
import com.brivevio.tvlink.ui.Animations;
import com.brivevio.tvlink.ui.SlideInRecyclerView;
import com.brivevio.tvlink.ui.UnifiedListItem;
import com.brivevio.tvlink.ui.recyclerviewdragdrop.ExtendedItemTouchHelper;
import com.brivevio.tvlink.ui.recyclerviewdragdrop.TouchHelperCallback;
import com.brivevio.tvlink.util.LayoutUtils;
import com.brivevio.tvlink.util.ViewHelper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A fragment in the Home primary view pager.
 * Shows the saved playlists and the entries of a selected playlist, using PlaylistAdapter and MovablePlaylistAdapter.
 *
 */
public class PlaylistFragment extends BaseHomeFragment
{

    /**
     * Passed to MovablePlaylistAdapter in setMode as the route by which entry-level events reach
     * this fragment; the callbacks field below implements it, mapping each method to one fragment
     * action.
     */
    public interface PlaylistCallbacks
    {

        void onRemoveNoticeRequested();
        void onEntryRemoved(int index);
        void onPlaylistUpdated(PlaylistStore.Playlist playlist);
        void onEntryClicked(PlaylistStore.Playlist playlist, int index);
        void onNameChanged(String newName);
        void onPlaylistChanged();
        void onRefreshRequested();

    }

    // display modes: the list of playlists, or the entries of the selected playlist
    private static final byte MODE_PLAYLISTS = 0;
    /**
     * saveState stores these raw byte values in DisplayState.displayType, and applyState compares
     * them directly with mode.
     */
    private static final byte MODE_ENTRIES = 1;

    private Resources resources;
    /**
     * setMode assigns this only after the new adapter is installed, so during a switch it still
     * names the mode being left; applyState may also set it directly before redrawing.
     */
    private byte mode = MODE_PLAYLISTS;
    /**
     * Replaced as a whole by loadPlaylists. setSelectedPlaylist and onPlaylistUpdated may swap a
     * single slot for another instance, and a slot whose entries field is null is loaded on demand
     * when chosen.
     */
    private PlaylistStore.Playlist[] playlists;
    /**
     * -1 means no pending scroll. applyState stores a requested first-visible position here;
     * setMode hands it only to the entries adapter install and then resets it to -1.
     */
    private int scrollPosition = -1;
    private RelativeLayout layout;
    /**
     * loading is true from onCreateView until updateViews finishes with a layout, and applyState
     * does not redraw while it is set. removeNoticeVisible mirrors the remove confirmation so
     * updateViews can restore it and handleBack can close it first.
     */
    private boolean loading, removeNoticeVisible;
    /**
     * The flag and the recycler view reference let attachTouchHelper skip repeat attachments to
     * the same recycler view.
     */
    private boolean touchHelperAttached = false;
    private ExtendedItemTouchHelper touchHelper;
    private RecyclerView touchHelperRecyclerView;
    /**
     * -1 until a playlist is tapped. Each use checks it against playlists.length before indexing,
     * and deleting a playlist resets it to 0.
     */
    private int selectedIndex = -1;
    /**
     * Setting this to null forces setMode to build a new PlaylistAdapter from fresh list items;
     * otherwise the existing adapter is reattached with the items it already holds.
     */
    private PlaylistAdapter playlistAdapter;
    /**
     * Created once and afterwards reattached to whichever playlist is selected.
     */
    private MovablePlaylistAdapter entriesAdapter;
    /**
     * Holds a state given to applyState before the layout exists; onCreateView replays it once and
     * clears it. A null state with a layout present also lands here.
     */
    private DisplayState pendingState;

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // setMode and tintProgressBar both check resources for null, so after this they do
        // nothing.
        this.resources = null;

        // flush recyclerviews to free their cached views
        SlideInRecyclerView collectionRecyclerView = (null != layout) ? (SlideInRecyclerView) layout.findViewById(R.id.home_playlist_recyclerview) : null;
        // The recycler view is looked up only when a layout was ever inflated.
        if (null != collectionRecyclerView)
            collectionRecyclerView.flush();

        // Both adapters are released even if they are not the one currently shown.
        if (null != entriesAdapter)
            entriesAdapter.release();

        if (null != playlistAdapter)
            playlistAdapter.release();

    }

    /**
     * Returns null before onCreateView has inflated the layout, which makes the caller's stored
     * state empty.
     */
    @Override
    public DisplayState saveState()
    {
        DisplayState displayState = null;

        if (null != layout)
        {
            displayState = new DisplayState();
            displayState.displayType = mode;
            displayState.referenceInt = selectedIndex;

            SlideInRecyclerView collectionRecyclerView = (SlideInRecyclerView) layout.findViewById(R.id.home_playlist_recyclerview);
            if (null != collectionRecyclerView)
            {
                RecyclerView.LayoutManager layoutManager = collectionRecyclerView.getCurrentLayoutManager();
                // GridLayoutManager extends LinearLayoutManager, so the landscape grid passes this
                // check too; findFirstCompletelyVisibleItemPosition gives RecyclerView.NO_POSITION
                // (-1) when no item is fully visible.
                if (null != layoutManager && layoutManager instanceof LinearLayoutManager)
                    displayState.scrollOffset = ((LinearLayoutManager) layoutManager).findFirstCompletelyVisibleItemPosition();
            }
        }

        return displayState;
    }

    /**
     * Compares the incoming state with the current mode, selection and first fully visible item,
     * records each difference, and redraws through updateViews only when something differed or
     * invalidate is set and no load is running. Example: in entries mode with selectedIndex 2, a
     * state with referenceInt 5 sets selectedIndex to 5 and rebuilds the views for that playlist.
     */
    @Override
    public void applyState(DisplayState displayState, boolean invalidate)
    {
        if (null != displayState && null != layout)
        {
            boolean doUpdate = false;

            // test display type (playlists or entries)
            if (displayState.displayType != mode)
            {
                doUpdate = true;
                mode = displayState.displayType;
            }

            // The selection is taken only when the resulting mode is entries; in playlists mode
            // the old selectedIndex is kept.
            if (displayState.referenceInt != selectedIndex && mode == MODE_ENTRIES)
            {
                selectedIndex = displayState.referenceInt;
                doUpdate = true;
            }

            // grab the recyclerView and test the scroll position.
            SlideInRecyclerView collectionRecyclerView = (SlideInRecyclerView) layout.findViewById(R.id.home_playlist_recyclerview);
            if (null != collectionRecyclerView)
            {
                RecyclerView.LayoutManager layoutManager = collectionRecyclerView.getCurrentLayoutManager();
                if (null != layoutManager && layoutManager instanceof LinearLayoutManager)
                {
                    // A differing scroll position alone is enough to force a redraw, and the value
                    // waits in scrollPosition for setMode to use.
                    if (((LinearLayoutManager) layoutManager).findFirstCompletelyVisibleItemPosition() != displayState.scrollOffset)
                    {
                        doUpdate = true;
                        scrollPosition = displayState.scrollOffset;
                    }
                }
            }

            // update if it passes the doUpdate test or we are being forced.
            if ((doUpdate || invalidate) && !loading)
                updateViews();
        }
        else
        {
            // stash incoming displayState so we can apply it once our UI is available.
            pendingState = displayState;
        }
    }

    /**
     * Reloads from the store. With at least one playlist, the adapter is rebuilt from the fresh
     * list and playlists mode is shown, sliding in only when coming from entries mode. With none,
     * listener.onSectionsChanged is called and the views are left unchanged.
     */
    private void refresh()
    {
        loadPlaylists();

        if (null != playlists && playlists.length > 0)
        {
            // Dropping the adapter makes setMode rebuild it from the reloaded array, so deleted or
            // renamed playlists appear in the list.
            playlistAdapter = null;
            setMode(MODE_PLAYLISTS, true);
        }
        else
        {
            // no playlists left; let the listener handle it.
            if (null != listener)
                listener.onSectionsChanged();
        }
    }

    /**
     * Redraws the first item of the entries list when the selected playlist changed.
     */
    private void notifyItemChanged()
    {
        if (mode == MODE_ENTRIES)
        {
            SlideInRecyclerView collectionRecyclerView = (SlideInRecyclerView) layout.findViewById(R.id.home_playlist_recyclerview);
            if (null != collectionRecyclerView)
            {
                // The local variable shadows the field and holds whatever adapter is current,
                // which in entries mode is entriesAdapter. Position 0 is the row that
                // spanSizeLookup stretches across both landscape columns.
                RecyclerView.Adapter playlistAdapter = collectionRecyclerView.getCurrentAdapter();
                if (null != playlistAdapter)
                    playlistAdapter.notifyItemChanged(0);
            }
        }
    }

    /**
     * Installs the adapter for the requested mode and only then stores the mode. It needs layout
     * from onCreateView and does nothing without resources or context. In entries mode, a selected
     * playlist with null entries starts a background load instead of drawing, and a missing or
     * out-of-range selection falls back to playlists mode.
     */
    private void setMode(byte mode, boolean animate)
    {
        // Asking for the mode already shown never slides, so a redraw in place swaps without
        // animation.
        if (mode == this.mode)
            animate = false;

        final SlideInRecyclerView collectionRecyclerView = (SlideInRecyclerView) layout.findViewById(R.id.home_playlist_recyclerview);
        if (null != collectionRecyclerView && null != resources && null != context)
        {
            // right padding used for the entries list.
            final int padding = LayoutUtils.dpToPxRes(resources, 8);

            // are we in portrait or landscape? Grid layout in landscape.
            boolean isLandscape = (resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);

            // Landscape uses two columns. Because GridLayoutManager is a LinearLayoutManager, one
            // variable holds either kind.
            LinearLayoutManager layoutManager = (isLandscape ? new GridLayoutManager(context, 2) : new LinearLayoutManager(context));
            if (isLandscape)
                ((GridLayoutManager) layoutManager).setSpanSizeLookup(mode == MODE_PLAYLISTS ? new GridLayoutManager.DefaultSpanSizeLookup() : spanSizeLookup);

            // in mode playlists, we will show the playlists
            if (mode == MODE_PLAYLISTS)
            {
                // Built on every call but used only when a new adapter is created; a reattached
                // adapter keeps its earlier items.
                UnifiedListItem[] listItems = PlaylistStore.toListItems(resources, playlists);

                if (null == playlistAdapter)
                    playlistAdapter = new PlaylistAdapter(context, listItems, playlistAdapterListener);
                else
                    playlistAdapter.attach(context, playlistAdapterListener);

                // Playlists mode passes 0 where entries mode passes scrollPosition, so the
                // playlist list is not restored to a saved scroll position.
                if (animate)
                    collectionRecyclerView.swapAdapter(playlistAdapter, layoutManager, null, true, 0, 0);
                else
                    collectionRecyclerView.setAdapter(playlistAdapter, layoutManager, null, 0);

                collectionRecyclerView.setRightPadding((int)resources.getDimension(R.dimen.item_spacing));
                collectionRecyclerView.setBottomPadding(0);
                // The pending scroll is consumed here even though playlists mode does not use it.
                scrollPosition = -1;
                this.mode = mode;

            }
            else if (null != playlists && selectedIndex >= 0 && selectedIndex < playlists.length && null != playlists[selectedIndex])
            {

                // A slot loaded only as a list item may have null entries; those are fetched in
                // full before entries mode is shown.
                if (null != playlists[selectedIndex].entries)
                {

                    // The same entries adapter is pointed at the newly selected playlist rather
                    // than rebuilt.
                    if (null == entriesAdapter)
                        entriesAdapter = new MovablePlaylistAdapter(context, resources, playlists[selectedIndex], callbacks, animationConfig);
                    else
                        entriesAdapter.attach(context, resources, playlists[selectedIndex], callbacks, animationConfig);

                    if (animate)
                    {
                        // With animation, the drag helper is attached only when the slide
                        // finishes, to whichever recycler view is current by then.
                        collectionRecyclerView.swapAdapter(entriesAdapter, layoutManager, new Animations.AnimationEventListener()
                        {
                            @Override
                            public void onAnimationFinished()
                            {
                                attachTouchHelper(collectionRecyclerView.getCurrentRecyclerView(), entriesAdapter);
                            }
                        }, false, 0, scrollPosition);
                    }
                    else
                    {
                        // Without animation, the adapter is set at scrollPosition and the drag
                        // helper is attached right away.
                        collectionRecyclerView.setAdapter(entriesAdapter, layoutManager, null, scrollPosition);
                        attachTouchHelper(collectionRecyclerView.getCurrentRecyclerView(), entriesAdapter);
                    }

                    collectionRecyclerView.setRightPadding(padding);
                    scrollPosition = -1;
                    this.mode = mode;

                }
                else
                {
                    // nothing found. Kick-off a task to load.
                    loadSelectedPlaylist();
                }
            }
            else
            {
                // fall back - no valid selection, show the playlists
                setMode(MODE_PLAYLISTS, animate);
            }
        }
    }

    /**
     * Attaches once per recycler view. Later calls for the same recycler view do nothing; a
     * different recycler view gets a new helper and the previous one is detached.
     */
    private void attachTouchHelper(RecyclerView recyclerView, TouchHelperCallback.TouchHelperAdapter adapter)
    {
        // Example: after an animated switch finishes on recycler view A, a later call for A does
        // nothing. If SlideInRecyclerView now shows B, the helper on A is detached and a new one
        // is bound to B using the adapter passed in.
        if (!touchHelperAttached || recyclerView != touchHelperRecyclerView)
        {
            // Passing null to attachToRecyclerView unbinds the old helper from its recycler view,
            // so at most one helper handles drags at a time.
            if (null != touchHelper)
                touchHelper.attachToRecyclerView(null);

            TouchHelperCallback touchHelperCallback = new TouchHelperCallback(adapter);
            ExtendedItemTouchHelper mItemTouchHelper = new ExtendedItemTouchHelper(touchHelperCallback);
            mItemTouchHelper.attachToRecyclerView(recyclerView);

            touchHelper = mItemTouchHelper;
            touchHelperRecyclerView = recyclerView;
            touchHelperAttached = true;
        }
    }

    /**
     * Handles a back press.
     *
     * @return true if the fragment went back to a previous view, false if there was nothing to go back from.
     */
    @Override
    public boolean handleBack()
    {
        boolean returnVal = true;

        // The confirmation takes priority over leaving entries mode, so one back press closes only
        // the notice.
        if (removeNoticeVisible)
        {
            // cancel the remove confirmation
            setRemoveNoticeVisible(false, true);

        }
        else if (mode != MODE_PLAYLISTS)
        {
            // go back to the list of playlists.
            setMode(MODE_PLAYLISTS, true);
        }
        else
        {
            returnVal = false;
        }

        return returnVal;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // Cached so that setMode, the padding conversion and tinting can run without looking up
        // resources each time; onDestroy clears it.
        resources = context.getResources();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // Removes all children of the layout's parent; any exception thrown here is caught and
        // ignored.
        try
        {
            if (null != layout)
            {
                ViewGroup parentView = (ViewGroup) layout.getParent();
                if (null != parentView)
                    parentView.removeAllViews();
            }
        }
        catch (Exception ex)
        {
            // parent container nulled by system. ignore.
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated without attaching, since the fragment's view is returned to the framework.
        layout = (RelativeLayout) inflater.inflate(R.layout.home_playlist_fragment, container, false);

        // Set before pendingState is replayed, so applyState records that state without drawing;
        // the first draw comes from PlaylistLoadTask.
        loading = true;

        if (null != pendingState)
        {
            applyState(pendingState, false);
            pendingState = null;
        }

        // The task's background step returns at once; its onPostExecute runs updateViews on the UI
        // thread, and that call does the loading.
        new PlaylistLoadTask().execute();

        return layout;
    }

    @SuppressWarnings("ConstantConditions")
    private void loadPlaylists()
    {
        // Replaces the whole array, so any slot filled earlier by setSelectedPlaylist is replaced
        // by what loadAll returns. The byte argument and the flag are passed as they stand.
        playlists = PlaylistStore.loadAll(context, (byte) 20, true);
    }

    /**
     * Shows or hides the remove confirmation. The flag is recorded even without a layout, so a
     * later updateViews applies it.
     */
    private void setRemoveNoticeVisible(boolean displayed, boolean animate)
    {
        if (null != layout)
        {
            RelativeLayout removeEntryNotice  = (RelativeLayout) layout.findViewById(R.id.home_playlist_remove_notice);
            if (null != removeEntryNotice)
            {
                if (animate)
                {
                    if (displayed)
                    {
                        // measure before expanding and then expand.
                        removeEntryNotice.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                        // Measuring with UNSPECIFIED specs gives the notice's natural height,
                        // which becomes the animation target when it expands from 0.
                        Animations.height(removeEntryNotice, 0, removeEntryNotice.getMeasuredHeight(), null, animationConfig.shortAnimTime, ViewGroup.LayoutParams.WRAP_CONTENT, animationConfig);
                    }
                    else
                    {
                        // remove height value after collapsing.
                        Animations.height(removeEntryNotice, removeEntryNotice.getHeight(), 0, null, animationConfig.shortAnimTime, 0, animationConfig);
                    }
                }
                else
                {
                    // Without animation the notice is shown or hidden at once through its
                    // visibility.
                    removeEntryNotice.setVisibility(displayed ? View.VISIBLE : View.GONE);
                }
            }
        }

        removeNoticeVisible = displayed;
    }

    /**
     * Reloads the playlists and draws the current mode, or shows the empty notice when there are
     * none. It runs after the first load and from applyState, and clears loading only when a
     * layout exists.
     */
    private void updateViews()
    {
        // reload the local playlist store.
        loadPlaylists();

        if (null != layout)
        {
            tintProgressBar();

            TextView empty = (TextView) layout.findViewById(R.id.home_playlist_no_playlists_notice);
            SlideInRecyclerView collectionRecyclerView = (SlideInRecyclerView) layout.findViewById(R.id.home_playlist_recyclerview);

            if (null != playlists && playlists.length > 0)
            {

                // set on-click event for the remove playlist entry notice
                TextView removeEntryYes = (TextView) layout.findViewById(R.id.home_playlist_remove_notice_okay);
                // The confirm and cancel listeners are bound again on each redraw; setting a
                // listener replaces the previous one.
                TextView removeEntryNo = (TextView) layout.findViewById(R.id.home_playlist_remove_notice_cancel);
                removeEntryYes.setOnClickListener(okayClickListener);
                removeEntryNo.setOnClickListener(cancelClickListener);

                // now our playlist is built. Lets display it.
                setMode(mode, false);

                // set the remove entry notice visibility
                setRemoveNoticeVisible(removeNoticeVisible, false);

                // turn-off empty notice and show adapter
                empty.setVisibility(View.GONE);
                collectionRecyclerView.setVisibility(View.VISIBLE);
            }
            else
            {
                // hide the collection recycler view and show the empty notice.
                collectionRecyclerView.setVisibility(View.GONE);
                empty.setVisibility(View.VISIBLE);
            }

            // From here on applyState may trigger redraws.
            loading = false;
        }
    }

    /**
     * Tinting runs only on Lollipop and later, so older versions keep the default progress bar
     * colour.
     */
    @SuppressLint("NewApi")
    private void tintProgressBar()
    {
        // set progressBar to match app theme
        if (null != layout && null != resources && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            ProgressBar progressBar = (ProgressBar) layout.findViewById(R.id.home_playlist_loading);
            if (null != progressBar)
                ViewHelper.tintProgressBar(progressBar, ViewHelper.getColorCompat(resources, R.color.positive_blue));
        }
    }

    /**
     * Cross-fades spinner and list: showing fades the spinner from 0 to 1 and the list from 1 to
     * 0, and hiding does the reverse. Without animation, visibility and alpha are set together to
     * the same end values.
     */
    private void setLoadingVisible(boolean visible, boolean animate)
    {
        if (null != layout)
        {
            ProgressBar progressBar  = (ProgressBar) layout.findViewById(R.id.home_playlist_loading);
            SlideInRecyclerView playlistRecyclerView = (SlideInRecyclerView) layout.findViewById(R.id.home_playlist_recyclerview);

            if (null != progressBar && null != playlistRecyclerView)
            {
                if (animate)
                {
                    Animations.alpha(progressBar, visible ? 0.0f : 1.0f, visible ? 1.0f : 0.0f, null, animationConfig.shortAnimTime, animationConfig);
                    Animations.alpha(playlistRecyclerView, visible ? 1.0f : 0.0f, visible ? 0.0f : 1.0f, null, animationConfig.shortAnimTime, animationConfig);
                }
                else
                {
                    progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
                    playlistRecyclerView.setVisibility(visible ? View.GONE : View.VISIBLE);
                    progressBar.setAlpha(visible ? 1.0f : 0.0f);
                    playlistRecyclerView.setAlpha(visible ? 0.0f : 1.0f);
                }
            }
        }
    }

    /**
     * Reads the selected playlist in full off the UI thread. The Handler is created on the thread
     * calling this method, and PlaylistLoader posts its result there, so setSelectedPlaylist runs
     * on that thread.
     */
    private void loadSelectedPlaylist()
    {
        if (null != playlists && selectedIndex >= 0 && selectedIndex < playlists.length && null != playlists[selectedIndex])
        {
            PlaylistLoader playlistLoader = new PlaylistLoader(context, new Handler(), playlists[selectedIndex].id, loadedListener);
            // Each load gets its own executor with one thread; shutdown lets the queued load
            // finish and then ends that thread.
            ExecutorService executor = Executors.newSingleThreadExecutor();

            // show loading icon
            setLoadingVisible(true, true);

            // begin threaded load of selected playlist via playlist store.
            executor.execute(playlistLoader);
            executor.shutdown();
        }
        else
        {
            // something is wrong with our index position or the playlists object has been nulled
            setLoadingVisible(false, false);
            // With no valid selection, the spinner is hidden at once and the playlist list is
            // shown.
            setMode(MODE_PLAYLISTS, false);
        }
    }

    /**
     * The loaded playlist replaces its slot, so setMode now finds non-null entries and shows them
     * instead of loading again. A null result fails setMode's slot check and falls back to
     * playlists mode.
     */
    private void setSelectedPlaylist(PlaylistStore.Playlist playlist)
    {
        if (null != playlists && selectedIndex >= 0 && selectedIndex < playlists.length)
        {
            // a playlist was loaded. hide the loading icon.
            playlists[selectedIndex] = playlist;
            setLoadingVisible(false, true);

            // show it
            setMode(MODE_ENTRIES, true);
        }
    }

    /**
     * Handed to MovablePlaylistAdapter, so these methods run on events from the entries list.
     */
    private final PlaylistCallbacks callbacks = new PlaylistCallbacks()
    {

        @Override
        public void onRemoveNoticeRequested()
        {
            setRemoveNoticeVisible(true, true);
        }

        @Override
        public void onNameChanged(String newName)
        {
            // The name is changed in place, the row in the playlist list is updated, and the
            // playlist is saved. The array is then reloaded from the store, replacing its slots.
            if (selectedIndex != -1 && null != playlists && selectedIndex >= 0 && selectedIndex < playlists.length)
            {
                // change underlying playlist name reference
                playlists[selectedIndex].name = newName;

                // update text in adapter
                if (null != playlistAdapter)
                    playlistAdapter.updateDisplayText(selectedIndex, newName);

                //noinspection ConstantConditions
                PlaylistStore.save(context, playlists[selectedIndex]);
                loadPlaylists();
            }
        }

        @Override
        public void onPlaylistUpdated(PlaylistStore.Playlist playlist)
        {
            // update playlists (shared instance of PlaylistStore.Playlist) at the selected index.
            if (null != playlists)
            {
                // The adapter's updated playlist replaces the selected slot only when the index is
                // in range.
                if (selectedIndex >= 0 && selectedIndex < playlists.length)
                    playlists[selectedIndex] = playlist;
            }
        }

        @Override
        public void onEntryClicked(PlaylistStore.Playlist playlist, int index)
        {
            // Passes the playlist and the entry position on to the home listener.
            if (null != listener)
                listener.onPlaylistSelected(playlist, index);
        }

        @Override
        public void onEntryRemoved(int index)
        {
            // remove entry from the playlist adapter
            if (null != entriesAdapter)
            {
                // The entry is removed through the adapter. The playlist list is then rebuilt on
                // the next switch, so its counts reflect the removal.
                entriesAdapter.removeItem(index);

                // need to set playlist adapter to null so it will be rebuilt when switching back to playlists mode
                playlistAdapter = null;
            }
        }

        @Override
        public void onPlaylistChanged()
        {
            // redraw the selected entry
            notifyItemChanged();
        }

        @Override
        public void onRefreshRequested()
        {
            // A full reload, which returns to playlists mode or tells the listener when no
            // playlists remain.
            refresh();
        }

    };

    /**
     * Used only for the two-column landscape grid in entries mode: position 0 fills the row, and
     * every other position takes one column.
     */
    private final GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup()
    {
        public int getSpanSize(int position)
        {
            return (position == 0 ? 2 : 1);
        }
    };

    /**
     * The tapped index is used directly as an index into the playlists array.
     */
    private final PlaylistAdapter.OnItemSelectedListener playlistAdapterListener = new PlaylistAdapter.OnItemSelectedListener()
    {
        @Override
        public void onItemSelected(int index)
        {
            // set the selected index and switch to entries mode.
            selectedIndex = index;
            setMode(MODE_ENTRIES, true);
        }
    };

    /**
     * Deletes the selected playlist from the store only when the index is in range, then hides the
     * notice and reloads.
     */
    private final View.OnClickListener okayClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // remove this playlist
            if (null != playlists && selectedIndex >= 0 && selectedIndex < playlists.length)
                PlaylistStore.delete(context, playlists[selectedIndex]);

            // hide notice
            setRemoveNoticeVisible(false, true);

            // Resetting to 0 keeps selectedIndex in range as long as at least one playlist remains
            // after the delete.
            selectedIndex = 0;

            // refresh adapter with UI
            refresh();
        }
    };

    /**
     * Receives PlaylistLoader's result on the Handler's thread and passes it to
     * setSelectedPlaylist.
     */
    private final OnPlaylistLoadedListener loadedListener = new OnPlaylistLoadedListener()
    {
        @Override
        public void onPlaylistLoaded(PlaylistStore.Playlist playlist)
        {
            setSelectedPlaylist(playlist);
        }
    };

    /**
     * Only hides the confirmation; nothing is deleted.
     */
    private final View.OnClickListener cancelClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // make sure remove notice is hidden
            setRemoveNoticeVisible(false, true);
        }
    };

    /**
     * Called with the loaded playlist, or with null when the loader had no context or id.
     */
    private interface OnPlaylistLoadedListener
    {

        void onPlaylistLoaded(PlaylistStore.Playlist playlist);

    }

    /**
     * Being static, it holds no implicit reference to the fragment; it keeps only the context,
     * handler, id and listener given to it.
     */
    private static class PlaylistLoader implements Runnable
    {

        private final Context context;
        private final Handler handler;
        private final OnPlaylistLoadedListener listener;
        private final String playlistId;


        public PlaylistLoader(Context context, Handler handler, String playlistId, OnPlaylistLoadedListener listener)
        {
            super();

            this.context = context;
            this.playlistId = playlistId;
            this.handler = handler;
            this.listener = listener;

        }

        @Override
        public void run()
        {
            // Stays null when context or id is missing, and the listener is still told.
            PlaylistStore.Playlist playlist = null;

            if (null != context && null != playlistId)
            {
                // load the complete playlist.
                playlist = PlaylistStore.load(context, playlistId, true);
            }


            // post results backs to the listener thru our handler.
            if (null != handler && null != listener)
            {
                // Copied to a final local so the anonymous Runnable can capture it.
                final PlaylistStore.Playlist loadedPlaylist = playlist;

                // Posting moves the callback onto the Handler's thread instead of the executor
                // thread.
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        listener.onPlaylistLoaded(loadedPlaylist);
                    }
                });
            }

        }

    }

    /**
     * Non-static, so onPostExecute can call the fragment's updateViews.
     */
    private class PlaylistLoadTask extends AsyncTask<Void, Void, Void>
    {

        @Override
        protected Void doInBackground(Void... params)
        {
            return loadInBackground(params);
        }

        @Override
        protected void onPostExecute(Void result)
        {
            onLoadFinished(result);
        }

        protected Void loadInBackground(Void... params)
        {
            // No work is done here; the result is always null.
            return null;
        }

        protected void onLoadFinished(Void result)
        {
            // Runs on the UI thread after the empty background step, and draws the first content.
            updateViews();
        }

    }

}
