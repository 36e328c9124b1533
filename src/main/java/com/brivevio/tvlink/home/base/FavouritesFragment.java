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
import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.data.MediaItem;
import com.brivevio.tvlink.data.MediaItemHelper;
import com.brivevio.tvlink.data.MediaItemHelper.MediaItemGroup;
import com.brivevio.tvlink.favorites.RecordStore;
import com.brivevio.tvlink.home.adapter.FavouritesAdapter;
import com.brivevio.tvlink.home.adapter.GroupedRecordsAdapter;
import com.brivevio.tvlink.ui.Animations;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.ui.SlideInRecyclerView;
import com.brivevio.tvlink.ui.recyclerviewdragdrop.ExtendedItemTouchHelper;
import com.brivevio.tvlink.ui.recyclerviewdragdrop.TouchHelperCallback;
import com.brivevio.tvlink.util.MediaSourceHelper;
import com.brivevio.tvlink.util.ThumbnailCache;
import com.brivevio.tvlink.util.ViewHelper;


/**
 * Fragment that displays the favourite record groups on the home screen and the items within
 * them.  Items can be removed and rearranged, and the display state is kept across orientation
 * and other changes.
 */
public class FavouritesFragment extends BaseHomeFragment
{
    //display type enums for list/grid view options
    private static final byte DISPLAY_TYPE_GROUPS = 0;
    private static final byte DISPLAY_TYPE_ITEMS = 1;

    private MediaItemGroup[] groups;
    private byte displayType = DISPLAY_TYPE_GROUPS;
    private int currentGroup = 0;
    private GroupedRecordsAdapter groupAdapter;
    private FavouritesAdapter itemAdapter;
    private RelativeLayout rootView;
    private ImageLoader imageLoader;
    private Resources resources;
    private ExtendedApp.AnimationConfig screenConfig;
    private boolean removeNoticeVisible = false;
    private DisplayState pendingState;
    private boolean updatePending;
    /**
     * -1 means no scroll position is waiting to be applied.
     */
    private int pendingScrollPosition = -1; //pending scroll position to be applied
    private boolean[] groupLoaded;
    private boolean touchHelperAttached = false; //whether the touch helper has been attached
    private ExtendedItemTouchHelper touchHelper; //the attached touch helper
    private RecyclerView touchHelperRecyclerView; //the recycler view it is attached to

    //interface used by the adapters to report item interaction
    public interface FavouritesListener
    {
        void onRemoveRequested();
        void onGroupSelected(int group);
        void onItemActivated(int group, MediaItem item);
        void onItemTapped(MediaItem item);
        void onEditFinished(boolean itemsChanged);
        void onItemsUpdated(MediaItem[] updatedItems);
        void onItemRemoved(MediaItem item);
    }

    //custom listener to support fading of progress bar
    private interface GroupLoadListener
    {
        void onGroupLoaded(MediaItemGroup group, int groupIndex, boolean animate);
    }

    @Override
    public DisplayState saveState()
    {
        // Stays null when no view has been created, so nothing is saved.
        DisplayState state = null;

        //save state here
        if (rootView != null)
        {
            state = new DisplayState();
            state.displayType = this.displayType;
            // referenceInt carries the index of the group shown in the items view.
            state.referenceInt = this.currentGroup;

            //fetch recycler view and get scroll position
            SlideInRecyclerView recyclerView = (SlideInRecyclerView)
                    rootView.findViewById(R.id.home_favourites_recyclerview);

            if (recyclerView != null)
            {
                //get layout manager and scroll position
                RecyclerView.LayoutManager layoutManager =
                        recyclerView.getCurrentLayoutManager();

                if (layoutManager != null && layoutManager instanceof LinearLayoutManager)
                {
                    // GridLayoutManager extends LinearLayoutManager, so this covers both the
                    // portrait list and the landscape grid. The result is -1 when no item is
                    // completely visible.
                    state.scrollOffset = ((LinearLayoutManager) layoutManager)
                            .findFirstCompletelyVisibleItemPosition();
                }
            }
        }

        return state;
    }

    @Override
    public void applyState(DisplayState state, boolean force)
    {
        //apply state here
        if (state != null && rootView != null)
        {
            //init vars
            boolean recreate = false;

            //update display type
            if (state.displayType != this.displayType)
            {
                displayType = state.displayType;
                recreate = true;
            }

            //update current group
            if (state.referenceInt != this.currentGroup && displayType == DISPLAY_TYPE_ITEMS)
            {
                this.currentGroup = state.referenceInt;
                recreate = true;
            }

            //fetch recycler view and get scroll position
            SlideInRecyclerView recyclerView = (SlideInRecyclerView)
                    rootView.findViewById(R.id.home_favourites_recyclerview);

            if (recyclerView != null)
            {
                //get layout manager and scroll position
                RecyclerView.LayoutManager layoutManager =
                        recyclerView.getCurrentLayoutManager();

                //get scroll position and compare
                if (layoutManager != null && layoutManager instanceof LinearLayoutManager
                        && ((LinearLayoutManager) layoutManager)
                        .findFirstCompletelyVisibleItemPosition() != state.scrollOffset)
                {
                    // Consumed by the next setAdapter or swapAdapter call in setDisplayType and
                    // then reset to -1.
                    pendingScrollPosition = state.scrollOffset;
                    recreate = true;
                }
            }

            //recreate view if updated or force flag is set
            if ((recreate || force) && !updatePending)
            {
                setupViews();
            }
        }

        else
        {
            // Kept until onCreateView, because no views exist yet to apply it to. A null state
            // also lands here and clears any earlier pending state.
            this.pendingState = state;
        }
    }

    @Override
    public boolean handleBack()
    {
        // Returns true when this call handled the back step itself: first by hiding the remove
        // notice, otherwise by leaving the items view. It returns false only in the groups view
        // with no notice shown.
        boolean result = true;

        if (removeNoticeVisible)
        {
            //hide remove notice and return the result
            this.removeNoticeVisible = false;
            setRemoveNoticeVisible(false, true);
        }

        else if (displayType == FavouritesFragment.DISPLAY_TYPE_ITEMS)
        {
            //switch to group view
            setDisplayType(DISPLAY_TYPE_GROUPS, true, false);
        }

        else
        {
            //result is false
            result = false;
        }

        return result;
    }

    @Override
    public void onAttach(Context context)
    {
        //call super and fetch resources and fragment services
        super.onAttach(context);
        this.resources = context.getResources();
        // screenConfig supplies the animation durations used by the loading and remove notice
        // transitions.
        this.screenConfig = ((ExtendedApp) context
                .getApplicationContext()).getScreenConfig(context);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        //remove resources reference
        resources = null;

        //flush out recycler view
        SlideInRecyclerView recyclerView = rootView == null ? null : (SlideInRecyclerView)
                rootView.findViewById(R.id.home_favourites_recyclerview);

        if (recyclerView != null)
        {
            recyclerView.flush();
        }

        //shutdown adapters and image loader
        if (groupAdapter != null)
        {
            groupAdapter.release();
        }

        if (itemAdapter != null)
        {
            itemAdapter.release();
        }

        if (imageLoader != null)
        {
            imageLoader.shutdown();
        }

        // Nulled after shutdown, so a later setDisplayType creates a new loader.
        imageLoader = null;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        //remove views from parent when the view is destroyed
        if (rootView != null)
        {
            try
            {
                ViewGroup viewGroup = (ViewGroup) rootView.getParent();

                if (viewGroup != null)
                {
                    // Removes every child of the container, not only rootView. Any failure here is
                    // ignored.
                    viewGroup.removeAllViews();
                }
            }

            catch (Exception ignored){}
        }
    }

    //custom listener for list item interaction
    private final FavouritesListener itemEventListener = new FavouritesListener()
    {
        @Override
        public void onItemActivated(int group, MediaItem item)
        {
            //fetch relative item index and notify listener if valid
            final int itemIndex = findItemIndex(group, item);

            if (listener != null && groups != null && group >= 0
                    && group < groups.length && itemIndex >= 0)
            {
                // groups and group are range-checked here because the adapter supplies the group
                // index.
                listener.onFavouriteSelected(groups[group], itemIndex);
            }
        }

        @Override
        public void onItemTapped(MediaItem item)
        {
            //fetch relative item index and notify listener if valid
            final int itemIndex = findItemIndex(currentGroup, item);

            if (listener != null && groups != null && currentGroup >= 0
                    && currentGroup < groups.length && itemIndex >= 0)
            {
                listener.onFavouriteSelected(groups[currentGroup], itemIndex);
            }
        }

        @Override
        public void onItemRemoved(MediaItem item)
        {
            final int itemIndex = findItemIndex(currentGroup, item);

            //remove from list
            if (itemAdapter != null && itemIndex >= 0)
            {
                //remove from store
                RecordStore.removeRecord(context, groups[currentGroup].items[itemIndex]);

                //build new list and check for empty state
                final MediaItem[] results;
                final int itemCount = groups[currentGroup].items.length;
                int resultIndex = 0;

                // Copies every item except the removed one. For example, 4 items with index 1
                // removed gives a 3-item array holding items 0, 2 and 3.
                if (itemCount > 1)
                {
                    //create smaller array and fill with items, excluding removed one
                    results = new MediaItem[itemCount - 1];

                    for (int index = 0; index < itemCount; index++)
                    {
                        if (index != itemIndex)
                        {
                            results[resultIndex] = groups[currentGroup].items[index];
                            resultIndex++;

                            if (resultIndex >= results.length)
                            {
                                //while typically shouldn't happen, prevents overflow just in case
                                break;
                            }
                        }
                    }
                }

                else
                {
                    //create empty
                    results = new MediaItem[0];
                }

                //save results and update adapter, and ensure parent view is updated as well
                groups[currentGroup].items = results;
                itemAdapter.updateMedia(itemIndex, groups[currentGroup].items);
                // Dropping the group adapter makes setDisplayType build a new one from the updated
                // groups. A reused adapter is only set up again and is not given new groups.
                groupAdapter = null;

                //if item removal leaves us empty, switch back to main view
                if (results.length == 0)
                {
                    // refresh reloads the groups from the store. It then returns to the groups
                    // view or shows the empty state.
                    onEditFinished(true);
                }
            }
        }

        @Override
        public void onGroupSelected(int group)
        {
            //display busy and start loading process
            if (listener != null)
            {
                listener.onFavouritesSubStateChanged(true);
            }

            selectGroup(group);
        }

        @Override
        public void onEditFinished(boolean itemsChanged)
        {
            if (listener != null)
            {
                listener.onFavouritesSubStateChanged(false);
            }

            if (itemsChanged)
            {
                refresh();
            }

            else
            {
                setDisplayType(DISPLAY_TYPE_GROUPS, true, false);
            }
        }

        @Override
        public void onRemoveRequested()
        {
            setRemoveNoticeVisible(true, true);
        }

        @Override
        public void onItemsUpdated(MediaItem[] updatedItems)
        {
            //update collection
            if (groups != null && updatedItems != null && currentGroup >= 0
                    && currentGroup < groups.length)
            {
                // Replaces the group's array, so later index lookups and removals use the
                // adapter's current order.
                groups[currentGroup].items = updatedItems;
            }
        }
    };

    //applies groups once they have been loaded in the background
    private final GroupLoadListener groupLoadListener = new GroupLoadListener()
    {
        @Override
        public void onGroupLoaded(MediaItemGroup group, int groupIndex, boolean animate)
        {
            //fetch items and fade out loading bar
            applyGroup(group, true, groupIndex, animate);
        }
    };

    /**
     * compares the media item given with those in the list and searches for the index of the item,
     * or a negative value if not found.
     * @param index the relative groups index to be searched
     * @param item the media item to be found in list
     * @return the index if found, or -1 if not
     */
    private int findItemIndex(int index, MediaItem item)
    {
        // Only the first matching item is returned when several match.
        int result = -1;

        //validate params
        if (item != null && groups != null && index >= 0 && index
                < groups.length && groups[index].items != null)
        {
            //fetch item count and ensure it is valid
            final int itemCount = groups[index].items.length;

            if (itemCount > 0)
            {
                //loop through list in search for match
                for (int i = 0; i < itemCount; i++)
                {
                    if (MediaItemHelper.isSameItem(groups[index].items[i], item))
                    {
                        result = i;
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * refreshes the content of the recycler view
     */
    private void refresh()
    {
        //update collection
        groupAdapter = null;
        setGroups(RecordStore.getRecordGroups(context));

        //update type and notify parent, or display empty
        if (groups != null && groups.length > 0)
        {
            //we need to swap in the rebuilt list.  Set to group type
            setDisplayType(DISPLAY_TYPE_GROUPS, true, false);
        }

        else if (listener != null)
        {
            //notify empty
            listener.onContentChanged();
        }
    }

    /**
     * private ASync task to load favourite items on a background thread for display
     */
    private class InitTask extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground(Void... params)
        {
            //load list into collection
            MediaItemGroup[] results = RecordStore.getRecordGroups(context);

            // Runs on the background thread. AsyncTask makes fields set in doInBackground visible
            // to onPostExecute, which then builds the views on the UI thread.
            setGroups(results);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            //call to setup views for display, rebuilding the group adapter from the loaded groups
            groupAdapter = null;
            setupViews();
        }
    }

    /**
     * private worker thread that loads a group from the favourites store and
     * passes it to the listener on the handler's thread.
     */
    private static class GroupLoader implements Runnable
    {
        private final Context context;
        private final byte groupType;
        private final int groupIndex;
        private final Handler handler;
        private final GroupLoadListener listener;
        private final boolean animate;

        public GroupLoader(Context context, Handler handler, byte groupType,
                           int groupIndex, GroupLoadListener listener, boolean animate)
        {
            this.context = context;
            this.groupType = groupType;
            this.groupIndex = groupIndex;
            this.handler = handler;
            this.listener = listener;
            this.animate = animate;
        }

        @Override
        public void run()
        {
            //fetch items, build group object, and pass to listener on main thread
            final MediaItem[] items =
                    RecordStore.getRecords(this.context, this.groupType, true);

            // Wraps the loaded records with the group's type. applyGroup stores this in place of
            // the placeholder entry.
            final MediaItemGroup group = new MediaItemGroup(this.groupType, items);

            if (handler != null && listener != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run() {
                // Runs on the handler's thread, not on the worker thread.
                listener.onGroupLoaded(group, groupIndex, animate);
                }
                });
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Only the display type and group index go into the bundle. The scroll position is carried
        // through saveState instead.
        outState.putByte("display_type", displayType);
        outState.putInt("current_group", currentGroup);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater,
                             ViewGroup viewGroup, Bundle savedInstanceState)
    {
        //init view
        rootView = (RelativeLayout) layoutInflater
                .inflate(R.layout.home_favourites_fragment, viewGroup, false);

        //set update pending state so views aren't constructed during construction
        updatePending = true;

        if (pendingState != null)
        {
            // Because updatePending is set, this only copies the saved type, group and scroll
            // position into the fields. InitTask's setupViews then builds the views with them.
            applyState(pendingState, true);
            pendingState = null;
        }

        //load groups in the background, views are set up afterwards
        new InitTask().execute();
        return rootView;
    }

    /**
     * called to display a media item group.  If the group has already been loaded, it is used
     * immediately.  Otherwise, items are loaded on a background thread to ensure the UI thread
     * isn't blocked.
     */
    private void selectGroup(int group)
    {
        //verify groups have been loaded
        if (groups != null && group >= 0 && group < groups.length
                && groupLoaded != null && group < groupLoaded.length)
        {
            //use the loaded group if available, otherwise load it
            if (groupLoaded[group])
            {
                //no need to show loading dialog.  Loads with given items
                applyGroup(null, false, group, false);
            }

            else
            {
                //load group in the background
                loadGroup(group);
            }
        }
    }

    /**
     * private method that loads a media group from db into a collection that can be used
     * to display data.
     */
    private void loadGroup(int group)
    {
        //validate params
        if (groups != null && group >= 0 && group < groups.length)
        {
            //show loading dialog if > 5 items
            final boolean animate = groups[group].items != null && groups[group].items.length > 5;

            if (animate)
            {
                //show loading dialog
                setLoadingVisible(true, true);
            }

            //create handler and load background worker thread
            final GroupLoader loader = new GroupLoader(context, new Handler(), groups[group].type,
                    group, groupLoadListener, animate);

            //execute on background thread
            AsyncTask.THREAD_POOL_EXECUTOR.execute(loader);
        }
    }

    /**
     * shows or hides the loading UI element and recycler view with the given animations
     * @param visible whether to show the loading elements
     * @param animate whether to animate the transition
     */
    private void setLoadingVisible(boolean visible, boolean animate)
    {
        if (rootView != null)
        {
            //fetch views
            ProgressBar loadingBar = (ProgressBar) rootView.findViewById(R.id.home_favourites_loading);
            SlideInRecyclerView recyclerView = (SlideInRecyclerView) rootView.findViewById(R.id.home_favourites_recyclerview);

            if (loadingBar != null && recyclerView != null)
            {
                if (animate)
                {
                    //use crossfade animation
                    Animations.alpha(loadingBar, visible ? 0 : 1, visible ? 1 : 0, null,
                            screenConfig.shortAnimTime, screenConfig);

                    //fade out recycler
                    Animations.alpha(recyclerView, visible ? 1 : 0, visible ? 0 : 1, null,
                            screenConfig.shortAnimTime, screenConfig);
                }

                else
                {
                    //just show/hide
                    loadingBar.setVisibility(visible ? View.VISIBLE : View.GONE);
                    // Both visibility and alpha are set. A view left at alpha 0 by an earlier fade
                    // still shows once it is visible again.
                    recyclerView.setVisibility(!visible ? View.VISIBLE : View.GONE);
                    loadingBar.setAlpha(visible ? 1 : 0);
                    recyclerView.setAlpha(!visible ? 1 : 0);
                }
            }
        }
    }

    /**
     * private method that applies the given group to the display list.  If null is supplied
     * instead of a group, the group object is fetched from memory.  If it not in memory
     * either, an update cannot be performed.
     * @param group the group to be shown in view
     * @param updateRequired whether an update is required
    */
    private void applyGroup(MediaItemGroup group, boolean updateRequired, int groupIndex, boolean animate)
    {
        //store current group index
        currentGroup = groupIndex;

        //update page as needed
        boolean isEmpty = false;

        if (updateRequired && groups
                != null && group != null && groupLoaded != null
                && groupIndex >= 0 && groupIndex < groups.length
                && groupIndex < groupLoaded.length)
        {
            //store loaded status and item list
            groupLoaded[currentGroup] = true;
            // Replaces the placeholder entry with the group read from the store. From then on
            // selectGroup can reuse it without another load.
            groups[currentGroup] = group;
            isEmpty = groups[currentGroup].items == null || groups[currentGroup].items.length == 0;

            //check for empty status
            if (isEmpty)
            {
                //clear invalid group, and refresh pages
                RecordStore.clearRecords(this.context, group.type);

                //update collection data
                refresh();
            }

            //fade out progress bar and fade in recycler view
            setLoadingVisible(false, animate);
        }

        //set display type to items and notify parent if group isn't empty
        if (!isEmpty)
        {
            //set
            setDisplayType(DISPLAY_TYPE_ITEMS, true, false);
        }
    }

    private void setGroups(MediaItemGroup[] groups)
    {
        this.groups = groups;

        //initialize loaded array
        if (this.groups != null)
        {
            final int groupCount = this.groups.length;
            // Whenever the groups array is replaced, every group starts unloaded. After a refresh,
            // each group is read from the store again on its next selection.
            groupLoaded = new boolean[groupCount];

            for (int index = 0; index < groupCount; index++)
            {
                groupLoaded[index] = false;
            }
        }
    }

    /**
     * private method that builds the user view and sets up listeners
     */
    private void setupViews()
    {
        if (rootView != null)
        {
            //only attempt initialization if reference not null
            //tint loading bar if API level permits
            tintLoadingBar();

            //setup click events
            TextView removeOkayButton = (TextView) rootView
                    .findViewById(R.id.home_favourites_remove_notice_okay);

            TextView removeCancelButton = (TextView) rootView
                    .findViewById(R.id.home_favourites_remove_notice_cancel);

            // The remove notice buttons are wired here. They act on the group at currentGroup when
            // they are clicked.
            removeOkayButton.setOnClickListener(confirmRemoveListener);
            removeCancelButton.setOnClickListener(cancelRemoveListener);

            //setup recycler view with forced refresh
            setDisplayType(displayType, false, true);
        }
    }

    @SuppressLint("NewApi")
    private void tintLoadingBar()
    {
        // Tinting only runs on Lollipop and later. The SDK check is what the NewApi suppression
        // relies on.
        if (rootView != null && resources != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            ProgressBar progressBar = (ProgressBar) rootView
                    .findViewById(R.id.home_favourites_loading);

            if (progressBar != null)
            {
                ViewHelper.tintProgressBar(progressBar, ViewHelper
                        .getColorCompat(resources, R.color.positive_orange));
            }
        }
    }

    /**
     * OnClickListener triggered when the confirm remove button is clicked
     */
    private final View.OnClickListener confirmRemoveListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                //clear media from store
                if (groups != null && currentGroup >= 0 && currentGroup < groups.length)
                {
                    // Clears every record of the current group's type. refresh then rebuilds the
                    // list from the store.
                    RecordStore.clearRecords(context, groups[currentGroup].type);
                }

                //update status
                setRemoveNoticeVisible(false, true);

                //update collection data
                refresh();
            }
        };

    /**
     * OnClickListener triggered when cancel remove button is clicked
     */
    private final View.OnClickListener cancelRemoveListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            //hide remove banner
            setRemoveNoticeVisible(false, true);
        }
    };

    //used to render custom grid view item widths.  The first item is displayed on a row of
    //its own (full width), subsequent items can be placed on the same row.
    private final GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup()
    {
        // With 2 columns, the first item fills a row and the rest pair up. For example, 5 items
        // give rows of item 0, items 1 and 2, then items 3 and 4. This lookup is only used for the
        // items view in landscape.
        @Override
        public int getSpanSize(int position)
        {
            //the first item spans both columns
            return position == 0 ? 2 : 1;
        }
    };

    /**
     * sets the type of view to be displayed in the RecyclerView.  If the specified displayType is
     * the same as the current, the view is not updated.
     * @param displayType the display type of group
     * @param smoothScroll whether to swap the adapter with animation on list update
     * @param forceUpdate whether to force update to occur (passed to recycler view)
     */
    private void setDisplayType(byte displayType, boolean smoothScroll, boolean forceUpdate)
    {
        //only set the display type if it isn't already set to the given value
        if ((this.displayType != displayType || forceUpdate) && this.groups != null
            && this.context != null && resources != null)
        {
            //fetch recycler view
            final SlideInRecyclerView recycler = (SlideInRecyclerView)
                    rootView.findViewById(R.id.home_favourites_recyclerview);

            //determine if we are leaving items, and set the leaving items flag
            final boolean leavingItems = !forceUpdate && displayType ==  DISPLAY_TYPE_GROUPS
                    && this.displayType == DISPLAY_TYPE_ITEMS;

            //a forced update is never animated
            if (forceUpdate)
            {
                smoothScroll = false;
            }

            // The host title and colours change only on a user-driven switch. Forced rebuilds,
            // such as after a state change, leave them as they are.
            if (!forceUpdate && listener != null)
            {
                if (displayType == DISPLAY_TYPE_ITEMS)
                {
                    //apply palette color
                    if (currentGroup >= 0 && currentGroup < groups.length)
                    {
                        //get palette color
                        //notify listener and update palette
                        byte sourceGroup = MediaSourceHelper
                                .getSourceGroup(groups[currentGroup].type);

                        ThumbnailCache.ColorScheme colorScheme =
                                ThumbnailCache.paletteFor(resources, sourceGroup);

                        if (colorScheme != null)
                        {
                            listener.onColorSchemeChanged(colorScheme);
                        }
                    }
                }

                else
                {
                    //reset to default
                    listener.onColorSchemeCleared();
                }
            }

            //set display type
            this.displayType = displayType;

            //create image loader if needed and pass to adapter
            if (imageLoader == null)
            {
                imageLoader = new ImageLoader(context);
            }

            //create and assign the appropriate adapter
            if (this.displayType == DISPLAY_TYPE_GROUPS)
            {
                // An existing group adapter is reused without new groups. Code that replaces the
                // groups array nulls this adapter first.
                if (groupAdapter == null)
                {
                    groupAdapter = new GroupedRecordsAdapter(context, imageLoader, groups, itemEventListener);
                }

                else
                {
                    groupAdapter.setup(context, imageLoader, itemEventListener);
                }
            }

            else if (this.displayType == DISPLAY_TYPE_ITEMS && currentGroup >= 0
                    && currentGroup < groups.length)
            {
                // A reused item adapter is given the currently selected group through setup.
                if (itemAdapter == null)
                {
                    itemAdapter = new FavouritesAdapter(context, resources, imageLoader,
                            groups[currentGroup], itemEventListener, false);
                }

                else
                {
                    itemAdapter.setup(context, resources, imageLoader,
                            itemEventListener, groups[currentGroup]);
                }
            }

            //attach animation event listener that manages touch helper if set to return to items view
            Animations.AnimationEventListener animationEventListener = this.displayType
                    == DISPLAY_TYPE_ITEMS ? new Animations.AnimationEventListener()
            {
                @Override
                public void onAnimationFinished()
                {
                    //attach touch helper
                    if (recycler != null)
                    {
                        //check and attach touch helper if needed
                        attachTouchHelper(recycler.getCurrentRecyclerView(), itemAdapter);
                    }
                }
            } : null;

            //get spacing for recycler view and set padding
            final int spacing = (int) resources.getDimension(R.dimen.item_spacing);
            recycler.setRightPadding(spacing);
            recycler.setBottomPadding(spacing);

            //determine whether we are in landscape mode or not
            final boolean isLandscape = resources.getConfiguration()
                    .orientation == Configuration.ORIENTATION_LANDSCAPE;

            //use grid layout in landscape, otherwise a linear layout
            LinearLayoutManager layoutManager;

            if (isLandscape)
            {
                //use a grid layout in landscape mode
                layoutManager = new GridLayoutManager(context, 2);
            }

            else
            {
                //use a static linear layout in portrait mode
                layoutManager = new LinearLayoutManager(context);
            }

            //set span size look up for grid items if landscape
            if (isLandscape)
            {
                //choose correct span look up
                final GridLayoutManager.SpanSizeLookup lookup = this.displayType
                        == DISPLAY_TYPE_GROUPS ? new GridLayoutManager.DefaultSpanSizeLookup()
                        : spanSizeLookup;

                //set span size look up
                ((GridLayoutManager) layoutManager).setSpanSizeLookup(lookup);
            }

            //perform update
            if (smoothScroll)
            {
                //animate scroll to group row or keep items in same place
                recycler.swapAdapter(this.displayType == DISPLAY_TYPE_GROUPS
                        ? groupAdapter : itemAdapter, layoutManager,
                        animationEventListener, leavingItems, 0, pendingScrollPosition);
            }

            else
            {
                //set without smooth scroll.  Keep items in same place
                recycler.setAdapter(this.displayType == DISPLAY_TYPE_GROUPS
                                ? groupAdapter : itemAdapter, layoutManager,
                                animationEventListener, pendingScrollPosition);
            }

            //reset pending scroll position
            if (pendingScrollPosition >= 0)
            {
                pendingScrollPosition = -1;
            }

            //indicate pending update has been processed
            updatePending = false;
        }
    }

    /**
     * attaches a touch helper to the given recycler view using the given TouchHelperAdapter
     * if the touch helper has not already been attached to it.
     * @param recyclerView the RecyclerView that the helper will be attached to
     * @param adapter the FavouritesAdapter that implements the TouchHelperAdapter interface
     */
    private void attachTouchHelper(RecyclerView recyclerView, TouchHelperCallback.TouchHelperAdapter adapter)
    {
        // Attaches once per recycler view. Later calls for the same recycler view do nothing; a
        // different recycler view gets a new helper and the previous one is detached.
        if (!touchHelperAttached || recyclerView != touchHelperRecyclerView)
        {
            if (touchHelper != null)
            {
                touchHelper.attachToRecyclerView(null);
            }

            //create touch helper callback
            TouchHelperCallback touchCallback = new TouchHelperCallback(adapter);
            touchHelper = new ExtendedItemTouchHelper(touchCallback);

            //attach to recycler view and set touch helper attached flag to true
            touchHelper.attachToRecyclerView(recyclerView);
            touchHelperRecyclerView = recyclerView;
            touchHelperAttached = true;
        }
    }

    /**
     * shows or hides the remove notice banner in the GUI
     * @param isVisible whether or not to show the banner
     * @param animated whether to animate or not
     */
    private void setRemoveNoticeVisible(boolean isVisible, boolean animated)
    {
        //fetch notice and ensure not null
        if (rootView != null)
        {
            RelativeLayout removeNotice = (RelativeLayout) rootView
                    .findViewById(R.id.home_favourites_remove_notice);

            if (removeNotice != null)
            {
                if (animated)
                {
                    //animate in or out based on isVisible value
                    if (isVisible)
                    {
                        // Measured with an unspecified spec, so getMeasuredHeight gives the
                        // banner's natural height to grow to from 0.
                        removeNotice.measure(View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.UNSPECIFIED, 0),
                                View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.UNSPECIFIED, 0));

                        Animations.height(removeNotice, 0, removeNotice.getMeasuredHeight(),
                                null, screenConfig.shortAnimTime, ViewGroup.LayoutParams.WRAP_CONTENT, screenConfig);
                    }

                    else
                    {
                        // Collapses from the current laid-out height down to 0.
                        Animations.height(removeNotice, removeNotice.getHeight(), 0,
                                null, screenConfig.shortAnimTime, 0, screenConfig);
                    }
                }

                else
                {
                    //simply hide or show
                    removeNotice.setVisibility(isVisible ? View.VISIBLE : View.GONE);
                }
            }
        }

        //store visible state
        this.removeNoticeVisible = isVisible;
    }
}
