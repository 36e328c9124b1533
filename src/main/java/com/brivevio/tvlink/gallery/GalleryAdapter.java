/*
 * A RecyclerView adapter shows a fixed array of media items as list or grid rows, tracks when
 * every bound row's image has loaded, and works out a coloring for each item off the main thread.
 * Binding a row that has no coloring yet submits a ColoringTask to a thread pool. Its result is
 * posted back through the handler to coloringListener, which stores it in colorings, refreshes the
 * row and calls startSaveTask. startSaveTask runs one CacheSaveTask at a time to write colorings
 * that are not yet in the cached JSON. The save's callback calls startSaveTask again so that
 * colorings which arrived in the meantime are also written. The colorings, bound and loaded arrays
 * are guarded by synchronizing on the arrays themselves, while cache and cacheJson are created
 * lazily the first time a coloring is needed.
 */
package com.brivevio.tvlink.gallery;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.cache.CacheStore;
import com.brivevio.tvlink.util.LayoutUtils;
import com.brivevio.tvlink.util.ThumbnailCache;
import com.brivevio.tvlink.util.ViewHelper;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.ui.UnifiedListItem;
import com.brivevio.tvlink.viewholders.BaseViewHolder;
import com.brivevio.tvlink.viewholders.MediaImageGridViewHolder;
import com.brivevio.tvlink.viewholders.MediaImageListViewHolder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

public class GalleryAdapter extends RecyclerView.Adapter {
    /**
     * Created by the no-argument Handler constructor, so it posts task results to the looper of
     * the thread that built the adapter; every listener callback from the background tasks runs
     * there.
     */
    private final Handler handler;
    private final LayoutInflater inflater;
    /**
     * Caller's array, used as is; its length fixes the item count, and updateItem replaces entries
     * in place.
     */
    private final UnifiedListItem[] items;
    /**
     * Parallel to items: bound[i] becomes true once position i has been bound, and loaded[i] once
     * its image has loaded; both are null when items is null.
     */
    private final boolean[] bound;
    private final boolean[] loaded;
    /**
     * Caller's array, filled in place by coloringListener; a null entry means no coloring has been
     * computed for that position yet.
     */
    private final ItemColoring[] colorings;
    private final ImageLoader imageLoader;
    private final int thumbSize;
    private final int columnCount;
    private final Context context;
    /**
     * Returned for every position, so all rows share one layout: 1 selects the list holder, 0 the
     * grid holder.
     */
    private final byte viewType;
    private final GalleryCallback listener;
    /**
     * Both start null and are set in bindViewHolder on the first coloring request; cacheJson holds
     * the serialized JSON stored under "icp" and is replaced after each successful save.
     */
    private CacheStore cache;
    private String cacheJson;
    private ExecutorService executor;
    /**
     * Non-null while a save is in flight, which stops startSaveTask from starting a second one.
     */
    private CacheSaveTask saveTask;
    /**
     * Runs through the adapter's handler after CacheSaveTask has written to storage, or with null
     * values when the write failed.
     */
    private final CacheLoadListener cacheLoadListener = new CacheLoadListener() {
        @Override
        public void onSaveFinished(JSONObject json, CacheStore c) {
            // cache changed and/or needs saved
            if(json != null && c != null) {
                final ReentrantLock lock = new ReentrantLock();
                lock.lock();
                try {
                    // Takes the JSON the save just wrote as the new baseline, so the next
                    // startSaveTask only picks colorings whose keys are still missing from it.
                    cacheJson = json.toString();
                    cache = c;
                    saveTask = null;
                } finally {
                    lock.unlock();
                }

                // for changes while it isn't running make sure all of it gets saved
                startSaveTask();
            } else {
                // save failed, allow the next coloring to start a new one
                saveTask = null;
            }
        }
    };
    /**
     * Routes view holder events to GalleryCallback and to the image-loaded bookkeeping.
     */
    private final ViewHolderListener viewHolderListener = new ViewHolderListener() {
        @Override
        public void onItemImageLoaded(int position) {
            markImageLoaded(position);
        }

        @Override
        public void onItemClick(int position) {
            // The short click forms pass down to the three-argument form with null bounds and
            // transition listener.
            onItemClick(position, null);
        }

        @Override
        public void onActionClick(byte actionId, int position) {
            // skip if nothing exists
            if(items != null && listener != null) {
                // Out-of-range positions are ignored, as are action ids other than 0 (primary) and
                // 1 (secondary).
                if(position >= 0 && position < items.length) {
                    if(actionId == 0) {
                        listener.onPrimaryAction(position);
                    } else if(actionId == 1) {
                        listener.onSecondaryAction(position);
                    }
                }
            }
        }

        @Override
        public void onItemClick(int position, LayoutUtils.Bounds bounds) {
            onItemClick(position, bounds, null);
        }

        @Override
        public boolean onItemClick(int position, LayoutUtils.Bounds bounds, BaseViewHolder.TransitionReadyListener listener) {
            if(GalleryAdapter.this.listener != null) {
                // The coloring passed along is null if that position's ColoringTask has not
                // reported back yet.
                GalleryAdapter.this.listener.onItemTapped(position, colorings[position]);
            }
            return false;
        }

        @Override
        public boolean onHandleItemClick(int position) {
            return false;
        }

        @Override
        public void onOverflowStateChange(boolean isOpen, int position) {

        }
    };
    /**
     * Runs on the handler thread, because ColoringTask posts its result there before calling it.
     */
    private final ColoringListener coloringListener = new ColoringListener() {
        @Override
        public void onColoringLoaded(ItemColoring item) {
            if(item != null && colorings != null) {
                synchronized (colorings) {
                    if(item.position >= 0 && item.position < colorings.length) {
                        // Storing the coloring before notifyItemChanged means the rebind in
                        // bindViewHolder finds it and applies it to a grid holder instead of
                        // requesting it again.
                        colorings[item.position] = item;
                        notifyItemChanged(item.position);
                        // make sure to save after runs
                        startSaveTask();
                    }
                }
            }
        }
    };

    /**
     * colorings is only kept when items is non-null; it is indexed by item position and must be at
     * least as long as items for lookups such as onItemTapped.
     */
    public GalleryAdapter(Context context, ImageLoader imageLoader, UnifiedListItem[] items, ItemColoring[] colorings, byte viewType, GalleryCallback listener, int thumbSize, int columnCount) {
        // setup vars
        handler = new Handler();
        this.context = context;
        this.items = items;

        // setup coloring state; the pool's threads end when idle, as nothing shuts it down
        ThreadPoolExecutor pool = new ThreadPoolExecutor(4, 4, 30L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        pool.allowCoreThreadTimeOut(true);
        // bindViewHolder replaces this with a fixed pool of 4 if it finds it shut down.
        executor = pool;
        if(this.items != null) {
            final int count = this.items.length;
            this.colorings = colorings;
            // bound and loaded are sized to items so that a position indexes all the per-item
            // arrays alike.
            bound = new boolean[count];
            for (int i = 0; i < count; i++) {
                bound[i] = false;
            }

            loaded = new boolean[count];
            for (int i = 0; i < count; i++) {
                loaded[i] = false;
            }
        } else {
            // With no items, every per-position array is null and the null checks in the other
            // methods skip their work.
            this.colorings = null;
            bound = null;
            loaded = null;
        }

        // view type
        this.viewType = viewType;

        // listeners
        this.listener = listener;

        // system service & image loader
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.imageLoader = imageLoader;

        // grid view stuff
        this.thumbSize = thumbSize;
        this.columnCount = columnCount;
    }

    /**
     * Does nothing until bindViewHolder has created cache and cacheJson; it is called after each
     * new coloring and after each finished save.
     */
    private void startSaveTask() {
        if(colorings != null && cache != null && cacheJson != null) {
            final ReentrantLock lock = new ReentrantLock();
            lock.lock();
            try {
                final ArrayList<ItemColoring> entries = new ArrayList<>();
                // Each call parses its own copy of cacheJson; that object is handed to
                // CacheSaveTask, which adds keys to it and writes it.
                JSONObject json = new JSONObject(cacheJson);
                String imageUrl;
                for(ItemColoring c : colorings) {
                    if(c != null && c.imageUrl != null) {
                        // The key is the image URL plus "_1"; for example "a.jpg" becomes
                        // "a.jpg_1", the same key CacheSaveTask writes under.
                        imageUrl = c.imageUrl + "_" + Byte.toString((byte) 1);
                        if(!hasCachedEntry(json, imageUrl)) {
                            entries.add(c);
                        }
                    }
                }

                // run if have something and no save task
                if(entries.size() > 0 && saveTask == null) {
                    // A new single-thread executor for each save, shut down right after submit so
                    // that its thread ends once the task finishes.
                    ExecutorService coloringExecutor = Executors.newSingleThreadExecutor();
                    saveTask = new CacheSaveTask(cache, this.handler, json, entries, cacheLoadListener);
                    coloringExecutor.submit(saveTask);
                    coloringExecutor.shutdown();
                }
            } catch (Exception e) {
                // skip it, something is wrong
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * Scans the keys one by one; true only when key is present and its value is a JSON object,
     * since getJSONObject throws JSONException for any other value type and that yields false.
     */
    private static boolean hasCachedEntry(JSONObject json, String key) {
        boolean found = false;
        if(json != null) {
            try {
                Iterator<String> iter = json.keys();
                while (iter.hasNext()) {
                    if (iter.next().equals(key)) {
                        found = json.getJSONObject(key) != null;
                        break;
                    }
                }
            } catch (JSONException e) {
                found = false;
            }
        }

        return found;
    }

    @Override
    public int getItemCount() {
        // A null items array shows as an empty list.
        return items != null ? items.length : 0;
    }

    /**
     * Called when a row's image has loaded. Out-of-range positions and adapters without items are
     * ignored.
     */
    private void markImageLoaded(int position) {
        // Fires onAllImagesLoaded whenever every bound position is also loaded, which can be on
        // more than one call; positions never bound are ignored. For example, with 3 items where
        // rows 0 and 1 are bound and row 0 is loaded, loading row 1 fires it even though row 2 has
        // not been seen.
        if(loaded != null && bound != null) {
            // Lock order is loaded, then bound. Code that takes both must use the same order.
            synchronized (loaded) {
                synchronized (bound) {
                    // mark
                    if (position >= 0 && position < loaded.length && position < bound.length) {
                        loaded[position] = true;
                        boolean allLoaded = true;
                        for (int i = 0; i < bound.length; i++) {
                            if (bound[i] && !loaded[i]) {
                                allLoaded = false;
                                break;
                            }
                        }

                        if (allLoaded && listener != null) {
                            listener.onAllImagesLoaded();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every holder this adapter creates is a BaseViewHolder, so the cast holds for its own
        // holders.
        bindViewHolder((BaseViewHolder)holder, position);
    }

    @Override
    public int getItemViewType(int position) {
        return viewType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The viewType given here is the value getItemViewType returned, which is always the
        // adapter's viewType.
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Holders are destroyed when RecyclerView recycles them, and bindData sets them up again
        // when they are reused.
        recycleViewHolder((BaseViewHolder)holder);
    }

    public BaseViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        // setup item from existing layout; 1 is the list layout, 0 the grid layout
        BaseViewHolder holder = null;
        if (viewType == 1) {
            View v = inflater.inflate(R.layout.media_image_list_view_holder, parent, false);
            holder = new MediaImageListViewHolder(v);
        } else if (viewType == 0) {
            View v = inflater.inflate(R.layout.media_image_grid_view_holder, parent, false);
            // Grid holders get thumbSize to size their thumbnail.
            holder = new MediaImageGridViewHolder(v, thumbSize);
        }

        return holder;
    }

    /**
     * Matches on refID and replaces only the first match; if no item has that refID, nothing
     * changes.
     */
    public void updateItem(UnifiedListItem item) {
        if (item != null) {
            final long itemRefID = item.refID;
            final int count = items.length;
            for (int pos = 0; pos < count; pos++) {
                if (items[pos].refID == itemRefID) {
                    items[pos] = item;
                    notifyItemChanged(pos);
                    break;
                }
            }
        }
    }

    public void recycleViewHolder(BaseViewHolder holder) {
        if(holder != null) {
            holder.destroy();
        }
    }

    /**
     * Marks the position bound, binds the holder, applies any known coloring to grid holders, and
     * for a missing coloring submits a ColoringTask.
     */
    public void bindViewHolder(BaseViewHolder holder, int position) {
        // stop now if no items
        if (items != null && items.length > 0) {
            // see if in the last row
            boolean isLastRow = false;
            // Finds how many items sit in the last row. With 10 items and 3 columns, 10 % 3 = 1,
            // so only position 9 is in the last row; with 9 items the remainder 0 becomes 3, so
            // positions 6 to 8 are. A columnCount of 0 or less never marks a last row.
            if (columnCount > 0) {
                int rowStart = items.length % columnCount;
                rowStart = rowStart == 0 ? columnCount : rowStart;
                isLastRow = position >= items.length - rowStart;
            }

            // save marked as
            if(position >= 0 && position < bound.length) {
                // Marking bound here, before the image can load, makes markImageLoaded wait for
                // this row.
                synchronized (bound) {
                    bound[position] = true;
                }
            }

            // queue up
            boolean needsColoring = false;
            // List holders never receive a coloring; for them the only effect is that a missing
            // coloring is still requested and cached.
            if(holder instanceof MediaImageListViewHolder) {
                // call bind data and update existing entry data
                MediaImageListViewHolder h = (MediaImageListViewHolder) holder;
                h.bindData(context, imageLoader, position, items[position], isLastRow, viewHolderListener);
                needsColoring = colorings != null && colorings[position] == null;
            } else if(holder instanceof MediaImageGridViewHolder) {
                // call bind data and update existing entry data, apply existing coloring
                MediaImageGridViewHolder h = (MediaImageGridViewHolder) holder;
                h.bindData(imageLoader, position, items[position], isLastRow, viewHolderListener);

                // apply coloring
                if(colorings != null) {
                    synchronized (colorings) {
                        // With no GalleryCallback, grid rows neither apply nor request a coloring.
                        if(position >= 0 && position < colorings.length && listener != null) {
                            if(colorings[position] != null) {
                                final Resources res = context.getResources();
                                h.assignColoring(res, colorings[position].primaryColor, colorings[position].lightText);
                            } else {
                                // see if can handle image thumbnail
                                needsColoring = true;
                            }
                        }
                    }
                }
            }

            // colorings[position] stays null until the task reports back, so binding the same
            // position again before then submits another task.
            if(needsColoring) {
                synchronized (colorings) {
                    if (position >= 0 && position < colorings.length && listener != null) {
                        // create item
                        ItemColoring c = new ItemColoring();
                        // A null or empty displayImage makes ColoringTask fall back to the theme's
                        // blue-grey colors.
                        c.imageUrl = items[position].displayImage;
                        c.position = position;

                        // restart if needed
                        if (executor.isShutdown()) {
                            executor = Executors.newFixedThreadPool(4);
                        }

                        // generate cache and json if needed
                        if(cache == null) {
                            // Created on first need and shared by every later ColoringTask and
                            // CacheSaveTask.
                            cache = new CacheStore(context, "gallery", true, (byte) 0);
                        }

                        if(cacheJson == null) {
                            // Loads the stored JSON once; a missing or empty value starts from an
                            // empty object, so later key lookups simply find nothing.
                            cacheJson = cache.getString("icp", true);
                            if(cacheJson == null || cacheJson.length() == 0) {
                                cacheJson = "{}";
                            }
                        }

                        // run
                        executor.submit(new ColoringTask(context, handler, cache, cacheJson, c, coloringListener));
                    }
                }
            }
        }
    }

    private interface CacheLoadListener {
        void onSaveFinished(JSONObject json, CacheStore c);
    }

    /**
     * Adds a per-row image-loaded event to the base holder events; the adapter's implementation
     * feeds it to markImageLoaded.
     */
    public interface ViewHolderListener extends BaseViewHolder.SingleViewHolderEventListener {
        void onItemImageLoaded(int position);
    }

    private interface ColoringListener {
        void onColoringLoaded(ItemColoring item);
    }

    /**
     * Adds each coloring to the JSON under its image key and writes the whole object under "icp".
     * It then posts the result back to the handler thread. Any exception skips the write notice
     * and posts the callback with null values instead.
     */
    private static final class CacheSaveTask implements Runnable {
        private final CacheStore cache;
        private final JSONObject json;
        private final ArrayList<ItemColoring> list;
        private final Handler handler;
        private final CacheLoadListener listener;

        public CacheSaveTask(CacheStore cache, Handler handler, JSONObject json, ArrayList<ItemColoring> list, CacheLoadListener listener) {
            this.cache = cache;
            this.json = json;
            this.list = list;
            this.handler = handler;
            this.listener = listener;
        }

        @Override
        public void run() {
            if(cache != null && json != null && list != null) {
                try {
                    JSONObject obj;
                    ItemColoring col;
                    ThumbnailCache.PaletteInfo info;
                    final int count = list.size();
                    for(int i = 0; i < count; i++) {
                        col = list.get(i);
                        if(col != null) {
                            // setup info
                            info = new ThumbnailCache.PaletteInfo();
                            // Maps the coloring onto PaletteInfo: average from primaryColor,
                            // iconBase 0 for light text and 1 otherwise, primary from statusColor;
                            // ColoringTask reads them back the same way.
                            info.position = 1;
                            info.average = col.primaryColor;
                            info.iconBase = col.lightText ? (byte) 0 : (byte) 1;
                            info.primary = col.statusColor;

                            // convert to json for saving
                            obj = ThumbnailCache.toJson(info);

                            // save
                            json.put(col.imageUrl + "_" + Byte.toString((byte) 1), obj);
                        }
                    }

                    // update disk storage and then notify of it finishing too
                    cache.putString("icp", json.toString());

                    // notify success
                    if(handler != null) {
                        // Posts the same json object that was written, so the adapter's cacheJson
                        // matches what is stored.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(listener != null) {
                                    listener.onSaveFinished(json, cache);
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    // error saving
                    if(handler != null) {
                        // Any failure, including in building or putting the JSON, posts nulls so
                        // the adapter clears saveTask and a later coloring can start a new save.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(listener != null) {
                                    listener.onSaveFinished(null, null);
                                }
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Fills one ItemColoring on a pool thread, writing into the object that was submitted, then
     * posts it to the handler thread; with a null context nothing is posted and the position stays
     * uncolored.
     */
    private static class ColoringTask implements Runnable {
        private final ColoringListener listener;
        private final ItemColoring item;
        private final Context context;
        private final CacheStore cache;
        private final String json;
        private final Handler handler;

        public ColoringTask(Context context, Handler handler, CacheStore cache, String json, ItemColoring item, ColoringListener listener) {
            this.context = context;
            this.handler = handler;
            this.cache = cache;
            this.json = json;
            this.item = item;
            this.listener = listener;
        }

        @Override
        public void run() {
            if(context != null) {
                // pull coloring from image if available
                if(item.imageUrl != null && item.imageUrl.length() > 0) {
                    // Looks the image up in the JSON snapshot taken at submit time; when info is
                    // null, the item keeps its default zero colors and lightText stays false.
                    ThumbnailCache.PaletteInfo info = ThumbnailCache.getOrCreateInfo(context, cache, json, item.imageUrl, (byte) 1, false);
                    if(info != null) {
                        item.primaryColor = info.average;
                        // iconBase 0 means light text, the inverse of the mapping CacheSaveTask
                        // uses when saving.
                        item.lightText = info.iconBase == 0;
                        item.statusColor = info.primary;
                    }
                } else {
                    // use material theme colors
                    final Resources res = context.getResources();
                    // Items without an image get fixed theme colors, which still count as a
                    // coloring and are saved under the key for their null or empty URL only if
                    // imageUrl is non-null.
                    item.primaryColor = ViewHelper.getColorCompat(res, R.color.primary_blue_grey);
                    item.statusColor = ViewHelper.getColorCompat(res, R.color.status_blue_grey);
                    item.lightText = false;
                }

                if(handler != null) {
                    // Posting moves the result to the handler thread, where coloringListener
                    // touches colorings and calls notifyItemChanged.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(listener != null) {
                                listener.onColoringLoaded(item);
                            }
                        }
                    });
                }
            }
        }
    }

    public static final class ItemColoring {
        public String imageUrl;
        /**
         * Index into items and colorings; coloringListener ignores a result whose position is out
         * of range.
         */
        public int position;

        /**
         * Color ints as returned by ViewHelper.getColorCompat or taken from the cached
         * PaletteInfo.
         */
        public int primaryColor;
        public int statusColor;
        public boolean lightText;
    }

    public interface GalleryCallback {
        void onPrimaryAction(int position);
        void onSecondaryAction(int position);
        void onItemTapped(int position, ItemColoring coloring);
        /**
         * Called from markImageLoaded each time an image load leaves no bound row still waiting,
         * so it may be called more than once.
         */
        void onAllImagesLoaded();
    }
}
