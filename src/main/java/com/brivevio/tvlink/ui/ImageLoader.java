/*
 * Loads bitmaps for ImageViews from a local path, a cache file or an HTTP download, downsampled so
 * each side stays near a target size. DisplayImage records which URL each view last asked for and
 * serves a memory cache hit at once. Otherwise it submits a SingleImageLoader to a fixed pool,
 * which fetches and decodes the image, stores the bitmap and posts a BitmapDisplayer to the
 * handler; the displayer applies the bitmap only if the view still wants that URL. DisplayImageSet
 * instead loads a whole array in parallel and posts one MultiBitmapDisplay once every entry has
 * finished. shutdown drops the cache, which invalidated reports and DisplayImage checks before
 * doing anything.
 */
package com.brivevio.tvlink.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.ImageView;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.util.ColorUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {

    // Inner classes
    public static final class ImageToLoad {
        public final String url;
        public final ImageView imageView;
        public final OnImageLoadedListener loadListener;
        public Bitmap bmp;
        public final boolean fadeIn;

        public ImageToLoad(String url, ImageView imageView, OnImageLoadedListener loadListener, boolean fadeIn) {
            this.url = url;
            this.imageView = imageView;
            this.loadListener = loadListener;
            this.fadeIn = fadeIn;
        }
    }


    /**
     * Receives the outcome of a request. Failures arrive as (null, null), and a request without a
     * view gets a null view together with the loaded bitmap.
     */
    public interface OnImageLoadedListener {
        public void onImageLoaded(ImageView imageView, Bitmap bitmap);
    }

    // Static constants
    private static final int THREAD_COUNT = 5;
    private static final int stub_id = R.drawable.trans;
    /**
     * Once cleared by dontSetStub it stays false for the loader's lifetime, since nothing sets it
     * back.
     */
    private boolean setStub = true;

    // Non-static members
    private final Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    private ExecutorService threadPool;
    private final boolean useMemoryCache;
    /**
     * Created on the constructing thread, so the loader must be built on a thread with a Looper,
     * and posted displays run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Square side in pixels forced onto each view's layout params. The constructors that omit it
     * pass -1, which leaves the layout alone.
     */
    private int sizeTo = 0;
    /**
     * Target side for downsampling by the instance decodeFile. Each DisplayImage call overwrites
     * it, and DisplayImageSet resets it to 120.
     */
    private int REQUIRED_SIZE = 120;
    private UnifiedListCache uniCache;
    /**
     * getExternalCacheDir may return null when external storage is unavailable; a null here stops
     * a worker from rebuilding the cache after shutdown.
     */
    private final File cacheDir;
    private final ExtendedApp.AnimationConfig ANIM;

    public ImageLoader(Context context) {
        this(context, -1, true);
    }

    public ImageLoader(Context context, boolean useMemoryCache) {
        this(context, -1, useMemoryCache);
    }

    public ImageLoader(Context context, int sizeTo, boolean useMemoryCache) {
        cacheDir = context.getExternalCacheDir();
        uniCache = new UnifiedListCache(cacheDir);
        threadPool = Executors.newFixedThreadPool(THREAD_COUNT);
        this.sizeTo = sizeTo;
        this.useMemoryCache = useMemoryCache;
        // Requires the application object to be an ExtendedApp, or the cast fails.
        ANIM = ((ExtendedApp)(context.getApplicationContext())).getScreenConfig(context);
    }

    /**
     * Prior to loading an image, this can be called to ensure the loader does not set
     * the stub image.
     */
    public void dontSetStub() {
        this.setStub = false;
    }

    /**
     * Stops the pool from accepting new tasks but lets already queued ones run, and those workers
     * may rebuild the cache and pool. Nulling the cache makes invalidated return true and
     * DisplayImage fail fast.
     */
    public void shutdown() {
        if (threadPool != null)
            threadPool.shutdown();

        if (uniCache != null)
            uniCache.memoryClear();

        uniCache = null;
    }

    public boolean invalidated() {
        return uniCache == null;
    }

    public void DisplayImage(String url, ImageView imageView, boolean fadeIn) {
        DisplayImage(url, imageView, -1, null, fadeIn);
    }

    public void DisplayImage(String url, ImageView imageView, int size, boolean fadeIn) {
        DisplayImage(url, imageView, size, null, fadeIn);
    }

    public void DisplayImage(String url, ImageView imageView, OnImageLoadedListener listener, boolean fadeIn) {
        DisplayImage(url, imageView, -1, listener, fadeIn);
    }

    public void DisplayImage(String url, ImageView imageView, int size, OnImageLoadedListener listener, boolean fadeIn) {
        // A non-positive size, such as the -1 passed by the shorter overloads, falls back to 120.
        REQUIRED_SIZE = size <= 0 ? 120 : size;

        // After shutdown the cache is null, so requests are refused and the listener gets (null,
        // null).
        if (imageViews == null || uniCache == null || imageView == null) {
            handleFailure(listener);
            return;
        }

        // An empty or null URL clears the view to the transparent stub rather than leaving a
        // recycled view's old image.
        if (url == null || url.length() <= 0) {
            if (setStub)
                imageView.setImageResource(R.drawable.trans);

            handleFailure(listener);
            return;
        }

        // Recorded before queuing so the worker's reuse check sees this URL as the current one. A
        // later call for the same view replaces it and makes this load stale.
        imageViews.put(imageView, url);
        // A memory hit is applied synchronously on the caller's thread, with no worker involved.
        Bitmap bmp = (useMemoryCache) ? uniCache.getImage(url) : null;

        if (bmp != null)
            set(imageView, bmp, listener, fadeIn);
        else {
            queuePhoto(url, imageView, listener, fadeIn);

            // The stub shows until the worker's BitmapDisplayer replaces it.
            if (setStub)
                imageView.setImageResource(R.drawable.trans);
        }
    }

    private void handleFailure(OnImageLoadedListener listener) {
        if (listener != null)
            listener.onImageLoaded(null, null);
    }

    /**
     * Forces the square size when sizeTo is positive, shows the bitmap, and optionally fades it
     * from alpha 0 to 1 over the short animation time. It then hands the view and bitmap to the
     * listener.
     */
    private void set(ImageView view, Bitmap bmp, OnImageLoadedListener listener, boolean fadeIn) {
        if (view == null || bmp == null) {
            handleFailure(listener);
        } else {
            if (sizeTo > 0) {
                view.getLayoutParams().width = sizeTo;
                view.getLayoutParams().height = sizeTo;
            }

            view.setImageBitmap(bmp);

            if (fadeIn) {
                Animations.alpha(view, 0.0f, 1.0f, null, ANIM.shortAnimTime, ANIM);
            }
        }

        if (listener != null)
            listener.onImageLoaded(view, bmp);
    }

    private void queuePhoto(String url, ImageView imageView, OnImageLoadedListener listener, boolean fadeIn) {
        ImageToLoad imgToLoad = new ImageToLoad(url, imageView, listener, fadeIn);

        // A pool stopped by shutdown is replaced with a new fixed pool before submitting.
        if (threadPool != null) {
            if (threadPool.isShutdown())
                threadPool = Executors.newFixedThreadPool(THREAD_COUNT);

            threadPool.submit(new SingleImageLoader(imgToLoad));
        } else {
            handleFailure(listener);
        }
    }

    /**
     * Tries the URL as a local file path first. Otherwise it decodes the cache file kept for this
     * URL, and only if that yields nothing does it download into that same file and decode the
     * result. Decoding uses REQUIRED_SIZE as last set by a display call.
     */
    private Bitmap getBitmap(String url) {
        File f = new File(url);
        Bitmap b;

        if (f.exists()) {
            b = decodeFile(f);
        } else {
            f = uniCache.getFile(url);
            b = decodeFile(f);

            if (b == null) {
                try {
                    f = downloadImage(url, f);

                    if (f != null)
                        return decodeFile(f);
                } catch (Throwable ignored) {
                    // Any failure yields null. On out-of-memory the memory cache is also emptied
                    // to release bitmaps for later loads.
                    if (ignored instanceof OutOfMemoryError && useMemoryCache) {
                        uniCache.memoryClear();
                    }

                    b = null;
                }
            }
        }

        return b;
    }

    /**
     * Same lookup order without a loader instance: the cache file is named by the URL's hashCode
     * inside tempDir, and the target size is fixed at 120.
     */
    public static Bitmap getBitmap(File tempDir, String url) {
        File f = new File(url);
        Bitmap b;

        if (f.exists()) {
            b = decodeFile(f, 120);
        } else {
            f = new File(tempDir, String.valueOf(url.hashCode()));
            b = decodeFile(f, 120);

            if (b == null) {
                try {
                    f = downloadImage(url, f);

                    if (f != null)
                        return decodeFile(f, 120);
                } catch (Throwable ignored) {
                    b = null;
                }
            }
        }

        return b;
    }

    /**
     * Like getBitmap but with an explicit target size. The cache key gets an _fs suffix, so this
     * copy is looked up under a different key than getBitmap's for the same URL.
     */
    public Bitmap getScaledBitmap(String url, int requiredSize) {
        File f = new File(url);
        Bitmap b;

        if (f.exists()) {
            b = decodeFile(f, requiredSize);
        } else {
            f = uniCache.getFile(url + "_fs");
            b = decodeFile(f, requiredSize);

            if (b == null) {
                try {
                    f = downloadImage(url, f);

                    if (f != null)
                        return decodeFile(f, requiredSize);
                } catch (Throwable ignored) {
                    if (ignored instanceof OutOfMemoryError && useMemoryCache)
                        uniCache.memoryClear();

                    b = null;
                }
            }
        }

        return b;
    }

    /**
     * Fetches the URL with 20 second connect and read timeouts, following redirects, and streams
     * the body into a .part file beside f. Returns f on success and null on any failure, including
     * a failed rename.
     */
    public static File downloadImage(String url, File f) {
        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;
        // The download takes f's name only once complete, so an interrupted one is never taken
        // for a cached file.
        File part = new File(f.getPath() + ".part");

        try {
            connection = (HttpURLConnection)(new URL(url).openConnection());

            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            connection.setInstanceFollowRedirects(true);

            input = connection.getInputStream();
            output = new FileOutputStream(part);
            ColorUtils.copyStream(input, output);

            output.close();
            output = null;
            if (!part.renameTo(f)) {
                f = null;
            }
        } catch (Throwable ignored) {
            // Only a partly written file is deleted here; if the failure came before the output
            // stream opened, there is nothing to remove.
            if (output != null) {
                try { output.close(); } catch (Throwable e) {}
                part.delete();
            }

            f = null;
        } finally {
            // Input and connection are released on every path, success or not.
            if (input != null) {
                try { input.close(); } catch (Throwable e) {}
            }

            if (connection != null)
                connection.disconnect();
        }

        return f;
    }

    /**
     * Makes two passes over the file: the first reads only the image bounds, and the second
     * decodes with a power-of-two sample size. Returns null if the file is missing or cannot be
     * read.
     */
    public static Bitmap decodeFile(File f, int requiredSize) {
        Bitmap result;
        FileInputStream stream = null;

        try {
            int scale = 1;
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            stream = new FileInputStream(f);

            // inJustDecodeBounds fills outWidth and outHeight without allocating pixels. The
            // stream is then reopened because this pass consumed it.
            BitmapFactory.decodeStream(stream, null, o);
            stream.close();

            int width_tmp = o.outWidth;
            int height_tmp = o.outHeight;

            // Halves while both halves would still be at least requiredSize, so both decoded sides
            // stay at or above the target where the source allows. Example: 1000x800 with 120
            // gives 500x400, then 250x200; 125x100 would put the height under 120, so scale is 4
            // and the result is about 250x200.
            while (true) {
                if (width_tmp / 2 < requiredSize || height_tmp / 2 < requiredSize)
                    break;

                width_tmp /= 2;
                height_tmp /= 2;
                scale *= 2;
            }

            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            stream = new FileInputStream(f);
            result = BitmapFactory.decodeStream(stream, null, o2);
            stream.close();
        } catch (Throwable ignored) {
            if (stream != null) {
                try { stream.close(); } catch (Throwable e) {}
            }

            result = null;
        }

        return result;
    }

    private Bitmap decodeFile(File f) {
        return decodeFile(f, REQUIRED_SIZE);
    }

    /**
     * A request counts as stale when its view now maps to another URL or to nothing. A null
     * request is treated as stale too, so callers skip it.
     */
    private boolean imageViewReused(ImageToLoad photoToLoad) {
        if (photoToLoad == null || imageViews == null)
            return true;

        String tag = imageViews.get(photoToLoad.imageView);
        return tag == null || !tag.equals(photoToLoad.url);
    }

    /**
     * Empties both memory and files. It relies on the cache still existing, so call it before
     * shutdown.
     */
    public void clearCache() {
        uniCache.memoryClear();
        uniCache.fileClear();
    }

    /**
     * Pool task for one request. It skips work for a view already rebound, fetches the bitmap off
     * the handler's thread, and posts the display through the handler.
     */
    private class SingleImageLoader implements Runnable {
        private final ImageToLoad photoToLoad;

        public SingleImageLoader(ImageToLoad photoToLoad) {
            this.photoToLoad = photoToLoad;
        }

        @Override
        public void run() {
            try {
                if (photoToLoad.imageView != null && imageViewReused(photoToLoad))
                    return;

                Bitmap bmp = getBitmap(photoToLoad.url);

                if (bmp == null) {
                    handleFailure(photoToLoad.loadListener);
                } else {
                    // If shutdown ran while this task was queued, the cache and pool are rebuilt
                    // from cacheDir so the loader becomes usable again. With no cacheDir it stays
                    // invalidated and the request fails.
                    if (invalidated() && ImageLoader.this.cacheDir != null) {
                        ImageLoader.this.uniCache = new UnifiedListCache(ImageLoader.this.cacheDir);
                        ImageLoader.this.threadPool = Executors.newFixedThreadPool(THREAD_COUNT);
                    }

                    if (!invalidated()) {
                        if (useMemoryCache) {
                            try {
                                // A failed cache insert is ignored; the bitmap is still displayed.
                                uniCache.putImage(photoToLoad.url, bmp);
                            } catch (Exception ignored) {}
                        }

                        // Checked again because the view may have been rebound during the
                        // download; a stale result is dropped without calling the listener.
                        if (photoToLoad.imageView == null || !imageViewReused(photoToLoad)) {
                            BitmapDisplayer bd = new BitmapDisplayer(bmp, photoToLoad);
                            handler.post(bd);
                        }
                    } else {
                        handleFailure(photoToLoad.loadListener);
                    }
                }
            } catch (Throwable e) {
                // Only OutOfMemoryError reports failure; any other throwable ends the task without
                // a callback.
                if (e instanceof OutOfMemoryError) {
                    if (useMemoryCache)
                        uniCache.memoryClear();

                    handleFailure(photoToLoad.loadListener);
                }
            }
        }
    }

    /**
     * Loads the whole array as one unit: every view gets the transparent stub and its URL mapping,
     * then a single MultiImageLoader is submitted. The target size is fixed at 120 and no fade-in
     * is used.
     */
    public void DisplayImageSet(ImageToLoad[] imgToLoadSet) {
        REQUIRED_SIZE = 120;

        for (int i = 0; i < imgToLoadSet.length; i++) {
            imageViews.put(imgToLoadSet[i].imageView, imgToLoadSet[i].url);
            imgToLoadSet[i].imageView.setImageResource(R.drawable.trans);
        }

        if (threadPool != null) {
            if (threadPool.isShutdown())
                threadPool = Executors.newFixedThreadPool(THREAD_COUNT);

            threadPool.submit(new MultiImageLoader(imgToLoadSet));
        }
    }

    /**
     * Runs on the handler's thread. A request without a view just hands the bitmap to the
     * listener. Otherwise the reuse check is repeated, since the view may have been rebound
     * between posting and running.
     */
    private class BitmapDisplayer implements Runnable {
        private final ImageToLoad imageToLoad;
        private final Bitmap bitmap;

        public BitmapDisplayer(Bitmap bitmap, ImageToLoad photoToLoad) {
            this.bitmap = bitmap;
            this.imageToLoad = photoToLoad;
        }

        @Override
        public void run() {
            if (imageToLoad.imageView == null) {
                if (imageToLoad.loadListener != null)
                    imageToLoad.loadListener.onImageLoaded(null, bitmap);
            } else {
                if (!imageViewReused(imageToLoad)) {
                    if (bitmap != null) {
                        set(imageToLoad.imageView, bitmap, imageToLoad.loadListener, imageToLoad.fadeIn);
                    } else {
                        handleFailure(imageToLoad.loadListener);
                    }
                } else {
                    handleFailure(imageToLoad.loadListener);
                }
            }
        }
    }

    /**
     * Fans the set out over its own four-thread executor, one DoLoad per entry, and counts
     * completions so the display happens once, after the last one.
     */
    private class MultiImageLoader implements Runnable {
        private int loadedCount = 0;
        private final ImageToLoad[] imageSet;

        public MultiImageLoader(ImageToLoad[] imageSet) {
            this.imageSet = imageSet;
        }

        @Override
        public void run() {
            ExecutorService executor = Executors.newFixedThreadPool(4);

            for (ImageToLoad i : imageSet) {
                executor.execute(new DoLoad(i));
            }

            // shutdown only stops new submissions; the DoLoad tasks keep running, and the
            // executor's threads end when they finish.
            executor.shutdown();
        }

        /**
         * Synchronized because DoLoad tasks finish on different threads. Example: for three
         * entries the third call brings loadedCount to 3 and posts one MultiBitmapDisplay. An
         * empty array posts nothing, because no DoLoad ever calls this.
         */
        private synchronized void handleFinish() {
            loadedCount += 1;

            if (imageSet == null || loadedCount >= imageSet.length) {
                MultiBitmapDisplay display = new MultiBitmapDisplay(imageSet);
                handler.post(display);
            }
        }

        private final class DoLoad implements Runnable {
            private final ImageToLoad imageToLoad;

            public DoLoad(ImageToLoad imageToLoad) {
                this.imageToLoad = imageToLoad;
            }

            @Override
            public void run() {
                // A stale entry is skipped but still counted, so the count still reaches the array
                // length.
                if (!imageViewReused(imageToLoad))
                    imageToLoad.bmp = getBitmap(imageToLoad.url);

                handleFinish();
            }
        }
    }

    /**
     * Applies every loaded bitmap in one pass on the handler's thread, without fading. Entries
     * that became stale or got no bitmap are skipped, and their listeners are not called.
     */
    private class MultiBitmapDisplay implements Runnable {
        private final ImageToLoad[] set;

        public MultiBitmapDisplay(ImageToLoad[] set) {
            this.set = set;
        }

        @Override
        public void run() {
            for (ImageToLoad i : set) {
                if (!imageViewReused(i)) {
                    if (i.bmp != null) {
                        set(i.imageView, i.bmp, i.loadListener, false);
                    }
                }
            }
        }
    }
}
