package com.brivevio.tvlink.files;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.data.MediaItem;
import com.brivevio.tvlink.favorites.RecordStore;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.util.LayoutUtils;
import com.brivevio.tvlink.util.ThumbnailCache;
import com.brivevio.tvlink.util.ViewHelper;
import com.brivevio.tvlink.viewholders.BaseViewHolder;
import com.brivevio.tvlink.viewholders.FileDeviceViewHolder;
import com.brivevio.tvlink.viewholders.FileGridViewHolder;
import com.brivevio.tvlink.viewholders.FileListViewHolder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds a set of base file objects to represent in a recycler view
 */
class FileAdapter extends RecyclerView.Adapter {

    //member variables
    private final ImageLoader imageLoader;
    private final LayoutInflater inflater;
    private final Resources resources;
    private ExecutorService executor;
    /**
     * One slot per item, null until its ColorTask reports back. The array itself is the lock for
     * every read and write of its slots.
     */
    private final ItemColoring[] colorings;
    private final int gridSpan;
    private final boolean clickable;
    private final byte itemViewType;
    private final byte recordType;
    private final BaseFileBrowser.FileEntry[] items;
    private final int columnCount;
    private final Context context;
    /**
     * Open or closed overflow menu per position, kept here so a recycled holder rebinds with the
     * state of the item it now shows.
     */
    private boolean[] overflowStates;
    private final ExtendedApp.AnimationConfig animationConfig;
    private final ItemListener itemListener;
    /**
     * All holders share this listener. Positions it receives index items directly, so they must be
     * positions within items.
     */
    private final BaseViewHolder.SingleViewHolderEventListener viewHolderListener = new BaseViewHolder.SingleViewHolderEventListener() {

        @Override
        public void onItemClick(int position) {
            onItemClick(position, null);
        }

        @Override
        public void onActionClick(byte action, int position) {

            // Action codes: 4 long press, 2 tap, 0 tap with index, 1 long press with index.
            // Nothing is reported when the adapter was built non-clickable or the position is out
            // of range.
            if (items != null && clickable && position >= 0 && position < items.length) {

                if (action == 4) {
                    if (itemListener != null) {
                        itemListener.onAddToPlaylist(items[position]);
                    }
                } else if (action == 2) {
                    if (itemListener != null) {
                        itemListener.onAddToQueue(items[position]);
                    }
                } else if (action == 0) {
                    if (itemListener != null) {
                        itemListener.onAddFavourite(items[position], position);
                    }
                } else if (action == 1) {

                    //notify if initialized
                    if (itemListener != null) {
                        itemListener.onRemoveFavourite(items[position], position);
                    }
                }
            }
        }

        @Override
        public void onItemClick(int position, LayoutUtils.Bounds bounds) {
            onItemClick(position, bounds, null);
        }

        @Override
        public void onOverflowStateChange(final boolean isShowing, int id) {
            if (overflowStates != null && id >= 0 && id < overflowStates.length &&
                    clickable) { //if we can click, we can change the states as well
                overflowStates[id] = isShowing;
            }
        }

        // Returns false whether or not a listener is set. Only the position is forwarded; bounds
        // and the transition listener are not passed on.
        @Override
        public boolean onItemClick(int position, LayoutUtils.Bounds bounds, BaseViewHolder.TransitionReadyListener listener) {
            if (itemListener != null) {
                itemListener.onItemTapped(position);
                return false;
            } else {
                return false;
            }
        }

        @Override
        public boolean onHandleItemClick(int position) {
            return false;
        }
    };
    private final ColorCallback colorListener = new ColorCallback() {
        @Override
        public void onColorLoaded(ItemColoring coloring) {
            // Runs on the UI thread, since ColorTask posts it with runOnUiThread, so
            // notifyItemChanged is called where RecyclerView expects it. The rebind then picks up
            // the stored coloring.
            if (coloring != null && colorings != null) {
                synchronized (colorings) {
                    if (coloring.position >= 0 && coloring.position < colorings.length) {
                        colorings[coloring.position] = coloring;
                        notifyItemChanged(coloring.position);
                    }
                }
            }
        }
    };

    /**
     * Looks up the image color in the background for a file image
     */
    private static class ColorTask implements Runnable {

        //members
        private final ItemColoring coloring;
        private final ColorCallback callback;
        private final Context context;

        public ColorTask(Context context, ItemColoring coloring, ColorCallback callback) {
            this.context = context;
            this.coloring = coloring;
            this.callback = callback;
        }

        /**
         * Runs on an executor thread. Whenever a callback is given, the context must be an
         * Activity, because the result is handed back through runOnUiThread.
         */
        @SuppressWarnings("deprecation")
        @Override
        public void run() {

            boolean noColor = true;

            if (coloring.path != null && coloring.path.length() > 0) {

                //first we check in the cache
                ThumbnailCache.PaletteInfo info = ThumbnailCache.getCachedInfo(context, "files",
                        coloring.path, (byte) 1);

                //if its null there is no cached color and the default is used
                if (info != null) {
                    coloring.color = info.average;
                    // An iconBase of 0 in the cached palette marks the item as light.
                    coloring.isLight = info.iconBase == 0;
                    noColor = false;
                }
            }

            //set the default color for the background and icon base (non-light)
            if (noColor) {
                // With no path or no cached palette the item falls back to blue grey, not light,
                // so every task still reports a coloring.
                Resources resources = context.getResources();
                coloring.color = ViewHelper.getColorCompat(resources, R.color.primary_blue_grey);
                coloring.isLight = false;
            }

            //notify the caller of the return
            if (callback != null) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onColorLoaded(coloring);
                    }
                });
            }
        }
    }

    /**
     * Callback for loaded colors
     */
    private interface ColorCallback {
        void onColorLoaded(ItemColoring coloring);
    }

    /**
     * Holds color/position mapping
     */
    public static final class ItemColoring {
        public int position;
        public String path;
        public int color;
        public boolean isLight;
    }

    /**
     * interface to callback when items are tapped
     */
    public interface ItemListener {
        void onItemTapped(int index);

        void onAddToQueue(BaseFileBrowser.FileEntry entry);

        void onAddFavourite(BaseFileBrowser.FileEntry entry, int index);

        void onAddToPlaylist(BaseFileBrowser.FileEntry entry);

        void onRemoveFavourite(BaseFileBrowser.FileEntry entry, int index);
    }

    /**
     * Constructor takes a directory entry
     */
    public FileAdapter(Context context, BaseFileBrowser.FileEntry[] items, byte mode,
                       byte itemViewType, int gridSpan, ItemListener listener, int columns,
                       boolean isClickable) {

        //set the context
        this.context = context;
        // When false, taps, long presses and overflow changes are all ignored by
        // viewHolderListener.
        clickable = isClickable;

        //get the resources
        resources = context.getResources();

        //set the item
        this.items = items;

        //initialize the color mappings
        int count = this.items.length;
        // items must be non-null here; its length sizes colorings, which starts with every slot
        // null.
        colorings = new ItemColoring[count];

        //initialize
        for (int index = 0; index < count; index++) {
            colorings[index] = null;
        }

        //get a reference to the application config
        animationConfig = ((ExtendedApp) context.getApplicationContext()).loadScreenConfig(context, false);

        //set the mode
        this.recordType = mode;

        //check for cached
        markFavouriteFiles();

        //set item view type
        this.itemViewType = itemViewType;
        this.gridSpan = gridSpan;

        // Four threads for palette lookups. release() shuts this pool down, and bindHolder creates
        // a new one if a bind arrives afterwards.
        executor = Executors.newFixedThreadPool(4);
        this.itemListener = listener;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        //image loader
        imageLoader = new ImageLoader(context);

        //the column count
        columnCount = columns;
    }

    /**
     * This method shuts down the executor for retrieving colors.  This method MUST be
     * called otherwise it'll lead to max threads in the pool over time!
     */
    public void release() {
        //shutdown
        if (imageLoader != null) imageLoader.shutdown();
        // A later bind that needs a color creates a fresh pool, which then needs another
        // release().
        if (executor != null) executor.shutdown();
    }

    /**
     * This method marks the files that are already stored in this mode as selected
     */
    private void markFavouriteFiles() {

        //check if null
        if (items != null) {

            //default length of init array
            int length = this.items.length;

            //init with default item length
            //noinspection WeakerAccess
            overflowStates = new boolean[length];

            // Every overflow menu starts closed, one entry per item.
            for (int index2 = 0; index2 < length; index2++) {
                //noinspection UnusedAssignment
                overflowStates[index2] = false;
            }

            //get the cache items only in this mode
            MediaItem[] storeItems = RecordStore.getRecords(context, recordType, false);

            //check each item
            for (BaseFileBrowser.FileEntry entry : items) {
                // Uses recordType and context, so the constructor must set both before calling this.
                // Items whose location matches a stored record title start selected; nothing here
                // clears selected on the others.
                if (RecordStore.containsRecordTitle(storeItems, entry.location)) {
                    entry.selected = true;
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return items != null ? items.length : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Every position uses the single type given to the constructor: 1 list, 0 grid, 2 device.
        return itemViewType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createHolder(viewGroup, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindHolder((BaseViewHolder) viewHolder, position);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        recycleHolder((BaseViewHolder) holder);
    }

    /**
     * Called when a holder is being created
     *
     * @param viewGroup The parent ViewGroup
     * @param viewType  The view type (1 list, 0 grid, 2 device)
     * @return The requested view holder
     */
    public BaseViewHolder createHolder(ViewGroup viewGroup, int viewType) {

        View view;
        BaseViewHolder viewHolder = null;

        //get the right viewholder type
        if (viewType == 1) {
            view = inflater.inflate(R.layout.file_list_view_holder, viewGroup, false);
            viewHolder = new FileListViewHolder(view, animationConfig);
        } else if (viewType == 0) {
            view = inflater.inflate(R.layout.file_grid_view_holder, viewGroup, false);
            viewHolder = new FileGridViewHolder(view, animationConfig, gridSpan);
        } else if (viewType == 2) {
            view = inflater.inflate(R.layout.file_device_view_holder, viewGroup, false);
            viewHolder = new FileDeviceViewHolder(view);
        }

        // Stays null for any view type other than 0, 1 or 2.
        return viewHolder;
    }

    /**
     * Called when a holder is being recycled
     *
     * @param holder The holder we are recycling
     */
    @SuppressWarnings({"unused", "EmptyMethod"})
    public void recycleHolder(BaseViewHolder holder) {
        //nothing yet
    }

    /**
     * Called to initialize the holder.
     *
     * @param viewHolder The view holder to initialize
     * @param position   The position of the item to map to the holder
     */
    public void bindHolder(BaseViewHolder viewHolder, int position) {

        //default need to color to false
        boolean needToColor = false;

        // With no items or no columns nothing is bound, device holders included.
        if (items != null && items.length > 0 && columnCount > 0) {

            //grab the last row count
            int lastRowCount = items.length % columnCount;
            // Size of the bottom row. 10 items in 4 columns gives 2, so positions 8 and 9 are in
            // the last row. 8 items gives 0, which is taken as a full row of 4, so positions 4 to
            // 7 are.
            if (lastRowCount == 0) {
                lastRowCount = columnCount;
            }

            //check if on last list item
            boolean lastRow = position >= (items.length - lastRowCount);

            //check type
            if (viewHolder instanceof FileListViewHolder) {
                ((FileListViewHolder) viewHolder).bindData(context, imageLoader, position,
                        items[position], overflowStates[position], viewHolderListener, clickable);

                //check if we need coloring if there is an imagepath
                if (items[position].imageUrl != null && items[position].imageUrl.length() > 0) {
                    //if colorings is null there is no storage for the colors
                    if (colorings != null && colorings[position] == null) {
                        // List holders only start the lookup; the stored coloring is applied to
                        // grid holders only.
                        needToColor = true;
                    }
                }

            } else if (viewHolder instanceof FileGridViewHolder) {

                //cast to proper type and bind the data
                final FileGridViewHolder holder = (FileGridViewHolder) viewHolder;
                holder.bindData(context, imageLoader, position, items[position], lastRow,
                        overflowStates[position], viewHolderListener, clickable);

                //check if we need coloring if there is an imagepath
                if (items[position].imageUrl != null && items[position].imageUrl.length() > 0) {

                    //if colorings is null there is no storage for the colors
                    if (colorings != null) {

                        //synchronize access to it
                        synchronized (colorings) {

                            if (position >= 0 && position < colorings.length) {

                                //assign the color
                                if (colorings[position] != null) {

                                    //assign the color
                                    holder.assignColoring(context, colorings[position].color,
                                            colorings[position].isLight);

                                } else {
                                    // Bound without a color for now. onColorLoaded stores it, and
                                    // notifyItemChanged rebinds this position.
                                    needToColor = true;
                                }
                            }
                        }
                    }
                }

            } else if (viewHolder instanceof FileDeviceViewHolder) {
                ((FileDeviceViewHolder) viewHolder).bindData(resources, imageLoader,
                        position, items[position], viewHolderListener, clickable);
            }

            //if we have to color, we dont have the color yet.
            if (needToColor) {

                //now submit a worker thread
                synchronized (colorings) {

                    // colorings is non-null here, because needToColor is only set after that
                    // check.
                    if (position >= 0 && position < colorings.length) {

                        //create new coloring
                        ItemColoring coloring = new ItemColoring();
                        coloring.path = items[position].imageUrl;
                        coloring.position = position;

                        //check to see if were shutdown and need to re-init and executor
                        if (executor.isShutdown()) {
                            // The pool is replaced after release(), so an adapter that keeps being
                            // bound keeps working.
                            executor = Executors.newFixedThreadPool(4);
                        }

                        //and add a task to the executor with the context and listener
                        executor.submit(new ColorTask(context, coloring, colorListener));
                    }
                }
            }

        }
    }

    /**
     * This method is called to set the image of an item
     *
     * @param index The index of the item we are changing the path of
     * @param path  The path to use to set the image
     */
    public void setItemImage(int index, String path) {
        if (items != null && index >= 0 && index < items.length) {
            // The path changes and a coloring stored for this index is cleared, so it is looked up
            // again.
            items[index].imageUrl = path;
            synchronized (colorings) {
                colorings[index] = null;
            }
            notifyItemChanged(index);
        }
    }

}
