package com.brivevio.tvlink.slideshow;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.cache.CacheStore;
import com.brivevio.tvlink.slideshow.holder.SlideshowColorViewHolder;
import com.brivevio.tvlink.slideshow.holder.SlideshowSecondaryViewHolder;
import com.brivevio.tvlink.util.LayoutUtils.Bounds;
import com.brivevio.tvlink.util.ThumbnailCache;
import com.brivevio.tvlink.util.ViewHelper;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.ui.UnifiedListItem;
import com.brivevio.tvlink.viewholders.BaseViewHolder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is an adapter backed by a RecyclerView. The adapter can support two different types of
 * view holders: a grid view holder which features a background color for each item and a list
 * view holder.
 */
class SlideshowAdapter extends RecyclerView.Adapter
{
    /**
     * This task runs on a background thread and handles writing out cached {@link
     * ThumbnailCache.PaletteInfo} objects into the disk cache.
     */
    private static final class CacheWriteTask implements Runnable
    {
        private final CacheStore cache;
        private final JSONObject json;
        private final ArrayList<ItemState> items;
        private final Handler handler;
        private final CacheResultCallback callback;

        /**
         * @param cache       Must not be null and must be a valid cache object.
         * @param handler     Must not be null.
         * @param json        Must not be null.
         * @param items       A list of items to cache.
         * @param callback    Allows the task to notify a caller what results were generated.
         */
        public CacheWriteTask(final CacheStore cache,
            final Handler handler,
            final JSONObject json,
            final ArrayList<ItemState> items,
            final CacheResultCallback callback)
        {
            this.cache = cache;
            this.json = json;
            this.items = items;
            this.handler = handler;
            this.callback = callback;
        }

        /**
         * Runs the required task and posts the callback result back to the main thread.
         */
        @Override
        public void run()
        {
            // If any of these is null, the task does nothing and posts nothing back.
            if (this.cache != null && this.json != null && this.items != null)
            {
                // If anything in this block throws, no callback is posted. The adapter's
                // cacheWriteTask is then never cleared, and saveColorsToCache starts no further
                // writes.
                try
                {
                    final int SIZE = this.items.size();
                    for (int i = 0; i < SIZE; i++)
                    {
                        final ItemState state = this.items.get(i);
                        if (state != null)
                        {
                            // create the palette info object
                            final ThumbnailCache.PaletteInfo info = new ThumbnailCache.PaletteInfo();
                            info.average = state.primaryColor;
                            // The flag is stored inverted: 1 means a dark background and 0 a light
                            // one. ThumbnailLoadTask reads it back with iconBase == 0 meaning
                            // light, so the two mappings must change together.
                            info.iconBase = (!state.lightBackground) ? (byte)1 : (byte)0;
                            info.primary = state.statusColor;
                            info.position = 1;

                            // write the info to the JSON object
                            final JSONObject jO = ThumbnailCache.toJson(info);
                            // This key format must match the one built in saveColorsToCache.
                            // Otherwise written entries are never recognised as cached. For an
                            // imageUrl of "photo.jpg" the key is "photo.jpg_1".
                            final String KEY = state.imageUrl + "_" + Byte.toString((byte)1);
                            // This mutates the object that saveColorsToCache parsed. The whole
                            // object, old entries included, is then serialized and stored under
                            // "icp".
                            this.json.put(KEY, jO);
                        }
                    }

                    // add the string to the cache
                    this.cache.putString("icp", this.json.toString());

                    // return the result via the callback interface
                    if (this.handler != null)
                    {
                        // The callback runs on the handler's thread, which is where the adapter
                        // updates its cacheJson and cache fields.
                        this.handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (callback != null)
                                    callback.onResult(json, cache);
                            }
                        });
                    }
                }
                catch (final Exception ignored) {}
            }
        }
    }

    /**
     * Defines a callback interface which will be informed when a disk cache write task has
     * completed.
     */
    private interface CacheResultCallback
    {
        /**
         * @param json      The modified JSON object.
         * @param cache     The disk cache instance that has been modified.
         */
        void onResult(final JSONObject json, final CacheStore cache);
    }

    /**
     * An image loader task wants to inform the calling adapter that a task has completed and
     * there are item updates.
     */
    private interface ItemUpdateListener
    {
        /**
         * @param item      The item that has been updated in some way.
         */
        void onItemUpdated (final ItemState item);
    }

    /**
     * This class loads color information for 1 icon for a single image.
     */
    private static class ThumbnailLoadTask implements Runnable
    {
        /**
         * Each task fills in a fresh ItemState on a background thread. It hands that state to the
         * main thread only through the handler post below.
         */
        private final Handler handler;
        private final Context context;
        private final CacheStore cache;
        private final String cacheJson;
        private final ItemState item;
        private final ItemUpdateListener listener;

        /**
         * The constructor takes in any pertinent information related to the image to be loaded.
         *
         * @param context       Must not be null.
         * @param handler       Must not be null.
         * @param cache         A reference to the disk cache used to load the icon.
         * @param cacheJson     The cached palette JSON. Must not be null.
         * @param item          Must not be null.
         * @param listener      Must not be null.
         *
         * @see CacheStore
         */
        public ThumbnailLoadTask(
            final Context context,
            final Handler handler,
            final CacheStore cache,
            final String cacheJson,
            final ItemState item,
            final ItemUpdateListener listener)
        {
            this.handler = handler;
            this.context = context;
            this.cache = cache;
            this.cacheJson = cacheJson;
            this.item = item;
            this.listener = listener;
        }

        /**
         * Runs the task on a background thread.
         */
        @Override
        public void run()
        {
            // make sure we have a valid image URL
            if (this.item.imageUrl == null || this.item.imageUrl.length() <= 0) // no image url found
            {
                // use default colors
                final Resources RESOURCES = this.context.getResources();
                // Items without an image get fixed colors and are treated as dark. They are still
                // posted, so their slot counts as rendered.
                this.item.primaryColor = ViewHelper.getColorCompat(RESOURCES, R.color.primary_blue_grey);
                this.item.statusColor = ViewHelper.getColorCompat(RESOURCES, R.color.status_blue_grey);
                this.item.lightBackground = false;
            }
            else // icon URL is valid, try to load the bitmap
            {
                // retrieve the palette info object
                final ThumbnailCache.PaletteInfo info = ThumbnailCache.getOrCreateInfo(
                    this.context,
                    this.cache,
                    this.cacheJson,
                    this.item.imageUrl,
                    (byte)1,
                    false);

                // update the item state
                if (info != null)
                {
                    // When info is null these fields keep their Java defaults (0 colors, not
                    // light). The item is still posted below and stored as rendered.
                    this.item.primaryColor = info.average;
                    // This is the inverse of the mapping in CacheWriteTask: iconBase 0 means a
                    // light background.
                    this.item.lightBackground = (info.iconBase == 0);
                    this.item.statusColor = info.primary;
                }
            }

            // return result to the handler
            if (this.handler != null)
            {
                // The post always happens, whether or not colors were found, so every submitted
                // load ends in one onItemUpdated call.
                this.handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (listener != null)
                            listener.onItemUpdated(item);
                    }
                });
            }
        }
    }

    /**
     * This interface allows a calling class to receive notification of when a user interacts
     * with items in this adapter.
     */
    public interface ItemClickListener
    {
        /**
         * Called when an item has been clicked from the list view holder or grid view holder.
         *
         * @param position      The position clicked
         */
        void onItemClick(final int position);

        /**
         * Called when the primary action icon has been selected.
         *
         * @param position      The position clicked.
         */
        void onPrimaryActionClick(final int position);

        /**
         * Called when a secondary action icon has been selected.
         *
         * @param position      The position clicked.
         */
        void onSecondaryActionClick(final int position);
    }

    /**
     * This structure contains theme information about a specific image.
     */
    public static final class ItemState
    {
        public String imageUrl;
        /**
         * Index into itemStates. It is set in bindHolder and checked against the array bounds
         * before use.
         */
        public int position;
        public int primaryColor;
        public int statusColor;
        public boolean lightBackground;
    }

    private final Context context;
    private final UnifiedListItem[] items;
    private final ItemState[] itemStates;
    private final BaseViewHolder[] viewHolders;
    private final byte viewType;
    private final ItemClickListener clickListener;
    private final LayoutInflater inflater;
    private final ImageLoader imageLoader;
    /**
     * A Handler with no Looper argument binds to the constructing thread's Looper. The adapter
     * must be created on a Looper thread, and all posted results run there.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Keys are only ever added to this list. Each key is considered for a cache write at most once
     * per adapter.
     */
    private final ArrayList<String> pendingKeys = new ArrayList<>();
    private final CacheResultCallback cacheCallback = new CacheResultCallback()
    {
        @Override
        public void onResult(JSONObject json, CacheStore store)
        {
            if (json == null || store == null)
                return;

            final ReentrantLock LOCK = new ReentrantLock();
            LOCK.lock();
            try
            {
                // Later loads and checks must use the JSON that was just written, or they would
                // treat the new entries as missing.
                cacheJson = json.toString();
                cache = store;
                // Clearing this allows saveColorsToCache to start the next write batch.
                cacheWriteTask = null;
            }
            finally
            {
                LOCK.unlock();
            }

            // Items that finished loading while the write was running are only picked up here.
            saveColorsToCache();
        }
    };
    private final BaseViewHolder.SingleViewHolderEventListener viewHolderListener = new BaseViewHolder.SingleViewHolderEventListener()
    {
        @Override
        public void onItemClick(final int position)
        {
            if (clickListener != null)
                clickListener.onItemClick(position);
        }

        @Override
        public boolean onHandleItemClick(final int position)
        {
            this.onItemClick(position);
            // With interceptClicks true this returns false, after the click listener has already
            // been notified.
            return !interceptClicks;
        }

        @Override
        public void onActionClick(final byte ACTION, final int POSITION)
        {
            // Positions outside the items array are ignored. Action codes other than 9 and 10 are
            // ignored too.
            if (items != null && clickListener != null && POSITION >= 0 && POSITION < items.length)
            {
                if (ACTION == 9)
                {
                    clickListener.onPrimaryActionClick(POSITION);
                }
                else if (ACTION == 10)
                {
                    clickListener.onSecondaryActionClick(POSITION);
                }
            }
        }

        // the below methods are required to be present on an overridden interface but are not needed for slideshow items
        @Override
        public void onItemClick(final int position, Bounds bounds) {}
        @Override
        public void onOverflowStateChange(final boolean isOpen, int position) {}
        @Override
        public boolean onItemClick(final int position, Bounds bounds, final BaseViewHolder.TransitionReadyListener listener) { return false; }
    };
    private final ItemUpdateListener itemListener = new ItemUpdateListener()
    {
        @Override
        public void onItemUpdated(final ItemState state)
        {
            if (state != null && itemStates != null)
            {
                // This is the same monitor bindHolder uses, so a state cannot be stored while a
                // bind is reading or queueing that slot.
                synchronized (itemStates)
                {
                    if (state.position >= 0 && state.position < itemStates.length)
                    {
                        // update the render record
                        itemStates[state.position] = state;

                        // force the recycler view to refresh itself
                        notifyItemChanged(state.position);

                        // check if any icons can be loaded into the cache now
                        saveColorsToCache();
                    }
                }
            }
        }
    };

    /**
     * Not final because bindHolder replaces the pool after release() has shut it down.
     */
    private ExecutorService executor;
    private CacheStore cache;
    private String cacheJson;
    private CacheWriteTask cacheWriteTask;
    private final int gridSpan;
    private final int rowSize;
    private final boolean interceptClicks;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        this.bindHolder((BaseViewHolder)holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return this.createHolder(parent, viewType);
    }

    @Override
    public void onViewRecycled(final RecyclerView.ViewHolder holder)
    {
        this.destroyHolder((BaseViewHolder)holder);
    }

    /**
     * Creates a new adapter instance using the supplied items.
     *
     * @param context           Must not be null.
     * @param items             Can be null.
     * @param itemStates        Can be null or empty, indicating that the items have not been
     *                          rendered yet.
     * @param viewType          1 for the list view holder or 0 for the grid view holder; determines
     *                          which view holder type will be used within the {@link RecyclerView}.
     * @param clickListener     This instance will be notified of events that occur within the
     *                          adapter. If null, no notifications will occur.
     * @param gridSpan          How many spans to use if the view holder type is being used in
     *                          grid mode.
     * @param rowSize           If greater than 0, this is the number of items per row to divide by
     *                          when attempting to hide the divider on the last line of content if
     *                          the view holder type used supports dividers.
     * @param interceptClicks   Its negation is returned from onHandleItemClick.
     */
    public SlideshowAdapter(
        Context context,
        UnifiedListItem[] items,
        final ItemState[] itemStates,
        byte viewType,
        ItemClickListener clickListener,
        final int gridSpan,
        final int rowSize,
        final boolean interceptClicks)
    {
        super();
        this.context = context;
        this.items = items;

        // create the executors
        this.executor = Executors.newFixedThreadPool(4);

        // handle copying & linking the content of the view holders
        if (this.items != null)
        {
            final int LENGTH = this.items.length;
            // Kept by reference, not copied, so states filled in later are visible through the
            // caller's array. Bounds checks assume it has an entry per item.
            this.itemStates = itemStates;
            this.viewHolders = new BaseViewHolder[LENGTH];

            for (int i = 0; i < LENGTH; i++)
                this.viewHolders[i] = null;
        }
        else // nothing to copy
        {
            // With no items, the passed itemStates argument is not used.
            this.itemStates = new ItemState[0];
            this.viewHolders = new BaseViewHolder[0];
        }

        this.viewType = viewType;
        this.clickListener = clickListener;
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.imageLoader = new ImageLoader(context, 0, false);
        this.imageLoader.dontSetStub();
        this.gridSpan = gridSpan;
        this.rowSize = rowSize;
        this.interceptClicks = interceptClicks;
    }

    // loads all required images into the cache, if any are pending
    private void saveColorsToCache()
    {
        // This does nothing until bindHolder has created the cache and loaded cacheJson, which
        // only happens once a load has been queued.
        if (this.itemStates != null && this.cache != null && this.cacheJson != null)
        {
            // read the cache objects if there is valid data to parse
            final ReentrantLock LOCK = new ReentrantLock();
            LOCK.lock();
            try
            {
                // collect all the items that need to be added to the cache
                final ArrayList<ItemState> STATES = new ArrayList<>();
                // A fresh parse of the current JSON. This object is handed to the write task,
                // which adds to it and stores it whole.
                final JSONObject JSON = new JSONObject(this.cacheJson);
                for (final ItemState STATE : this.itemStates)
                {
                    if (STATE != null && STATE.imageUrl != null)
                    {
                        final String KEY = STATE.imageUrl + "_" + Byte.toString((byte)1);

                        // check if the entry can be added to the cache
                        if (this.cacheWriteTask == null && !hasCachedEntry(JSON, KEY) && !this.pendingKeys.contains(KEY))
                        {
                            // need to queue up this item
                            this.pendingKeys.add(KEY);
                            STATES.add(STATE);
                        }
                    }
                }

                // check if items that need to be cached are available and start a background task
                if (STATES.size() > 0 && this.cacheWriteTask == null)
                {
                    final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
                    this.cacheWriteTask = new CacheWriteTask(this.cache, this.mainHandler, JSON, STATES, this.cacheCallback);
                    EXECUTOR.submit(this.cacheWriteTask);
                    EXECUTOR.shutdown();
                }
            }
            catch (Exception ignored) {}
            finally { LOCK.unlock(); }
        }
    }

    // returns true if the provided key exists within the object
    private static boolean hasCachedEntry(final JSONObject json, final String key)
    {
        // Returns false for a null object, a missing key, or a key whose value is not a JSON
        // object.
        if (json != null)
        {
            try
            {
                // find the requested item
                final Iterator<String> ITER = json.keys();
                while (ITER.hasNext())
                {
                    if (ITER.next().equals(key)) // the key has been found
                    {
                        // getJSONObject throws JSONException rather than returning null when the
                        // value is not an object. That case ends in the false below.
                        return (json.getJSONObject(key) != null);
                    }
                }
            }
            catch (JSONException ignored) {}
        }

        return false;
    }

    /**
     * Shuts down the executor and the image loader.
     */
    public void release()
    {
        // shutdown() lets already queued loads finish. A later bind that needs a load creates a
        // new pool, but the image loader is not recreated.
        if (this.executor != null)
            this.executor.shutdown();

        // shutdown the image loader and attached executors
        this.imageLoader.shutdown();
    }

    @Override
    public int getItemCount()
    {
        return (this.items != null) ? this.items.length : 0;
    }

    @Override
    public int getItemViewType(int position)
    {
        // Every position uses the single view type chosen at construction.
        return this.viewType;
    }

    /**
     * This method must be called before this view holder can be bound to generate the necessary
     * view holders.
     *
     * @param viewGroup     Must not be null and must be valid.
     * @param viewType      1 for the list view holder or 0 for the grid view holder.
     *
     * @return A view holder instance, or null if the view type is unknown.
     */
    public BaseViewHolder createHolder(final ViewGroup viewGroup, int viewType)
    {
        final BaseViewHolder holder;
        // The viewType here is the adapter's own value from getItemViewType. Values other than 0
        // and 1 produce no holder.
        if (viewType == 1) // create a list view holder
        {
            final View VIEW = inflater.inflate(R.layout.slideshow_image_list_view_holder, viewGroup, false);
            holder = new SlideshowSecondaryViewHolder(VIEW);
        }
        else if (viewType == 0) // create a grid view holder
        {
            final View VIEW = inflater.inflate(R.layout.slideshow_image_grid_view_holder, viewGroup, false);
            holder = new SlideshowColorViewHolder(VIEW, this.gridSpan);
        }
        else // invalid view holder type
            holder = null;

        return holder;
    }

    /**
     * Allows an item to be updated live.
     *
     * @param item      The item to update. The item must have an ID equal to the refID of one of
     *                  the items in the adapter in order to update.
     */
    public void updateItem(final UnifiedListItem item)
    {
        // items must be non-null, and every entry must be non-null. Only the first matching refID
        // is replaced. When nothing matches, nothing changes.
        final int LENGTH = this.items.length;
        for (int i = 0; i < LENGTH; i++)
        {
            if (this.items[i].refID == item.refID)
            {
                this.items[i] = item;
                this.notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * Updates all items within this adapter with the specified favourite state.
     *
     * @param isFavourite   If true, the adapter will mark items as favourite. Otherwise, the items
     *                      are marked as not favourite.
     */
    public void applyFavourite(final boolean isFavourite)
    {
        if (this.items != null)
        {
            // change the states of items
            for (final UnifiedListItem ITEM : this.items)
            {
                ITEM.isFavourite = isFavourite;
            }

            // we need to do more work if holders are present
            boolean refreshNeeded = false; // whether notifyDataSetChanged() will be called
            // Holders are updated in place without notifying the adapter. A full refresh happens
            // only if updating a holder throws.
            if (this.viewHolders != null && this.viewHolders.length > 0)
            {
                try
                {
                    // update all view holders individually if they are valid items
                    for (final BaseViewHolder HOLDER : this.viewHolders)
                    {
                        if (HOLDER != null)
                        {
                            if (HOLDER instanceof SlideshowSecondaryViewHolder)
                                ((SlideshowSecondaryViewHolder)HOLDER).setFavourite(isFavourite);
                            else if (HOLDER instanceof SlideshowColorViewHolder)
                                ((SlideshowColorViewHolder)HOLDER).setFavourite(isFavourite);
                        }
                    }
                }
                catch (Exception ignored)
                {
                    // mark that a reload must occur
                    refreshNeeded = true;
                }
            }

            // notify the adapter that a change needs to take place
            if (refreshNeeded)
                this.notifyDataSetChanged();
        }
    }

    /**
     * Called to tear down callbacks for when views are recycled. This clears up memory related to
     * image callbacks for instance.
     *
     * @param holder    Should be non-null, but is not mandatory.
     */
    public void destroyHolder(final BaseViewHolder holder)
    {
        if (holder != null)
            holder.destroy();
    }

    /**
     * Should never be called with a null view holder but is handled cleanly if it happens.
     *
     * @param holder    Must not be null.
     * @param position  The position of the item in the list.
     */
    public void bindHolder(final BaseViewHolder holder, final int position)
    {
        // attempt to load all images if we have data to process
        if (this.items != null && this.items.length > 0 && position >= 0 && position < this.items.length)
        {
            // link the view holder if possible
            if (this.viewHolders != null && position >= 0 && position < this.viewHolders.length)
                this.viewHolders[position] = holder;

            // determine if this item is on the last line
            final boolean LAST_LINE;
            if (this.rowSize > 0)
            {
                // determine how many items are on the last line
                int dividerLine = this.items.length % this.rowSize;
                if (dividerLine == 0) dividerLine = this.rowSize;

                // create the boolean representing if this item is on the last row
                LAST_LINE = (position >= this.items.length - dividerLine);
            }
            else // no data to sort by line
                LAST_LINE = false;

            // check if the render state needs to be triggered
            boolean loadItemNeeded = false;
            if (holder instanceof SlideshowSecondaryViewHolder)
            {
                ((SlideshowSecondaryViewHolder)holder).bind(this.context, this.imageLoader, position, this.items[position], LAST_LINE, this.viewHolderListener);

                // check if an item update related to position must be made
                if (this.itemStates != null && position < this.itemStates.length && this.itemStates[position] == null)
                    loadItemNeeded = true;
            }
            else if (holder instanceof SlideshowColorViewHolder)
            {
                // both the view holder and the link need to be updated
                final SlideshowColorViewHolder CAST_HOLDER = (SlideshowColorViewHolder)holder;
                CAST_HOLDER.bind(this.context, this.imageLoader, position, this.items[position], LAST_LINE, this.viewHolderListener);

                // With no itemStates array the grid holder keeps its default theme and no load is
                // queued.
                if (this.itemStates != null)
                {
                    synchronized (this.itemStates)
                    {
                        // validate the position parameter
                        if (position >= 0 && position < this.itemStates.length)
                        {
                            if (this.itemStates[position] != null) // colors have been rendered for this item
                            {
                                CAST_HOLDER.setTheme(
                                    this.context.getResources(),
                                    this.itemStates[position].primaryColor,
                                    this.itemStates[position].lightBackground);
                            }
                            else // force a load to occur because the item needs to be updated
                                loadItemNeeded = true;
                        }
                    }
                }
            }

            // if a state change is triggered, continue
            if (loadItemNeeded)
            {
                // lock the item states while queueing the load
                synchronized (this.itemStates)
                {
                    // the position must be valid in order for this to work
                    if (position >= 0 && position < this.itemStates.length)
                    {
                        // create a new state instance for the item
                        final ItemState STATE = new ItemState();
                        // A null displayImage gives default colors in the task, and saveColorsToCache
                        // skips it as a cache entry.
                        STATE.imageUrl = this.items[position].displayImage;
                        STATE.position = position;

                        // force the executor to be active if not available
                        if (this.executor.isShutdown())
                            this.executor = Executors.newFixedThreadPool(4);

                        // ensure we have a valid cache to work with
                        if (this.cache == null) // this cache has not been loaded before now
                            this.cache = new CacheStore(this.context, "gallery", true, (byte)0);

                        // load all the cache items for this adapter instance
                        if (this.cacheJson == null)
                        {
                            // "icp" is the same key CacheWriteTask writes to. An empty or missing
                            // value becomes "{}", so later parsing into a JSONObject succeeds.
                            this.cacheJson = this.cache.getString("icp", false);
                            if (this.cacheJson == null || this.cacheJson.length() == 0)
                                this.cacheJson = "{}";
                        }

                        // create the task and add it to the executor
                        this.executor.submit(new ThumbnailLoadTask(this.context, this.mainHandler, this.cache, this.cacheJson, STATE, this.itemListener));
                    }
                }
            }
        }
    }
}
