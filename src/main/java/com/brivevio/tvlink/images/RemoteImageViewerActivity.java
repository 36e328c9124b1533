/*
 * Shows gallery images that must be fetched before display, copying each page's image into the
 * external cache directory on a two-thread pool and then handing the file to the pager.
 * loadGalleryItems fills three parallel lists indexed by page position: items, cached file paths
 * and in-flight flags. loadImageAt reuses a cached path or starts one download per position, and
 * each worker task posts its result back through mainHandler to loadCallback. The callback records
 * the path, shows the image the launching intent asked for once that image arrives, and passes the
 * file to the base class. showImageOnTv only announces positions whose file is already cached.
 */
package com.brivevio.tvlink.images;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.gallery.GalleryLoader.ImageItem;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.util.ColorUtils;
import com.dropbox.client2.DropboxAPI;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteImageViewerActivity extends BaseImageViewerActivity {

    /**
     * Created while the activity is constructed, so it is bound to that thread's looper; worker
     * tasks post their results through it, and loadCallback therefore runs on that thread.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Two worker threads, so at most two downloads run at once. loadImageAt builds a new pool if
     * this one has been shut down.
     */
    private ExecutorService loaderPool;
    /**
     * Read once in onCreate: 1 selects UrlImageLoadTask, and 2 selects ImageDownloadTask with
     * proxyKey passed as its source type.
     */
    private byte loadMode;
    private String proxyKey;

    /**
     * loadingFlags, items2 and imagePaths are parallel lists with one entry per gallery item: the
     * flag marks a download in flight, and the path stays null until the cached file arrives.
     * Writes to the flags and the paths are made while holding the imagePaths lock.
     */
    private final ArrayList<Boolean> loadingFlags = new ArrayList<>();
    private final ArrayList<ImageItem> items2 = new ArrayList<>();
    private final ArrayList<String> imagePaths = new ArrayList<>();

    //image to show on the remote once it is loaded
    private int pendingShowIndex = -1;


    @Override
    public void onCreate(Bundle savedInstance) {
        // The base onCreate already calls loadGalleryItems, which fills the lists and builds the
        // pager, before the pool, mode and proxy key below are assigned.
        super.onCreate(savedInstance);

        //setup loaders
        loaderPool = Executors.newFixedThreadPool(2);

        //set mode
        loadMode = app.getGalleryLoadMode();

        //set proxy key
        proxyKey = app.getGalleryProxy();

        //check for extras
        Intent intent = getIntent();

        // The extra names a position to show on the remote as soon as its file is cached. Removing
        // it means a later read of this intent no longer finds the request.
        if(intent != null && intent.hasExtra("imageviewer:showimage")) {
            //get image index
            pendingShowIndex = intent.getIntExtra("imageviewer:showimage", -1);

            //remove extra
            intent.removeExtra("imageviewer:showimage");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        //shutdown loader
        if(loaderPool != null) {
            // shutdown lets queued and running tasks finish, and their results are still posted to
            // mainHandler.
            loaderPool.shutdown();
        }
    }

    @Override
    public void loadGalleryItems() {
        //clear list and add all items
        items2.clear();
        // Clearing all three lists together keeps them the same length when the gallery is
        // reloaded.
        loadingFlags.clear();
        imagePaths.clear();

        // A null gallery leaves all three lists empty and still passes null to setItems, which
        // then changes nothing.
        ImageItem[] data = app.getGalleryItems();
        if(data != null) {
            //prepare array
            String[] stringData = new String[data.length];

            //fill string data with null
            for(int x = 0, y = stringData.length; x < y; x ++) {
                stringData[x] = null;
            }

            //fill all flag data with false
            Boolean[] boolData = new Boolean[data.length];
            for(int x = 0, y = boolData.length; x < y; x ++) {
                boolData[x] = false;
            }

            //add data
            Collections.addAll(items2, data);
            // Adding the three arrays together keeps index x of every list describing item x. For
            // example, 5 items give 5 entries each, with every path null and every flag false.
            Collections.addAll(imagePaths, stringData);
            Collections.addAll(loadingFlags, boolData);
        }

        //set items
        setItems(data);
    }

    /**
     * Called through the base class's load listener when a page needs its image. A position
     * outside items2 is ignored.
     */
    @Override
    public void loadImageAt(int position, ImageView imageView, ProgressBar progressBar) {
        //check progress flag
        if(items2 != null && position >= 0 && position < items2.size() && imagePaths != null && loadingFlags != null) {
            //check if we've loaded the image at this position already
            synchronized (imagePaths) {
                // A non-null path means the file is already cached, so it goes to loadCallback at
                // once on the calling thread. Otherwise a download starts only when this
                // position's flag is false, and the flag is set under the same lock. A second
                // request for the page before the result arrives therefore starts nothing, and the
                // views from the first request receive the image.
                if (imagePaths.get(position) != null) {
                    //load image now
                    loadCallback.onImageLoaded(imagePaths.get(position), position, imageView, progressBar);
                } else {
                    //we have to download, see if it's already downloading
                    if (!loadingFlags.get(position)) {
                        //check loader
                        if (loaderPool.isShutdown()) {
                            // The pool is shut down in onDestroy; replacing it lets a load
                            // requested afterwards still run instead of being rejected.
                            loaderPool = Executors.newFixedThreadPool(2);
                        }

                        //get item
                        ImageItem item = items2.get(position);

                        //check load mode
                        if (loadMode == 1) {
                            //setup url load task
                            UrlImageLoadTask task = new UrlImageLoadTask(this, mainHandler,
                                    item.path, position, imageView, progressBar, loadCallback);

                            //execute task
                            loaderPool.submit(task);
                        } else if (loadMode == 2) {
                            //setup load task
                            ImageDownloadTask task = new ImageDownloadTask(this, mainHandler,
                                    item.path, position, proxyKey, imageView, progressBar, loadCallback);

                            //execute task
                            loaderPool.submit(task);
                        }

                        //set loading flag
                        loadingFlags.set(position, true);
                    }
                }
            }
        }
    }

    @Override
    public boolean showsLoadingIndicator() {
        // Pages show a loading indicator while their downloads run.
        return true;
    }

    @Override
    protected void showImageOnTv(int position) {
        // Only a cached position is announced: its path goes to app.sendNowPlaying and to the
        // remote in a SHOW_PROXY_IMAGE command. A page selected before its download finishes sends
        // nothing from here.
        if(imagePaths != null) {
            //check index
            synchronized (imagePaths) {
                if (position >= 0 && position < imagePaths.size()) {
                    //get file path
                    String filePath = imagePaths.get(position);

                    //fire with path
                    if (filePath != null && filePath.length() > 0) {
                        //save image path
                        app.sendNowPlaying(filePath);

                        //let the remote know
                        JSONObject object = new JSONObject();
                        try {
                            object.put("specific_proxy", "rly");
                            object.put("path", filePath);
                        } catch (JSONException e) {
                            //do nothing
                        }

                        //send
                        commandSender.sendCommandWithParams("SHOW_PROXY_IMAGE", object);
                    }
                }
            }
        }
    }

    @Override
    public boolean isRemote() {
        // Returning true makes the base class skip sending the image set to the remote.
        return true;
    }

    /**
     * Receives each finished or failed worker result, and also already cached paths straight from
     * loadImageAt.
     */
    private final ImageLoadCallback loadCallback = new ImageLoadCallback() {
        @Override
        public void onImageLoaded(final String path, final int position, final ImageView imageView, final ProgressBar progressBar) {
            // Runs on mainHandler's thread. A null path records nothing and clears the loading
            // flag so the download can be started again.
            if(path == null && position >= 0 && position < loadingFlags.size()) {
                synchronized (imagePaths) {
                    loadingFlags.set(position, false);
                }
            }
            // Storing a non-null path lets later requests for this page skip the download. If this
            // is the position the launching intent asked for, it is shown on the remote now and
            // the request is cleared; for example, an extra of 3 waits until position 3's file
            // arrives.
            if(path != null && items2 != null && position >= 0 && position < imagePaths.size()) {
                //set path to imagePathsArray
                synchronized (imagePaths) {
                    imagePaths.set(position, path);
                }

                //check for pending show request
                if (pendingShowIndex >= 0 && pendingShowIndex == position) {
                    //send that we want to show this item
                    showImageOnTv(pendingShowIndex);

                    //reset
                    pendingShowIndex = -1;
                }

                //hand the image to the pager adapter
                loadImage(position, path, imageView, progressBar);
            }
        }
    };

    /**
     * filePath is the cached file on success and null when the load failed.
     */
    private interface ImageLoadCallback {
        void onImageLoaded(String filePath, int position, ImageView imageView, ProgressBar progressBar);
    }

    /**
     * Fetches a path through ImageLoader.downloadImage into a cache file named by the path's
     * hashCode. String hash codes are fixed for a given string, so the same path maps to the same
     * file on every run, and an existing file is reused without downloading.
     */
    private static class UrlImageLoadTask implements Runnable {

        private final String imagePath;
        private final int position;
        private final Context context;
        private final Handler handler;
        private final ImageView imageView;
        private final ProgressBar progressBar;
        private final ImageLoadCallback callback;

        public UrlImageLoadTask(Context context, Handler handler, String path, int position,
                                ImageView imageView, ProgressBar progressBar, ImageLoadCallback callback) {
            this.context = context;
            this.handler = handler;
            this.imagePath = path;
            this.position = position;
            this.imageView = imageView;
            this.progressBar = progressBar;
            this.callback = callback;
        }

        @Override
        public void run() {
            //get file to save data to
            File imageBuffer = new File(context.getExternalCacheDir(), String.valueOf(imagePath.hashCode()));

            //resulting file path
            String filePath = null;

            //check buffer file
            if(imageBuffer.exists()) {
                filePath = imageBuffer.getAbsolutePath();
            } else {
                //download image to buffer file
                try {
                    // The returned file, not imageBuffer, is the one reported. A null return or
                    // any Throwable leaves filePath null, which reports a failure.
                    File resizedImage = ImageLoader.downloadImage(imagePath, imageBuffer);

                    //check if not null and get file path
                    if(resizedImage != null) {
                        filePath = resizedImage.getAbsolutePath();
                    }
                } catch (Throwable e) {
                    //do nothing
                }
            }

            //call callback if we have it
            if(callback != null && handler != null) {
                // Copied to a final local so the anonymous Runnable can capture it; the callback
                // then runs on the handler's thread.
                final String loadedPath = filePath;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onImageLoaded(loadedPath, position, imageView, progressBar);
                    }
                });
            }
        }
    }

    /**
     * Caches one image under a name hashed from sourceType and path together, so the same path
     * under different source types gets separate files. An existing cache file is reported at once
     * for any source type. Otherwise "dfi" reads through the Dropbox API and "ofi" through
     * ImageLoader, and any other source type posts no result.
     */
    private static class ImageDownloadTask implements Runnable {

        private final int position;
        private final String path;
        private final Context context;
        private final Handler handler;
        private final ImageView imageView;
        private final ProgressBar progressBar;
        private final String sourceType;
        private final ImageLoadCallback callback;

        public ImageDownloadTask(Context context, Handler handler, String path, int position, String sourceType,
                                 ImageView imageView, ProgressBar progressBar, ImageLoadCallback callback) {
            this.context = context;
            this.handler = handler;
            this.path = path;
            this.position = position;
            this.sourceType = sourceType;
            this.imageView = imageView;
            this.progressBar = progressBar;
            this.callback = callback;
        }

        @Override
        public void run() {
            //hash sourceType + path
            File dockingFile = new File(context.getExternalCacheDir(), String.valueOf((sourceType + "_" + path).hashCode()));
            final File file = dockingFile;
            // A download is written here and takes the cache name only once complete, so an
            // interrupted one is never taken as cached.
            final File part = new File(file.getPath() + ".part");

            //file already exists
            if(dockingFile.exists()) {
                //call callback
                final String filePath = dockingFile.getAbsolutePath();

                if (callback != null && handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onImageLoaded(filePath, position, imageView, progressBar);
                        }
                    });
                }
            } else {
                //file is not cached yet, download it
                ExtendedApp app = (ExtendedApp) context.getApplicationContext();

                if(sourceType.equals("dfi")) {
                    //open dropbox file connection
                    DropboxAPI.DropboxInputStream connection;

                    //get file
                    try {
                        connection = app.getDropboxApi().getFileStream(path, null);

                        // The nested finally blocks close the output and then the input even if
                        // the copy fails, and any exception jumps to the catch below, which
                        // removes the part file.
                        try {
                            //open output stream
                            OutputStream ostream = new FileOutputStream(part);

                            try {
                                //copy data to file
                                ColorUtils.copyStream(connection, ostream);
                            } finally {
                                //close streams
                                ostream.close();
                            }
                        } finally {
                            connection.close();
                        }

                        // renameTo reports failure by returning false rather than throwing, so the
                        // failure is turned into an exception to reach the cleanup path.
                        if(!part.renameTo(file)) {
                            throw new IOException("not saved: " + file);
                        }

                        //new bitmap
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // inJustDecodeBounds makes decodeFile read only the header, filling
                        // outMimeType without allocating pixels.
                        options.inJustDecodeBounds = true;

                        //perform the decode
                        BitmapFactory.decodeFile(file.getAbsolutePath(), options);

                        //check mime type
                        if(options.outMimeType != null && (!options.outMimeType.equals("image/jpeg") || options.outMimeType.equals("image/jpg"))) {
                            //image is not a jpeg; convert
                            Bitmap newBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());

                            //recompress to file
                            if(file.delete()) {
                                // The cached file is re-encoded in place as JPEG at quality 100.
                                // The condition above holds for every non-null type except
                                // image/jpeg: image/png is converted, image/jpeg is left as it is,
                                // and a file that cannot be decoded reports a null type and is
                                // also left as it is.
                                FileOutputStream out = new FileOutputStream(file);
                                try {
                                    newBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                                } finally {
                                    out.close();
                                }
                            }
                        }

                        //run callback
                        if(callback != null) {
                            // Reached only if every step above succeeded; an exception posts a
                            // null path instead.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onImageLoaded(file.getAbsolutePath(), position, imageView, progressBar);
                                }
                            });
                        }
                    } catch (Exception e) {
                        //drop the incomplete file and report no path
                        part.delete();
                        // Deleting both files means neither a partial download nor an unconverted
                        // file is later taken as cached. The null result also clears the
                        // position's loading flag, so a later request starts a new download.
                        file.delete();
                        if(callback != null && handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onImageLoaded(null, position, imageView, progressBar);
                                }
                            });
                        }
                    }

                } else if(sourceType.equals("ofi")) {
                    //attempt to download
                    if(!dockingFile.exists()) {
                        try {
                            // Writes straight to the cache file with no part file, and the return
                            // value is ignored: success is judged afterwards only by whether the
                            // file exists. A throw deletes the file so it is not reused.
                            ImageLoader.downloadImage(path, file);

                            //new bitmap
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inJustDecodeBounds = true;

                            //perform the decode
                            BitmapFactory.decodeFile(file.getAbsolutePath(), options);

                            //check mime type
                            if(options.outMimeType != null && (!options.outMimeType.equals("image/jpeg") || options.outMimeType.equals("image/jpg"))) {
                                //image is not a jpeg; convert
                                Bitmap newBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());

                                //recompress to file
                                if(file.delete()) {
                                    FileOutputStream out = new FileOutputStream(file);
                                    try {
                                        // This is the same JPEG conversion as in the "dfi" branch,
                                        // applied to the downloaded file.
                                        newBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                                    } finally {
                                        out.close();
                                    }
                                }
                            }
                        } catch (Throwable e) {
                            //drop the incomplete file
                            file.delete();
                        }
                    }

                    //call callback
                    if(handler != null) {
                        // Posted whether or not the download succeeded; a null path is passed
                        // when no file was saved.
                        final String loadedPath = file.exists() ? file.getAbsolutePath() : null;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // callback is checked on the handler's thread rather than before
                                // posting, so the Runnable is queued even when there is no
                                // callback.
                                if (callback != null) {
                                    callback.onImageLoaded(loadedPath, position, imageView, progressBar);
                                }
                            }
                        });
                    }
                }
            }
        }
    }


    /********************************************************************/
    // Necessary overrides


    @Override
    public boolean hasTransparentBars() {
        return false;
    }

    @Override
    protected boolean isLocked() {
        return false;
    }

    @Override
    protected boolean hasTransitions() {
        return false;
    }
}
