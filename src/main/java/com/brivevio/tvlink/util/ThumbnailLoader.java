package com.brivevio.tvlink.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Handler;
import android.provider.MediaStore;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.cache.CacheStore;
import com.brivevio.tvlink.ui.ImageLoader;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Take an image.  Create a thumbnail with a color object, thumbnail, colors, swatch, etc
 * that can be used to style the view.
 * <p>
 * It uses a cache store to keep track of any cached items ensuring it doesn't have to re-create
 * the same items during reloads.
 */
@SuppressWarnings({"WeakerAccess", "unused", "FieldCanBeLocal"})
public class ThumbnailLoader {

    //params for processing
    private final byte thumbnailType;
    private final long referenceId;
    private final int widthPx;
    private final int heightPx;
    private final ResultListener resultListener;
    private final Context context;
    private final Handler handler;
    // Names the cache store, fsc_ followed by this value. The constructor always overwrites the
    // default.
    private String cacheId = "und";
    // Passes the task result on to the public listener; with no listener the result is dropped.
    private final InfoCallback callback = new InfoCallback() {
        @Override
        public void onInfoLoaded(ThumbnailInfo results) {
            if (resultListener != null) {
                resultListener.onResult(results);
            }
        }
    };

    /**
     * Callback for return results
     */
    public interface ResultListener {
        void onResult(ThumbnailInfo results);
    }

    /**
     * interface for return results of the load
     */
    private interface InfoCallback {
        void onInfoLoaded(ThumbnailInfo results);
    }

    /**
     * default constructor
     */
    public ThumbnailLoader(
            Context context,
            Handler handler, //handler the results are posted to
            byte thumbnailType,
            ResultListener resultListener,
            String cacheId,
            long referenceId,
            int[] bounds) {
        this.context = context;
        this.handler = handler;
        this.cacheId = cacheId;
        this.thumbnailType = thumbnailType;
        // bounds needs at least two entries. Index 0 is the scaling size in landscape and index 1
        // the size in portrait.
        this.widthPx = bounds[0];
        this.heightPx = bounds[1];
        this.resultListener = resultListener;
        this.referenceId = referenceId;
    }

    /**
     * This method parses the info result for data from the store
     *
     * @param info Converts JSON to result
     */
    private static ThumbnailInfo parseInfo(Resources r, String info) {
        // Every key written by serializeInfo must be present. A missing or mistyped key makes the
        // whole entry unusable, null is returned, and the caller processes the image again.
        ThumbnailInfo cacheInfo;
        try {

            //register json object and info item
            JSONObject top = new JSONObject(info);
            cacheInfo = new ThumbnailInfo();

            //assign the image path
            cacheInfo.imagePath = top.getString("imagePath");

            //assign whether or not the image is large enough
            cacheInfo.isLargeEnough = top.getBoolean("imageIsLargeEnough");

            //assign the averages
            cacheInfo.topAverage = top.getInt("topAverage");
            cacheInfo.bottomAverage = top.getInt("bottomAverage");

            //assign the swatches
            cacheInfo.topSwatch = new ThumbnailCache.PaletteInfo();
            cacheInfo.topSwatch.primary = top.getInt("top_primary");
            cacheInfo.topSwatch.average = top.getInt("top_average");
            cacheInfo.topSwatch.group = (byte) top.getInt("top_group");
            cacheInfo.topSwatch.iconBase = (byte) top.getInt("top_iconBase");
            cacheInfo.topSwatch.position = (byte) top.getInt("top_position");
            cacheInfo.bottomSwatch = new ThumbnailCache.PaletteInfo();
            cacheInfo.bottomSwatch.primary = top.getInt("bottom_primary");
            cacheInfo.bottomSwatch.average = top.getInt("bottom_average");
            cacheInfo.bottomSwatch.group = (byte) top.getInt("bottom_group");
            cacheInfo.bottomSwatch.iconBase = (byte) top.getInt("bottom_iconBase");
            // colorSet is not stored; it is rebuilt from the bottom swatch group on every read.
            cacheInfo.bottomSwatch.position = (byte) top.getInt("bottom_position");

            //assign the schemes
            cacheInfo.colorSet = ThumbnailCache.paletteFor(r, cacheInfo.bottomSwatch.group);

            //assign the reference id
            cacheInfo.referenceId = top.getLong("referenceID");

            //set we loaded from cache
            cacheInfo.fromCache = true;

            //invalid json gives no result
        } catch (JSONException json) {
            cacheInfo = null;
        }
        return cacheInfo;
    }

    /**
     * Serialize the ThumbnailInfo as a JSON object and return as a string
     *
     * @param info The object to serialize
     * @return A valid instance of the info object as a string
     */
    private static String serializeInfo(ThumbnailInfo info) {
        // Keys must match those read in parseInfo. Both swatches must be set; any failure, a
        // missing swatch included, yields null instead of a string.
        String infoStr = null;
        try {
            JSONObject top = new JSONObject();
            top.put("imagePath", info.imagePath);
            top.put("imageIsLargeEnough", info.isLargeEnough);
            top.put("topAverage", info.topAverage);
            top.put("bottomAverage", info.bottomAverage);
            top.put("top_primary", info.topSwatch.primary);
            top.put("top_average", info.topSwatch.average);
            top.put("top_group", info.topSwatch.group);
            top.put("top_iconBase", info.topSwatch.iconBase);
            top.put("top_position", info.topSwatch.position);
            top.put("bottom_primary", info.bottomSwatch.primary);
            top.put("bottom_average", info.bottomSwatch.average);
            top.put("bottom_group", info.bottomSwatch.group);
            top.put("bottom_iconBase", info.bottomSwatch.iconBase);
            top.put("bottom_position", info.bottomSwatch.position);
            top.put("referenceID", info.referenceId);
            infoStr = top.toString();
        } catch (Exception web) {
            //nothing, we could not serialize the info
        }
        return infoStr;
    }

    /**
     * This method requests a thumbnail for the specified imagepath.
     *
     * @param imagePath The path of the image we wish to extract the metadata from
     */
    public void requestThumbnail(String imagePath) {

        //new instance of our dat store
        CacheStore cacheStore = new CacheStore(context, "fsc_" + cacheId, true, (byte) 0);

        //media info
        ThumbnailInfo cachedInfo = null;

        //generate the key
        String cacheKey = "ppc_" + Integer.toString(imagePath.hashCode());

        //result from whether or not the key was in the cache
        boolean found = false;

        //if we get a non-null response from the cache store
        if (cacheStore.getString(cacheKey, true) != null) {
            // The key must be built exactly as ThumbnailTask builds it when saving: ppc_ plus the
            // path's hashCode. Paths with equal hash codes therefore share one entry. A failure
            // reading or parsing the entry counts as a miss.
            try {

                //fetch the json from the store
                String json = cacheStore.getString(cacheKey, true);

                //if valid
                if (json != null && json.length() > 0) {

                    //assign the parsed item
                    cachedInfo = parseInfo(context.getResources(), json);

                    //see if we have an item set to true
                    found = cachedInfo != null;

                }
            } catch (Exception ex) {
                //nothing we will touch it if this fails
                found = false;
            }
        }

        //if we dont have a cached item
        if (!found) {

            //create a new media info
            cachedInfo = new ThumbnailInfo();

            //assign the image path
            cachedInfo.imagePath = imagePath;

            //start loading the item
            startLoading(cachedInfo, false);

        } else {

            //we have cached data, the bitmap is still loaded
            startLoading(cachedInfo, true);
        }
    }

    /**
     * This method starts processing an image
     *
     * @param info The info we are looking to get the thumbnail for
     */
    private void startLoading(ThumbnailInfo info, boolean cacheItem) {
        //assign the referenceId and cache item values
        info.referenceId = referenceId;
        // The stored reference id is replaced by this loader's, so results carry the current
        // request's id. With cacheItem true the task still decodes the bitmap to set
        // isLargeEnough, but it skips the color computation.
        info.fromCache = cacheItem;

        ThumbnailTask task = new ThumbnailTask(context, handler,
                new ImageLoader(context, false), info, thumbnailType, widthPx, heightPx,
                cacheId, callback);
        // Each request runs on its own single-thread executor, and the result comes back through
        // the handler.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(task);
        executor.shutdown();
    }

    /**
     * This method creates a placeholder for some image we wish to display but that we never
     * want to actually pull an image for.
     *
     * @param path The path that we are placeholding
     */
    public void createPlaceholder(String path) {

        //create the info item
        ThumbnailInfo info = new ThumbnailInfo();
        // Runs synchronously on the caller's thread. It loads no image and writes nothing to the
        // cache.
        info.referenceId = referenceId;
        info.imagePath = path;

        // set the average color's for the background
        Resources r = context.getResources();
        info.topAverage = ViewHelper.getColorCompat(r, android.R.color.transparent);
        info.bottomAverage = ViewHelper.getColorCompat(r, android.R.color.transparent);

        //set the top swatch's icon base/colors
        info.topSwatch = ThumbnailCache.closestPalette(ViewHelper.getColorCompat(r, R.color.primary_grey));
        // Icon base 1 on the top swatch, as in the failed-load path of ThumbnailTask.
        info.topSwatch.iconBase = 1;
        info.bottomSwatch = ThumbnailCache.closestPalette(ViewHelper.getColorCompat(r, R.color.primary_grey));

        //grab the scheme
        info.colorSet = ThumbnailCache.paletteFor(context.getResources(), (byte) 17);

        //notify
        if (resultListener != null) {
            resultListener.onResult(info);
        }
    }

    /**
     * Information that is derived from the image
     */
    public static final class ThumbnailInfo {

        //whether the image is large enough
        public boolean isLargeEnough;

        //the image path
        public String imagePath;

        //whether the image was loaded from the cache
        public boolean fromCache = false;

        //the top/bottom swatches color schemes
        public ThumbnailCache.PaletteInfo topSwatch;
        public ThumbnailCache.PaletteInfo bottomSwatch;
        public ThumbnailCache.ColorScheme colorSet;

        //averages
        public int topAverage;
        public int bottomAverage;

        //reference id of the request
        public long referenceId;
    }

    /**
     * Task that runs loading processes related to color computation
     */
    private static final class ThumbnailTask implements Runnable {

        //params
        private final Context context;
        private final InfoCallback callback;
        private final ImageLoader imageLoader;
        private final ThumbnailInfo info;
        private final byte type;
        private final Handler handler;
        private final String cacheId;
        private final int landscapeSize;
        private final int portraitSize;

        /**
         * Default constructor
         *
         * @param context      The context to load in
         * @param handler      The handler the result is posted to
         * @param info         The info that we are providing
         * @param imageLoader  The image loader we are using for images
         * @param type         The type of thumbnail we are to load
         * @param landscapeBox The landscape box size for the image
         * @param portraitBox  The portrait box size for the image
         * @param cacheId      Names the cache store, fsc_ followed by this value
         * @param callback     Callback for the results of this object
         */
        public ThumbnailTask(Context context, Handler handler, ImageLoader imageLoader,
                             ThumbnailInfo info, byte type, int landscapeBox,
                             int portraitBox, String cacheId, InfoCallback callback) {
            this.context = context;
            this.handler = handler;
            this.imageLoader = imageLoader;
            this.info = info;
            this.type = type;
            this.landscapeSize = landscapeBox;
            this.portraitSize = portraitBox;
            this.cacheId = cacheId;
            this.callback = callback;
        }

        @Override
        public void run() {

            // In both branches the result reaches the listener only through handler; with a null
            // handler nothing is delivered. With no info, context or loader, the listener gets
            // null.
            if (info != null && context != null && imageLoader != null) {

                //check if in landscape, we grab the corresponding bitmap based on that
                Resources res = context.getResources();
                // Orientation is read when the task runs, not when the thumbnail was requested.
                boolean usingLandscape = res.getConfiguration()
                        .orientation == Configuration.ORIENTATION_LANDSCAPE;

                //get the bitmap
                Bitmap bitmap;
                // For type 2, imagePath must hold a decimal media store id, because it is parsed
                // with Long.parseLong.
                if (type == 2) {

                    //type 2 holds a media store video id, load its video frame
                    bitmap = MediaStore.Video.Thumbnails
                            .getThumbnail(context.getContentResolver(),
                                    Long.parseLong(info.imagePath),
                                    MediaStore.Video.Thumbnails.MINI_KIND,
                                    null);

                } else {

                    //load as a bitmap the image from a url into a corresponding size
                    bitmap = imageLoader.getScaledBitmap(info.imagePath,
                            usingLandscape ? landscapeSize : portraitSize);

                }

                //the image was not null
                if (bitmap != null) {

                    //compute width and height
                    int width = bitmap.getWidth();
                    // In landscape only the height is checked, otherwise only the width. Any
                    // bitmap with at least one pixel on that side passes.
                    int height = bitmap.getHeight();

                    //check dimensions against the orientation
                    info.isLargeEnough = usingLandscape ? height >= 1 : width >= 1;

                    //if this was not cached we have to get our info
                    if (!info.fromCache) {

                        //get the averages
                        info.topAverage = ThumbnailCache.computeAverageColor(context, bitmap,
                                (byte) 0, cacheId, info.imagePath);
                        // Argument 0 feeds the top values and 1 the bottom ones.
                        info.topSwatch = ThumbnailCache.closestPalette(info.topAverage);

                        //get the averages
                        info.bottomAverage = ThumbnailCache.computeAverageColor(context, bitmap,
                                (byte) 1, cacheId, info.imagePath);
                        info.bottomSwatch = ThumbnailCache.closestPalette(info.bottomAverage);

                        //grab the schemes
                        info.colorSet = ThumbnailCache.paletteFor(context.getResources(),
                                info.bottomSwatch.group);
                    }

                } else {

                    // No bitmap: grey defaults and palette group 17. imagePath is cleared, so
                    // nothing is cached and a later request for the same path tries the load
                    // again.
                    info.topAverage = ViewHelper.getColorCompat(res, R.color.primary_grey);
                    info.bottomAverage = info.topAverage;
                    info.topSwatch = ThumbnailCache.closestPalette(info.topAverage);
                    info.bottomSwatch = ThumbnailCache.closestPalette(info.topAverage);
                    info.colorSet = ThumbnailCache.paletteFor(context.getResources(),
                            (byte) 17);
                    info.topSwatch.iconBase = 1;
                    info.imagePath = null;
                }

                //serialize the info.
                if (info.imagePath != null) {

                    //create the info to save into the cache.
                    //key for referencing the average
                    String cacheKey = "ppc_" + Integer.toString(info.imagePath.hashCode());

                    //new instance of our dat store
                    CacheStore cacheStore = new CacheStore(context, "fsc_" + cacheId, true, (byte) 0);

                    //put string
                    cacheStore.putString(cacheKey, ThumbnailLoader.serializeInfo(info));
                }

                //recycle the bitmap
                if (bitmap != null) {
                    try {
                        // Only colors are kept from the bitmap, so it is released before the
                        // result is posted.
                        bitmap.recycle();
                    } catch (Exception ex) {
                        //nothing
                    }
                }

                //notify the event
                if (handler != null) {
                    //post
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            //fire callback
                            if (callback != null) {
                                callback.onInfoLoaded(info);
                            }
                        }
                    });
                }

            } else {

                //notify the event
                if (handler != null) {
                    //post
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            //fire callback
                            if (callback != null) {
                                callback.onInfoLoaded(null);
                            }
                        }
                    });
                }
            }
        }
    }
}
