/*
 * Backs a view pager of images, one page per entry in a path array, decoding each image on a
 * single background thread and fitting it to the current bounds. instantiateItem inflates a page
 * and either starts a load for a known path or, once per position, asks an OnItemLoadListener for
 * one, which can later be handed in through setImage. BitmapLoader decodes and rotates the file
 * off the main thread, then posts the result through the Handler to bitmapListener, which records
 * the bitmap and sizes the view. The bitmaps and views arrays, indexed by position, are shared by
 * these callbacks, resize and destroyItem, which recycles a page's bitmap when the pager drops it.
 */
package com.brivevio.tvlink.images;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.ui.Animations;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.util.ViewHelper;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageViewerAdapter extends PagerAdapter {

    /**
     * Receives a decoded bitmap together with its page's view and position; the adapter's own
     * instance is called on the Handler's thread.
     */
    public interface OnBitmapLoadedListener {
        public void onBitmapLoaded(ImageView imageView, Bitmap bitmap, int position);
    }

    /* end interface */

    public interface OnItemLoadListener {
        /**
         * Called from instantiateItem for a position whose path is null or empty, at most once per
         * position because loadRequested is set first; the given views can be passed back to
         * setImage together with a path.
         */
        public void onLoadRequested(int position, ImageView imageView, ProgressBar progressBar);
    }

    /* end interface */

    private final ExtendedApp.AnimationConfig options;
    private final LayoutInflater inflater;
    /**
     * Path per page; setImage writes into this same array, and it is also the lock for path reads
     * and writes in instantiateItem and setImage.
     */
    private final String[] paths;
    private final Context context;
    /**
     * Decoded bitmap per position, kept so resize can refit it and destroyItem can recycle it;
     * null until loaded and again after the page is destroyed.
     */
    private final Bitmap[] bitmaps;
    /**
     * Image view per live page, filled in instantiateItem and cleared in destroyItem; resize only
     * touches positions that have both a view and a bitmap.
     */
    private final ImageView[] views;
    /**
     * When true, a page just waiting for its path from the listener shows the progress bar instead
     * of the image view.
     */
    private final boolean showLoading;
    private final OnItemLoadListener loadListener;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * the adapter; BitmapLoader results are delivered there.
     */
    private final Handler handler = new Handler();
    /**
     * Stores the bitmap under its position, then fixes the view's layout size to the bitmap scaled
     * into the current width and height bounds, so a later resize can read the bitmap from the
     * array. Null views or bitmaps are ignored; a position outside the array still gets its view
     * sized but nothing is stored.
     */
    private final OnBitmapLoadedListener bitmapListener = new OnBitmapLoadedListener() {
        @Override
        public void onBitmapLoaded(final ImageView imageView, final Bitmap bitmap, final int position) {

            if (imageView != null && bitmap != null) {
                if (bitmaps != null) {
                    synchronized (bitmaps) {
                        if (position >= 0 && position < bitmaps.length) {
                            bitmaps[position] = bitmap;
                        }
                    }
                }

                int[] dimension = computeScaledSize(bitmap.getWidth(), bitmap.getHeight(), width, height);
                imageView.getLayoutParams().height = dimension[1];
                imageView.getLayoutParams().width = dimension[0];
                imageView.setImageBitmap(bitmap);
            }
        }
    }; // end bitmapListener

    /**
     * Marks positions for which the load listener has already been asked for a path.
     */
    private boolean loadRequested[];
    /**
     * Bounds that images are fitted into; half the larger one is also the decode size in
     * loadImage. Updated by resize.
     */
    private int width;
    private int height;

    /**
     * Not final because loadImage replaces it with a fresh single-thread pool once shutdown has
     * been called.
     */
    private ExecutorService executor;

    /**
     * width and height are the bounds every image is fitted into; showLoading and loadListener
     * govern pages that have no path yet.
     */
    public ImageViewerAdapter(Context context, String[] paths, int width, int height,
                              boolean showLoading, OnItemLoadListener loadListener,
                              ExtendedApp.AnimationConfig options) {
        this.context = context;
        this.paths = paths;
        this.width = width;
        this.height = height;
        this.showLoading = showLoading;
        this.loadListener = loadListener;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.options = options;

        // single worker thread: images are loaded one at a time
        this.executor = Executors.newFixedThreadPool(1);

        // With null paths the count is zero, so loadRequested stays null and no page is ever
        // instantiated that would read it.
        if (this.paths != null) {
            int count = paths.length;
            loadRequested = new boolean[count];
            for (int i = 0; i < count; i++) {
                loadRequested[i] = false;
            }

            bitmaps = new Bitmap[count];
            views = new ImageView[count];
            for (int i = 0; i < count; i++) {
                bitmaps[i] = null;
                views[i] = null;
            }
        }
        else {
            bitmaps = new Bitmap[0];
            views = new ImageView[0];
        }
    }

    /* end constructor */

    /**
     * Shuts down the image loading executor.
     */
    public void shutdown() {
        // Tasks already queued still run; a later loadImage call creates a new executor, so this
        // does not stop future loading for good.
        if (executor != null) {
            executor.shutdown();
        }
    }

    /**
     * Works out image rotation
     * @param uri path
     * @return float
     */
    private float getRotation(Uri uri) {

        // A content URI reads the media store orientation column from the first row; a file URI
        // reads the EXIF orientation tag; any other scheme, an empty cursor or a failure gives 0.
        // loadImage always passes a file URI, so it takes the EXIF branch.
        if (uri.getScheme().equals("content")) {

            String[] projection = new String[] { MediaStore.Images.ImageColumns.ORIENTATION };

            Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);

            if (cursor != null) {

                try {

                    if (cursor.moveToFirst()) {
                        return cursor.getInt(0);
                    }
                    else {
                        cursor.close();
                        return 0;
                    }

                } catch (Exception e) {
                    return 0;
                }
            }
            else {
                return 0;
            }
        }
        else if (uri.getScheme().equals("file")) {
            try {
                ExifInterface exif = new ExifInterface(uri.getPath());
                // Defaults to 1, the normal orientation, when the tag is missing, which
                // orientationToDegrees maps to 0.
                return (int) orientationToDegrees(exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1));
            } catch (IOException e) {
                return 0;
            }
        }
        else {
            return 0;
        }
    }

    /* end method */

    /**
     * Internal using only. Part of getRotation method.
     * @param orientation int
     * @return float
     */
    private float orientationToDegrees(int orientation) {
        // Only the three pure rotation values give degrees; mirrored, transposed, normal and
        // unknown values all give 0, so such images are shown unrotated.
        if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
            return 90;
        }
        else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
            return 180;
        }
        else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
            return 270;
        }
        else {
            return 0;
        }
    }

    /* end method */

    @Override
    public int getCount() {
        return paths != null ? paths.length : 0;
    }

    /* end method */

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // instantiateItem returns the inflated page view itself as the key object, so an identity
        // comparison is enough.
        return view == o;
    }

    /* end method */

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {

        // Stays true only when the listener has just been asked for a path, the one case where the
        // progress bar may be shown.
        boolean needsLoading = true;

        View itemView = inflater.inflate(R.layout.image_viewer_item, container, false);
        ProgressBar progressBar = (ProgressBar) itemView.findViewById(R.id.image_viewer_item_loading);
        ImageView imageView = (ImageView) itemView.findViewById(R.id.image_viewer_item_image);

        styleViews(progressBar, imageView);

        // Three cases: a known path starts a load now; a missing path asks the listener the first
        // time; a missing path already requested shows the empty image view and waits for
        // setImage.
        synchronized (paths) {
            if (paths[position] != null && paths[position].length() > 0) {
                loadImage(imageView, paths[position], progressBar, position);
                needsLoading = false;
            }
            else if (!loadRequested[position]) {
                loadRequested[position] = true;
                if (loadListener != null) {
                    loadListener.onLoadRequested(position, imageView, progressBar);
                }
            }
            else {
                needsLoading = false;
            }
        }

        if (views != null) {
            synchronized (views) {
                if (position >= 0 && position < views.length) {
                    views[position] = imageView;
                }
            }
        }

        if (needsLoading && showLoading) {
            imageView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }
        else {
            progressBar.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
        }

        // Added at index 0, in front of the container's other children.
        container.addView(itemView, 0);

        return itemView;
    }

    /* end method */

    /**
     * Resizes loaded images from this method.
     * @param position int
     * @param width int
     * @param height int
     * @param animate boolean -- if true, animates.
     */
    public void resize(int position, int width, int height, boolean animate) {

        // Stored first so images loaded after this call, through bitmapListener and loadImage, use
        // the new bounds.
        this.width = width;
        this.height = height;

        if (views != null) {
            int count = views.length;
            for (int i = 0; i < count; i++) {

                if (views[i] != null && bitmaps[i] != null) {
                    int[] dimension = computeScaledSize(bitmaps[i].getWidth(),
                            bitmaps[i].getHeight(), width, height);

                    // Only the page at position is animated from its current size, and only when
                    // animate is true; every other page jumps straight to the new size.
                    if (i == position && animate) {
                        Animations.widthheight(views[i], views[i].getWidth(),
                                views[i].getHeight(), dimension[0], dimension[1],
                                options.shortAnimTime, options);
                    }
                    else {
                        views[i].getLayoutParams().width = dimension[0];
                        views[i].getLayoutParams().height = dimension[1];
                        views[i].requestLayout();
                    }
                }

            }
        }
    }

    /* end method */

    /**
     * Loads the image into the imageview.
     * @param imageView ImageView
     * @param path String
     * @param progressBar ProgressBar
     * @param position int
     */
    private void loadImage(final ImageView imageView, final String path, final ProgressBar progressBar, final int position) {

        if (imageView != null && path != null && path.length() > 0 &&
                progressBar != null) {

            try {

                // The path is always turned into a file URI, so getRotation reads EXIF data from
                // the file.
                Uri uri = Uri.fromFile(new File(path));
                float rotation = getRotation(uri);
                // The decode size is half the larger bound, rounded; for 1920 by 1080 bounds that
                // is 960.
                int size = width > height ? width : height;
                size = Math.round(size / 2.0f);

                BitmapLoader loader = new BitmapLoader(handler, imageView, path, position,
                        size, rotation, bitmapListener);

                if (executor.isShutdown()) {
                    executor = Executors.newFixedThreadPool(1);
                }

                // Any exception while building or submitting the task is swallowed, and the views
                // below are switched anyway.
                executor.submit(loader);

            } catch (Exception ignored) { }

            // The image view is shown and the progress bar hidden right after submitting, before
            // the bitmap arrives; the view keeps whatever it showed until bitmapListener sets the
            // new bitmap.
            imageView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
    }

    /* end method */

    /**
     * Internal bitmap loader
     */
    private static class BitmapLoader implements Runnable {

        /**
         * Runs on the executor's thread and touches no views itself; the view is only carried
         * through to the listener on the handler's thread.
         */
        private final OnBitmapLoadedListener listener;
        private final ImageView view;
        private final String path;
        private final int position;
        private final float rotation;
        private final int requiredSize;
        private final Handler handler;

        /**
         * sampleSize is stored as requiredSize and passed to ImageLoader.decodeFile.
         */
        public BitmapLoader(Handler handler, ImageView view, String path, int position, int sampleSize,
                            float rotation, OnBitmapLoadedListener listener) {
            this.handler = handler;
            this.view = view;
            this.path = path;
            this.position = position;
            this.rotation = rotation;
            this.requiredSize = sampleSize;
            this.listener = listener;
        }

        @Override
        public void run() {

            Bitmap bitmap = null;
            File file = new File(path);

            // A rotated image is decoded and then copied through a rotation matrix with filtering.
            // Throwable is caught, so out-of-memory errors land here too: if the decode fails
            // bitmap stays null and is retried below, and if only the rotation fails the unrotated
            // decode is kept.
            if (rotation != 0) {
                try {
                    bitmap = ImageLoader.decodeFile(file, requiredSize);
                    if (bitmap != null) {
                        Matrix matrix = new Matrix();
                        matrix.preRotate(rotation);
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                                bitmap.getHeight(), matrix, true);
                    }
                } catch (Throwable ignored) { }
            }

            try {
                // This is also the only decode for images with no rotation.
                if (bitmap == null) {
                    bitmap = ImageLoader.decodeFile(file, requiredSize);
                }
            } catch (Throwable ignored) { }

            try {
                // Nothing is posted when decoding failed, so bitmaps[position] stays null and
                // resize skips that page.
                if (handler != null && bitmap != null) {
                    final Bitmap loadedBitmap = bitmap;

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onBitmapLoaded(view, loadedBitmap, position);
                            }
                        }
                    });
                }
            } catch (Exception ignored) { }
        }
    }

    /* end class */

    /**
     * Changes the image path and reloads the view.
     * @param position int
     * @param path String
     * @param imageView ImageView
     * @param progressBar ProgressBar
     */
    public void setImage(int position, String path, ImageView imageView, ProgressBar progressBar) {
        // A position out of range is ignored entirely. The path is stored even when the views are
        // null, so the next instantiateItem for that position loads it; a null or empty path is
        // stored too, but loadImage then does nothing.
        if (paths != null) {
            synchronized (paths) {
                if (position >= 0 && position < paths.length) {

                    paths[position] = path;

                    if (imageView != null && progressBar != null) {
                        loadImage(imageView, path, progressBar, position);
                    }
                }
            }
        }
    }

    /* end method */

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Recycling frees the bitmap's pixel memory; the slot is then cleared so resize does not
        // refit a recycled bitmap.
        if (bitmaps != null) {
            synchronized (bitmaps) {
                if (position >= 0 && position < bitmaps.length) {
                    if (bitmaps[position] != null) {
                        bitmaps[position].recycle();
                        bitmaps[position] = null;
                    }
                }
            }

            if (views != null) {
                synchronized (views) {
                    if (position >= 0 && position < views.length) {
                        views[position] = null;
                    }
                }
            }
        }
        // The cast requires the root of the page layout to be a RelativeLayout.
        container.removeView((RelativeLayout) object);
    }

    /* end method */

    /**
     * Styles progress and image background color
     * if lollipop+
     * @param progressBar ProgressBar
     * @param imageView ImageView
     */
    @SuppressLint("NewApi")
    @TargetApi(21)
    private void styleViews(ProgressBar progressBar, ImageView imageView) {

        // Below Lollipop the progress bar and the image background keep their default look.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ViewHelper.tintProgressBar(progressBar,
                    ViewHelper.getColorCompat(context.getResources(), R.color.positive_light_blue));

            imageView.setBackgroundColor(Color.WHITE);
        }
    }

    /* end method */

    /**
     * Returns scaled size.
     * @param width int - original width
     * @param height int - original height
     * @param forcedSizeX int
     * @param forcedSizeY int
     * @return int[]
     */
    private static int[] computeScaledSize(int width, int height, int forcedSizeX, int forcedSizeY) {

        // Fits width by height inside forcedSizeX by forcedSizeY keeping the aspect ratio, and
        // never enlarges: an image smaller than both bounds is returned as is, so 300 by 200 in
        // 1000 by 800 stays 300 by 200. The result holds width then height.
        int newWidth;
        int newHeight;

        if (width < forcedSizeX && height < forcedSizeY) {
            newWidth = width;
            newHeight = height;
        }
        else {

            // For a wide image, 4000 by 3000 in 1000 by 800: the height becomes round(0.75 times
            // 1000) = 750, which fits, so the result is 1000 by 750; had the scaled height
            // exceeded 800, the height bound would win instead.
            if (width >= forcedSizeX) {

                if (width > height) {
                    newHeight = Math.round((float) height / (float) width * forcedSizeX);
                    if (newHeight > forcedSizeY) {
                        newWidth = Math.round((float) width / (float) height * forcedSizeY);
                        newHeight = forcedSizeY;
                    }
                    else {
                        newWidth = forcedSizeX;
                    }
                }
                else {
                    // For a tall or square image, 3000 by 4000 in 1000 by 800: the width becomes
                    // round(0.75 times 800) = 600, within 1000, so the result is 600 by 800.
                    newWidth = Math.round((float) width / (float) height * forcedSizeY);
                    if (newWidth > forcedSizeX) {
                        newHeight = Math.round((float) height / (float) width * forcedSizeX);
                        newWidth = forcedSizeX;
                    }
                    else {
                        newHeight = forcedSizeY;
                    }
                }
            }
            else { // width < forcedSizeX

                if (height < forcedSizeY) {
                    newHeight = 0;
                    newWidth = 0;
                }
                else if (height > width) {
                    newWidth = Math.round((float) width / (float) height * forcedSizeY);
                    if (newWidth > forcedSizeX) {
                        newHeight = Math.round((float) height / (float) width * forcedSizeX);
                        newWidth = forcedSizeX;
                    }
                    else {
                        newHeight = forcedSizeY;
                    }
                }
                else {
                    // When the height is not greater than the width, the width bound is tried
                    // first and the height bound takes over if the scaled height still overflows.
                    newHeight = Math.round((float) height / (float) width * forcedSizeX);
                    if (newHeight > forcedSizeY) {
                        newWidth = Math.round((float) width / (float) height * forcedSizeY);
                        newHeight = forcedSizeY;
                    }
                    else {
                        newWidth = forcedSizeX;
                    }
                }
            }
        }

        return new int[]{ newWidth, newHeight };
    }

    /* end method */

}
