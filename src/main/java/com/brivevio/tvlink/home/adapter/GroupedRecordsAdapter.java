/*
 * Lists groups of records, one row per MediaItemGroup in records, with no header row.
 * getItemViewType maps each group's type to view type 1, 2 or 3. createHolder builds the matching
 * holder for that view type, and bindHolder casts to the same class by the same mapping. Holders
 * get the group, its row position, the listener and false as the last argument. release clears
 * context, resources, inflater and listener and shuts down the image loader; setup restores them
 * and derives resources and the inflater from the context.
 */
package com.brivevio.tvlink.home.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.data.MediaItemHelper.MediaItemGroup;
import com.brivevio.tvlink.records.CircleRecordsHolder;
import com.brivevio.tvlink.records.FavouritesRecordsHolder;
import com.brivevio.tvlink.records.RecordsSectionHolder;
import com.brivevio.tvlink.records.WideRecordsHolder;
import com.brivevio.tvlink.home.base.FavouritesFragment.FavouritesListener;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.viewholders.BaseViewHolder;

/**
 * adapter to display grouped record data
 */
public class GroupedRecordsAdapter extends RecyclerView.Adapter
{
    private Context context;
    private Resources resources;
    private LayoutInflater inflater;
    private ImageLoader imageLoader;
    private FavouritesListener listener;
    /**
     * Final, so the listed groups can only change through a new adapter; the array is shown in its
     * given order.
     */
    private final MediaItemGroup[] records;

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
     * records stays, so the row count is unchanged; rows can be created again only after setup
     * supplies an inflater.
     */
    public void release()
    {
        context = null;
        resources = null;
        inflater = null;
        listener = null;
        if(imageLoader != null)
            imageLoader.shutdown();
        imageLoader = null;
    }

    /**
     * Unlike FavouritesAdapter, resources are taken from the context; a null context leaves
     * resources and inflater null.
     */
    public void setup(Context context, ImageLoader imageLoader, FavouritesListener listener)
    {
        this.context = context;
        resources = context != null ? context.getResources() : null;
        inflater = context != null ? (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) : null;
        this.listener = listener;
        this.imageLoader = imageLoader;
    }

    /**
     * Tolerates a null context, which leaves resources and inflater null until setup is called
     * with a real one.
     */
    public GroupedRecordsAdapter(Context context, ImageLoader imageLoader, MediaItemGroup[] records,
                                 FavouritesListener listener)
    {
        this.context = context;
        resources = context != null ? context.getResources() : null;
        this.records = records;
        this.listener = listener;
        inflater = context != null ? (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) : null;
        this.imageLoader = imageLoader;
    }

    //===========================
    //  abstract parent related
    //===========================

    public BaseViewHolder createHolder(ViewGroup parent, int viewType)
    {
        // Stays null for view type 0, which getItemViewType returns for unlisted types and
        // out-of-range positions.
        RecordsSectionHolder holder = null;
        View itemView;

        // view type 1: media, 2: meta image, 3: meta fallback
        switch(viewType)
        {
            case 1:
                itemView = inflater.inflate(R.layout.grouped_media_records_media_view_holder,
                        parent, false);
                holder = new WideRecordsHolder(itemView);
                break;

            case 2:
                itemView = inflater.inflate(R.layout.grouped_media_records_meta_image_view_holder,
                        parent, false);
                holder = new CircleRecordsHolder(itemView);
                break;

            case 3:
                itemView = inflater.inflate(R.layout.grouped_media_records_meta_fallback_view_holder,
                        parent, false);
                holder = new FavouritesRecordsHolder(itemView);
                break;
        }

        return holder;
    }

    /**
     * position indexes records directly because there is no header. For example, a group of type 9
     * gives view type 2 and is bound as a CircleRecordsHolder with its row index. Type 0 rows fall
     * through the switch and are left unbound.
     */
    public void bindHolder(BaseViewHolder holder, int position)
    {
        if(records != null)
        {
            switch(getItemViewType(position))
            {
                case 1:
                    ((WideRecordsHolder) holder).bind(context, imageLoader, resources,
                            records[position], position, listener, false);
                    break;

                case 2:
                    ((CircleRecordsHolder) holder).bind(context, imageLoader, resources,
                            records[position], position, listener, false);
                    break;

                case 3:
                    ((FavouritesRecordsHolder) holder).bind(resources, records[position],
                            position, listener, false);
                    break;
            }
        }
    }

    @Override
    public int getItemViewType(int position)
    {
        // maps the group's media source type to a view type
        if(records != null && position >= 0 && position < records.length)
        {
            // Each listed type value falls into one of three blocks: 12 gives 1, 14 gives 2 and 27
            // gives 3. Any value not listed here leaves the switch and reaches the return of 0
            // below.
            switch (records[position].type)
            {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 12:
                case 17:
                case 18:
                case 21:
                case 22:
                case 25:
                case 26:
                    return 1;

                case 9:
                case 13:
                case 14:
                    return 2;

                case 10:
                case 11:
                case 19:
                case 20:
                case 23:
                case 24:
                case 27:
                case 28:
                case 29:
                    return 3;
            }
        }

        return 0;
    }

    @Override
    public int getItemCount()
    {
        // A null array shows no rows; otherwise each group is one row.
        return records != null ? records.length : 0;
    }

    public void recycleHolder(BaseViewHolder holder)
    {
        // A null holder is ignored; otherwise its destroy runs when the view is recycled.
        if(holder != null)
            holder.destroy();
    }
}
