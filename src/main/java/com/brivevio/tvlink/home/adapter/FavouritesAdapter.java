/*
 * Shows one group of favourite records as a RecyclerView list: row 0 is a header and each later
 * row is one record from mediaGroup.items. The card layout and holder class for every record row
 * are chosen once, through layoutType, from the group's source class. RecyclerView callbacks
 * forward to createHolder, bindHolder and recycleHolder. A drag reorders records through
 * RecordStore.swapRecords, and updateMedia takes a new array after a removal; both replace
 * mediaGroup.items. release drops the context, inflater, resources and listener and shuts down the
 * image loader, so setup must run again before rows are created or bound.
 */
package com.brivevio.tvlink.home.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.data.MediaItem;
import com.brivevio.tvlink.data.MediaItemHelper.MediaItemGroup;
import com.brivevio.tvlink.records.MediaRecordLengthViewHolder;
import com.brivevio.tvlink.records.MediaRecordViewHolder;
import com.brivevio.tvlink.records.MovableRecordHolder;
import com.brivevio.tvlink.favorites.RecordStore;
import com.brivevio.tvlink.home.base.FavouritesFragment.FavouritesListener;
import com.brivevio.tvlink.home.listitems.FavouritesHeaderViewHolder;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.ui.recyclerviewdragdrop.TouchHelperCallback;
import com.brivevio.tvlink.util.MediaSourceHelper;
import com.brivevio.tvlink.viewholders.BaseViewHolder;

/**
 * adapter to display favourite records
 */
public class FavouritesAdapter extends RecyclerView.Adapter implements TouchHelperCallback.TouchHelperAdapter
{
    private FavouritesListener listener;
    private MediaItemGroup mediaGroup;
    private Context context;
    private LayoutInflater inflater;
    private ImageLoader imageLoader;
    private Resources resources;
    /**
     * Derived from mediaGroup.type by MediaSourceHelper.getSourceClass, both in the constructor
     * and in setup; record rows are handled for the values 0, 1 and 2.
     */
    private byte layoutType;
    /**
     * Passed to every holder bind; while true, onItemMove does nothing and updateMedia keeps the
     * current items.
     */
    private final boolean locked;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        bindHolder((BaseViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return createHolder(parent, viewType);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder)
    {
        recycleHolder((BaseViewHolder) holder);
    }

    /**
     * mediaGroup and locked are kept, so getItemCount still reports rows, but createHolder needs
     * the inflater back from setup.
     */
    public void release()
    {
        context = null;
        resources = null;
        inflater = null;
        if(imageLoader != null)
            imageLoader.shutdown();
        imageLoader = null;
        listener = null;
    }

    /**
     * Recomputes layoutType from the given group, so mediaGroup must be non-null; a null context
     * leaves the inflater null.
     */
    public void setup(Context context, Resources resources, ImageLoader imageLoader, FavouritesListener listener, MediaItemGroup mediaGroup)
    {
        this.context = context;
        this.resources = resources;
        this.imageLoader = imageLoader;
        this.listener = listener;
        this.mediaGroup = mediaGroup;

        layoutType = MediaSourceHelper.getSourceClass(mediaGroup.type);
        inflater = context != null ? (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) : null;
    }

    /**
     * Unlike setup, context is used without a null check here, so both context and mediaGroup must
     * be non-null.
     */
    public FavouritesAdapter(Context context, Resources resources, ImageLoader imageLoader, MediaItemGroup mediaGroup, FavouritesListener listener, boolean locked)
    {
        this.context = context;
        this.resources = resources;
        this.mediaGroup = mediaGroup;
        this.listener = listener;
        this.imageLoader = imageLoader;
        this.locked = locked;

        layoutType = MediaSourceHelper.getSourceClass(mediaGroup.type);
        inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    //===========================
    //  abstract parent related
    //===========================

    public BaseViewHolder createHolder(ViewGroup parent, int viewType)
    {
        // viewType 0 builds the header; viewType 1 returns one of three record holders by
        // layoutType; any other combination returns null.
        BaseViewHolder holder = null;

        if(viewType == 0)
        {
            View itemView = inflater.inflate(R.layout.home_favourites_group_header_view_holder,
                    parent, false);
            holder = new FavouritesHeaderViewHolder(itemView);
        }

        else if(viewType == 1)
        {
            // layout type 0: media, 1: meta image, 2: meta fallback
            if(layoutType == 0)
            {
                CardView itemView = (CardView) inflater.inflate(R.layout.media_record_view_holder,
                        parent, false);
                return new MediaRecordLengthViewHolder(itemView);
            }

            else if(layoutType == 1)
            {
                CardView itemView = (CardView) inflater.inflate(R.layout.media_record_meta_image_view_holder,
                        parent, false);
                return new MediaRecordViewHolder(itemView);
            }

            else if(layoutType == 2)
            {
                CardView itemView = (CardView) inflater.inflate(R.layout.media_record_meta_fallback_view_holder,
                        parent, false);
                return new MovableRecordHolder(itemView);
            }
        }

        return holder;
    }

    /**
     * The holder is cast by the same viewType and layoutType rules that createHolder used, so each
     * cast matches the class created for that row. The first argument to bind is true only for the
     * record in row 1, index 0.
     */
    public void bindHolder(BaseViewHolder holder, int position)
    {
        int viewType = this.getItemViewType(position);

        if(mediaGroup.items != null)
        {
            if(viewType == 0)
                ((FavouritesHeaderViewHolder) holder).populate(resources, mediaGroup,
                        listener, locked);

            else if(viewType == 1 && position > 0)
            {
                // Removes the header offset: row 3 binds items[2]. The range check below skips a
                // row whose index is past the end of the current array.
                position -= 1;

                if(position >= 0 && position < mediaGroup.items.length)
                {
                    if(layoutType == 0)
                        ((MediaRecordLengthViewHolder) holder).bind(position == 0,
                                imageLoader, mediaGroup.items[position], context, resources,
                                listener, locked);

                    else if(layoutType == 1)
                        ((MediaRecordViewHolder) holder).bind(position == 0,
                                imageLoader, mediaGroup.items[position], context, resources,
                                listener, locked);

                    else if(layoutType == 2)
                        ((MovableRecordHolder) holder).bind(position == 0,
                                mediaGroup.items[position], resources, listener, locked);
                }
            }
        }
    }

    @Override
    public int getItemViewType(int position)
    {
        // Only row 0 is the header, so a non-null but empty items array still yields one header
        // row.
        if(position > 0)
            return 1;
        else
            return 0;
    }

    @Override
    public int getItemCount()
    {
        // A null items array shows nothing at all, not even the header; three records give four
        // rows.
        return mediaGroup.items != null ? mediaGroup.items.length + 1 : 0;
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition)
    {
        if(!locked)
        {
            if (fromPosition > 0 && toPosition > 0)
            {
                // Adapter positions run one ahead of record indices because of the header. A drag
                // from or onto the header, or while locked, leaves the store and the rows as they
                // are.
                int fromIndex = fromPosition - 1;
                int toIndex = toPosition - 1;

                // A null items array leaves size at 0, which blocks the swap below.
                int size = 0;
                if(mediaGroup.items != null)
                    size = mediaGroup.items.length;

                if (size > 0 && fromIndex < size && toIndex < size)
                {
                    // The store returns the reordered records. A null result leaves
                    // mediaGroup.items and the rows unchanged, and the listener is not told.
                    MediaItem[] items = RecordStore.swapRecords(context, mediaGroup.type,
                            fromIndex, toIndex);
                    if(items != null)
                    {
                        mediaGroup.items = items;
                        if (listener != null)
                            listener.onItemsUpdated(items);
                        // Sent only after items has been replaced, so the rows that are moved bind
                        // to the new order.
                        this.notifyItemMoved(fromPosition, toPosition);
                    }
                }
            }
        }
    }

    /**
     * Swipe dismissal is ignored; records are removed through updateMedia instead.
     */
    @Override
    public void onItemDismiss(int position)
    {

    }

    /**
     * position is a record index, so row position + 1 is removed: updateMedia(2, arr) removes row
     * 3. The row is removed even while locked, though items is then left as it was. While records
     * remain, or when there is no listener, the header is refreshed; an empty or null array with a
     * listener calls onEditFinished(true) instead.
     */
    public void updateMedia(int position, MediaItem[] items)
    {
        notifyItemRemoved(position + 1);

        if(!locked)
        {
            mediaGroup.items = items;
            if (mediaGroup.items != null && mediaGroup.items.length != 0 || listener == null)
                notifyItemChanged(0);
            else
                listener.onEditFinished(true);
        }
    }

    public void recycleHolder(BaseViewHolder holder)
    {
        // A null holder is ignored; otherwise the holder's destroy runs when its view is recycled.
        if(holder != null)
            holder.destroy();
    }
}
