package com.brivevio.tvlink.home.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.util.MediaSourceHelper;
import com.brivevio.tvlink.home.base.FavouritesFragment;
import com.brivevio.tvlink.home.base.HomeSearchFragment;
import com.brivevio.tvlink.home.listitems.SearchHeaderViewHolder;
import com.brivevio.tvlink.data.MediaItemHelper.MediaItemGroup;
import com.brivevio.tvlink.records.CircleRecordsHolder;
import com.brivevio.tvlink.records.FavouritesRecordsHolder;
import com.brivevio.tvlink.records.WideRecordsHolder;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.viewholders.BaseViewHolder;

import java.util.ArrayList;

/**
 * adapter for a search header at position 0 followed by one row per media item group, so adapter
 * position is list index plus one; every read and write of items holds the items lock
 */
public class MediaRecordsAdapter extends RecyclerView.Adapter {

    // context
    private Context context;
    private Resources resources;

    // local helpers
    private ImageLoader imageLoader;

    // layout inflater
    private LayoutInflater inflater;

    // parent list
    private final ArrayList<MediaItemGroup> items;

    // listener
    private FavouritesFragment.FavouritesListener clickListener;
    private HomeSearchFragment.SearchModeListener actionListener;
    /**
     * result count, search query and enabled state are kept here so a header that is rebound
     * gets the latest values through configure
     */
    private int resultCount;
    private boolean enabled;
    private String searchQuery;
    // searching state from updateHeader, null until first set; passed on to a rebound header
    private Boolean headerSearching;
    private boolean headerAnimate;
    /**
     * set only once the header row has been bound; until then the setters below just store their
     * values
     */
    private SearchHeaderViewHolder.SearchHeaderListener headerListener;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((BaseViewHolder)holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        recycleViewHolder((BaseViewHolder)holder);
    }

    /**
     * disassociate this adapter from its non-owned resources and listeners
     */
    public void release() {

        // clear local resources
        this.context = null;
        this.resources = null;

        // shut down fetch and cache queue
        if (imageLoader != null) {
            // the loader is shut down here, not just dropped, so attach has to be handed the
            // loader to use from then on
            imageLoader.shutdown();
        }

        this.imageLoader = null;
        this.inflater = null;

        // null listeners
        this.clickListener = null;
        this.actionListener = null;
    }

    /**
     * attach this adapter to any given resources and listeners
     */
    public void attach(Context context, Resources resources, ImageLoader imageLoader,
                       FavouritesFragment.FavouritesListener listener, HomeSearchFragment.SearchModeListener actionListener) {
        this.context = context;
        this.resources = resources;
        this.imageLoader = imageLoader;
        // inflateViewHolder uses the inflater directly, so a context must be attached before the
        // list creates holders
        this.inflater = context != null ? (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) : null;

        // save all listeners
        this.clickListener = listener;
        this.actionListener = actionListener;
    }

    public MediaRecordsAdapter(Context context, boolean enabled, ImageLoader imageLoader,
                               ArrayList<MediaItemGroup> items,
                               FavouritesFragment.FavouritesListener listener, HomeSearchFragment.SearchModeListener actionListener) {

        // set the context and resources
        this.context = context;
        this.resources = context != null ? context.getResources() : null;

        // set the items
        this.items = items;

        // save the click listener
        this.clickListener = listener;

        // set the inflater
        this.inflater = context != null ? (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) : null;

        // save the image loader
        this.imageLoader = imageLoader;

        // save the action listener
        this.actionListener = actionListener;

        // set the enabled state
        this.enabled = enabled;
    }

    /**
     * set the enabled state
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * set the result count shown in the header
     */
    public void setResultCount(int count) {
        this.resultCount = count;
        if (headerListener != null) {
            headerListener.onCountChanged(count);
        }
    }

    /**
     * sets the current search query to show
     */
    public void setSearchQuery(String query) {
        this.searchQuery = query;
        if (headerListener != null) {
            headerListener.onTermChanged(query);
        }
    }

    /**
     * pass the toggle states on to the header
     */
    public void updateHeader(boolean searching, boolean animate) {
        // toggle states are stored so a rebound header gets them as well
        this.headerSearching = searching;
        this.headerAnimate = animate;
        if (headerListener != null) {
            headerListener.onSearchingChanged(searching, animate);
        }
    }

    /**
     * create a new view holder
     */
    public BaseViewHolder inflateViewHolder(ViewGroup parent, int viewType) {

        // get a view holder for the view type
        View target;
        BaseViewHolder returnHolder;

        // view types: 100 is the search header, 0 wide, 1 circle and 2 favourites; these must
        // match getItemViewType and bindItem
        switch (viewType) {

            case 1: {

                // create the view holder
                target = inflater.inflate(R.layout.grouped_media_records_meta_image_view_holder, parent, false);
                returnHolder = new CircleRecordsHolder(target);

                break;
            }

            case 2: {

                // create the view holder
                target = inflater.inflate(R.layout.grouped_media_records_meta_fallback_view_holder, parent, false);
                returnHolder = new FavouritesRecordsHolder(target);

                break;
            }

            case 0: {

                // create the view holder
                target = inflater.inflate(R.layout.grouped_media_records_media_view_holder, parent, false);
                returnHolder = new WideRecordsHolder(target);

                break;
            }

            case 100: {

                // create the search header view holder
                target = inflater.inflate(R.layout.home_search_header_view_holder, parent, false);
                returnHolder = new SearchHeaderViewHolder(target);

                break;
            }

            default: {

                target = null;
                returnHolder = null;
                break;
            }
        }

        return returnHolder;
    }

    /**
     * clear all items
     */
    public void clearItems() {
        if (items != null) {
            // clearing and notifying under the same lock keeps binds from reading the list between
            // the two steps
            synchronized(items) {
                items.clear();

                // update
                notifyDataSetChanged();
            }
        }
    }

    /**
     * bind to an item
     */
    public void bindItem(BaseViewHolder holder, int position) {

        if (items != null) {
            synchronized(items) {

                // get the view type
                int viewType = getItemViewType(position);

                // determine the position
                int truePos = position-1;

                switch (viewType) {

                    case 100: {

                        // cast the holder
                        SearchHeaderViewHolder castHolder = (SearchHeaderViewHolder)holder;

                        // bind complete, save the header listener
                        headerListener = castHolder.configure(context, enabled, searchQuery, resultCount, actionListener);
                        if (headerListener != null && headerSearching != null) {
                            headerListener.onSearchingChanged(headerSearching, headerAnimate);
                        }
                        break;
                    }

                    case 1: {

                        // cast the holder
                        CircleRecordsHolder castHolder = (CircleRecordsHolder)holder;

                        // bind the holder
                        castHolder.bind(context, imageLoader, resources, items.get(truePos), items.get(truePos).type, clickListener, true);

                        break;
                    }

                    case 2: {

                        // cast the holder
                        FavouritesRecordsHolder castHolder = (FavouritesRecordsHolder)holder;

                        // bind the holder
                        castHolder.bind(resources, items.get(truePos), items.get(truePos).type, clickListener, true);

                        break;
                    }

                    case 0: {

                        // cast the holder
                        WideRecordsHolder castHolder = (WideRecordsHolder)holder;

                        // bind the holder
                        castHolder.bind(context, imageLoader, resources, items.get(truePos), items.get(truePos).type, clickListener, true);

                        break;
                    }

                    default: {
                        break;
                    }
                }
            }
        }
    }


    /**
     * notify new item inserted at the index specified
     */
    public void notifyItemInsertedAt(int position) {
        if (items != null) {
            synchronized(items) {

                // always offset position by one because the position is in reference to items list which gets displayed as AFTER
                // the first position of the recycler view
                position++;

                // any exception from the notify is dropped here, so callers see no error
                try {
                    notifyItemInserted(position);
                } catch (Exception ignored) {}
            }
        }
    }

    public void notifyItemAppended() {
        if (items != null) {
            synchronized(items) {
                // with the header counted, items.size() is the adapter position of the last item,
                // e.g. 5 items puts the last at position 5; call this after the item is added
                this.notifyItemInserted(items.size());
            }
        }
    }

    /**
     * get the item view type, the first position is the search header
     */
    @Override public int getItemViewType(int position) {

        if (items != null) {

            // check position
            if (position == 0) {
                return 100;
            }
            else {

                // adjust position so that it isn't offset
                int truePos = position-1;

                synchronized(items) {

                    // check bounds
                    if (truePos >= 0 && truePos < items.size()) {
                        // the row type comes from the group's type; only 0, 1 or 2 gives a holder
                        // in inflateViewHolder
                        return MediaSourceHelper.getSourceClass(items.get(truePos).type);
                    } else {
                        // positions outside the list fall back to the wide type
                        return 0;
                    }
                }
            }
        }
        else {
            return 0;
        }
    }

    @Override public int getItemCount() {
        if (items != null) {
            synchronized(items) {

                // include the header in the list size
                return items.size()+1;
            }
        }
        else {
            return 0;
        }
    }

    /**
     * clean up the view holder before it is recycled
     */
    public void recycleViewHolder(BaseViewHolder holder) {
        if (holder != null) {
            // destroy lets the holder drop its bound data before it is reused
            holder.destroy();
        }
    }
}
