package com.brivevio.tvlink.util;

import android.content.Context;

import com.brivevio.tvlink.data.MediaItem;
import com.brivevio.tvlink.ui.ImageLoader;

import java.io.File;

/**
 * Image helpers: the shape of an image and local copies of remote thumbnails.
 */
public final class AspectRatio {

    /**
     * A favourite action waiting for its thumbnail.<br/>
     * <br/>
     * action: 0 add to the favourites, 1 remove from them, 2 add to the TV queue, 3 add to a
     * playlist.<br/>
     * item:   The item the action is for.<br/>
     */
    public static final class FavouriteRequest {
        public byte action;
        public MediaItem item;
    }

    /**
     * Receives a request once its thumbnail was resolved.
     */
    public interface FavouriteCallback {
        void onResult(FavouriteRequest req);
    }

    /**
     * Replaces the remote thumbnail of a request's item by a local copy, then hands the request to
     * the callback on the thread that runs the task.
     */
    public static final class FavouriteTask implements Runnable {
        private final Context context;
        private final FavouriteRequest request;
        private final FavouriteCallback callback;

        public FavouriteTask(Context context, FavouriteRequest request, FavouriteCallback callback) {
            this.context = context;
            this.request = request;
            this.callback = callback;
        }

        @Override
        public void run() {
            if (request != null && request.item != null) {
                // the remote thumbnail stays when no copy could be made
                String local = resolveThumbnail(context, request.item.thumb);
                if (local != null) {
                    request.item.thumb = local;
                }
            }
            if (callback != null) {
                callback.onResult(request);
            }
        }
    }

    /**
     * Tells the shape of an image.
     *
     * @return 0 portrait (taller than wide), 1 landscape (wider than tall), 2 square
     */
    public static byte classify(int width, int height) {
        if (width == height) {
            return 2;
        }
        return width > height ? (byte) 1 : (byte) 0;
    }

    /**
     * Makes a lasting local copy of a remote thumbnail, so that a stored item keeps its picture
     * when the address stops answering.
     *
     * @param thumb The thumbnail address
     * @return The path of the copy, or null if the thumbnail is not remote or could not be fetched
     */
    public static String resolveThumbnail(Context context, String thumb) {
        if (context == null || thumb == null
                || !(thumb.startsWith("http://") || thumb.startsWith("https://"))) {
            return null;
        }
        File folder = new File(context.getFilesDir(), "thumbs");
        folder.mkdirs();
        File copy = new File(folder, Integer.toString(thumb.hashCode()));
        if (!copy.exists() && ImageLoader.downloadImage(thumb, copy) == null) {
            // no half-written copy is kept
            copy.delete();
            return null;
        }
        return copy.getAbsolutePath();
    }
}
