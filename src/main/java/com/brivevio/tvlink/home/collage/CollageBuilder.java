package com.brivevio.tvlink.home.collage;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;

import com.brivevio.tvlink.cache.CacheStore;
import com.brivevio.tvlink.ui.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A background runnable for generating album art collages for the home screen.
 */
public class CollageBuilder implements Runnable {

    private final Handler handler;
    private final ResultListener listener;
    private final Context context;
    private final String[] paths;
    private final ExecutorService executor;
    private final int size;
    /**
     * One flag per tile, sized to match the 20 tiles queued in run(); placeTile checks all 20 to
     * detect completion.
     */
    private final boolean[] tileDone;
    private Bitmap collage;
    private int tileSize;

    /**
     * Runs on executor threads, not the handler thread. A null bitmap posts a failure at once, so
     * with several failing tiles the listener can be called more than once, and tiles still
     * loading keep running.
     */
    private final TileCallback tileCallback = new TileCallback() {
        @Override
        public void onTileReady(final int tile, final Bitmap bitmap) {
            if (bitmap != null) {
                placeTile(tile, bitmap);

            } else {
                deliverResult(null, null);

            }
        }
    };

    /**
     * Constructs a CollageBuilder that builds an album art collage off of the calling thread.
     * A handler is required to communicate back to the calling thread the result of the building
     * process.
     *
     * @param context the Activity context.
     * @param size the target draw width/height  of the final collage.
     * @param paths the album art cache paths. More than 5 paths are required.
     * @param handler handler used to communicate back to the calling Thread.
     * @param listener the result listener used to receive the response of this call.
     * @param threads the number of threads to create for this call.
     */
    public CollageBuilder(final Context context, final int size, final String[] paths,
                          final Handler handler, final ResultListener listener,
                          final byte threads) {
        this.context = context;
        this.size = size;
        this.handler = handler;
        this.listener = listener;
        this.paths = paths;
        // The pool size comes from the caller; Executors.newFixedThreadPool throws
        // IllegalArgumentException when threads is zero or negative.
        executor = Executors.newFixedThreadPool(threads);
        tileDone = new boolean[20];

    }

    /**
     * Delivers the cached album art collage, or starts building a new one from the given paths.
     */
    public void run() {
        boolean done = false;

        //attempts to retrieve existing collage from cache
        final CacheStore cache = new CacheStore(context, "home", true, (byte) 0);
        // A cached path is reused only while its file still exists; otherwise a new collage is
        // built and its path replaces the cache entry.
        if (cache.getString("album_art_collage", true) != null) {
            final String path = cache.getString("album_art_collage", true);

            if (path != null && new File(path).exists()) {
                done = true;
                deliverResult(path, null);

            }
        }

        if (!done) {
            //checks for more than 5 available album art paths
            final int pathc = (paths != null) ? paths.length : 0;

            // At least 6 paths are needed because tiles 0 to 5 form the 3x2 block that saveCollage
            // crops around, and those tiles take the first six paths.
            if (pathc > 5) {
                //fills a new array with 20 elements that contain a mix of repeated paths to cover missing elements.
                final int tilec = 20;
                final String[] mixedPaths = new String[tilec];

                //number of elements to fill by duplication
                int countMax = pathc;
                if (countMax > tilec) {
                    countMax = tilec;

                }

                //copies paths over to temp mixed array of paths
                System.arraycopy(paths, 0, mixedPaths, 0, countMax);

                //determines how many elements still need to be filled
                if (countMax < tilec) {
                    // Gaps are filled with random picks from all paths, repeats allowed: 8 paths
                    // give 8 copied tiles plus 12 random ones.
                    final int missing = tilec - countMax;
                    final int pathSize = paths.length;
                    final Random random = new Random();

                    int count = countMax;
                    for (int m = 0; m < missing; m++) {
                        mixedPaths[count] = paths[random.nextInt(pathSize)];
                        count++;
                    }
                }

                //tile size split over 3 columns
                tileSize = Math.round(size / 3);

                //calculates size for bitmap collage (5x4 tiles).
                int width = tileSize * 5;
                // With tileSize 333 the working bitmap is 1665 x 1332; the outer ring of tiles
                // gives saveCollage room to shift its 3x2 crop.
                int height = tileSize * 4;

                //creates 5x4 tile bitmap
                collage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

                // Flags are reset and every tile is queued while the lock is held, so an early
                // tile waits at its flag update and cannot see flags left from an earlier run.
                synchronized (tileDone) {
                    for (int m = 0; m < tilec; m++) {
                        tileDone[m] = false;
                        executor.execute(new TileLoader(tileSize, m, mixedPaths[m], tileCallback));

                    }
                }

            } else {
                deliverResult(null, null);
            }
        }
        // queued tiles still run; no path of this builder queues more
        executor.shutdown();
    }

    /**
     * Static tile placement positions for a 5 wide x 4 high tile grid.
     *
     * @param tile index of the tile, 0-19.
     * @param bitmap the bitmap to place.
     */
    private void placeTile(final int tile, final Bitmap bitmap) {
        // 100 is never a valid column, so any index outside 0 to 19 keeps it and ends in a failure
        // result.
        int x = 100;
        int y = 100;
        // Each index maps to one distinct cell of the 5 x 4 grid (x column, y row). Indexes 0 to 5
        // fill columns 1 to 3 of rows 1 and 2, the block saveCollage crops around; the rest form
        // the outer ring.
        switch (tile) {
            case 0:
                x = 1;
                y = 1;
                break;

            case 1:
                x = 2;
                y = 1;
                break;

            case 2:
                x = 3;
                y = 1;
                break;

            case 3:
                x = 1;
                y = 2;
                break;

            case 4:
                x = 2;
                y = 2;
                break;

            case 5:
                x = 3;
                y = 2;
                break;

            case 6:
                x = 4;
                y = 3;
                break;

            case 7:
                x = 3;
                y = 3;
                break;

            case 8:
                x = 2;
                y = 3;
                break;

            case 9:
                x = 4;
                y = 2;
                break;

            case 10:
                x = 4;
                y = 1;
                break;

            case 11:
                x = 4;
                y = 0;
                break;

            case 12:
                x = 1;
                y = 3;
                break;

            case 13:
                x = 0;
                y = 3;
                break;

            case 14:
                x = 0;
                y = 2;
                break;

            case 15:
                x = 3;
                y = 0;
                break;

            case 16:
                x = 2;
                y = 0;
                break;

            case 17:
                x = 1;
                y = 0;
                break;

            case 18:
                x = 0;
                y = 0;
                break;

            case 19:
                x = 0;
                y = 1;
                break;

            default:
                break;

        }

        if (x < 100 && collage != null) {
            try {
                final int tileX = (x * tileSize);
                final int tileY = (y * tileSize);

                final int bmw = bitmap.getWidth();
                final int bmh = bitmap.getHeight();

                final int[] pixels = new int[bmw * bmh];
                bitmap.getPixels(pixels, 0, bmw, 0, 0, bmw, bmh);

                // The stride is the tile bitmap's width, which equals tileSize because TileLoader
                // scales every tile to exactly tileSize square.
                collage.setPixels(pixels, 0, bmw, tileX, tileY, tileSize, tileSize);
                bitmap.recycle();

                boolean allDone;
                // The pixels are written before the flag is set under the lock, so the thread that
                // sees all flags set also sees every tile's pixels. Only one caller can set the
                // last flag, so saveCollage runs at most once.
                synchronized (tileDone) {
                    tileDone[tile] = true;

                    allDone = true;
                    for (int t = 0; t < 20; t++) {
                        if (!tileDone[t]) {
                            allDone = false;
                            break;

                        }
                    }
                }

                if (allDone) {
                    saveCollage();

                }

            } catch (Exception e) {
                // Any failure while drawing, including inside saveCollage, posts a failure result.
                deliverResult(null, null);

            }

        } else {
            deliverResult(null, null);

        }
    }

    /**
     * Crops out a 3x2 tile section of the 5x4 tile bitmap and saves the final collage to cache.
     */
    private void saveCollage() {
        if (collage != null) {
            int offsetX;
            final int movementben = 32;
            // Offsets end up in 32..roomc or -(roomc-1)..-32. With tileSize 333, roomc is 166, so
            // cropX stays within 168..499 and the 999 px crop fits inside the 1665 px width.
            final int roomc = Math.round(tileSize / 2);
            final int roomd = (roomc * 2);

            final int x = tileSize;
            final int y = tileSize;

            final Random random = new Random();
            // nextInt needs roomd above zero, so tileSize must be at least 2; the exception is
            // caught in placeTile.
            offsetX = random.nextInt(roomd);
            // Values near zero are raised to 32 so the crop always moves off the tile grid by at
            // least 32 px.
            if (offsetX < movementben) {
                offsetX = movementben;
            } else if (offsetX > roomc && offsetX < (roomc + movementben)) {
                offsetX = (roomc + movementben);
            }

            // Values past roomc are mirrored into negative offsets, letting the crop shift left or
            // up as well as right or down.
            if (offsetX > roomc) {
                offsetX = -(offsetX - roomc);
            }

            int offsetY = random.nextInt(roomd);
            if (offsetY < movementben) {
                offsetY = movementben;
            } else if (offsetY > roomc && offsetY < (roomc + movementben)) {
                offsetY = (roomc + movementben);
            }

            if (offsetY > roomc) {
                offsetY = -(offsetY - roomc);
            }

            final int cropX = (x + offsetX);
            final int cropY = (y + offsetY);

            boolean error = false;

            Bitmap finalCollage = null;
            String path = null;

            final String state = Environment.getExternalStorageState();

            final File target = new File(context.getExternalCacheDir(), "img");
            final File location = new File(target, "audio_collage.png");

            if (state != null && state.equals(Environment.MEDIA_MOUNTED)) {
                try {
                    finalCollage = Bitmap.createBitmap(collage, cropX, cropY, (tileSize * 3), (tileSize * 2));

                    if (!target.exists()) {
                        target.mkdirs();

                    }

                    if (location.exists()) {
                        location.delete();

                    }

                    final FileOutputStream fos = new FileOutputStream(location);
                    try {
                        // PNG is lossless, so the quality argument 0 is ignored.
                        error = !finalCollage.compress(Bitmap.CompressFormat.PNG, 0, fos);

                        // path is set before close(); if close() throws, error is set and a failure is
                        // posted instead.
                        path = location.getAbsolutePath();
                    } finally {
                        fos.close();
                    }

                } catch (Exception e) {
                    error = true;

                }
            } else {
                error = true;

            }

            if (!error) {
                final CacheStore cache = new CacheStore(context, "home", true, (byte) 0);
                cache.putString("album_art_collage", path, -4L);

                deliverResult(path, finalCollage);

            } else {
                deliverResult(null, null);

            }
        } else {
            deliverResult(null, null);

        }
    }

    /**
     * Posts the result back to the handler assigned at the calling thread.  When both a path and a
     * bitmap are given, the working 5x4 tile bitmap is recycled before the result is posted.
     *
     * @param path the file path to the collage. If null, an error occurred.
     * @param collage the bitmap of the collage
     */
    private void deliverResult(final String path, final Bitmap collage) {
        if (handler != null && listener != null) {
            if (path != null && collage != null) {
                this.collage.recycle();

            }

            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The listener always runs on the handler's thread.
                    listener.onCollageReady(path, collage);
                }
            });
        }
    }

    /**
     * Constructs a Bitmap from a path then scales the Bitmap to the tile dimensions.
     */
    private static class TileLoader implements Runnable {

        private final int tileSize;
        private final int tileIndex;
        private final String path;
        private final TileCallback callback;

        /**
         * Loads art work off of the calling thread and returns the Bitmap through the Tile callback.
         *
         * @param tileSize the width/height to scale the image.
         * @param tileIndex the index of the tile in the collage, between 0 and 19.
         * @param path the path to the image.
         * @param callback the Callback to call when complete.
         */
        public TileLoader(final int tileSize, final int tileIndex, final String path,
                          final TileCallback callback) {
            this.tileSize = tileSize;
            this.tileIndex = tileIndex;
            this.path = path;
            this.callback = callback;

        }

        @Override
        public void run() {
            // Every case that can't produce a bitmap reports null, which fails the whole collage.
            if (callback != null) {
                if (path != null) {
                    final File file = new File(path);
                    if (file.exists()) {
                        final Bitmap bitmap = ImageLoader.decodeFile(file, tileSize);
                        if (bitmap != null) {
                            // The tile is forced to exactly tileSize square whatever the source
                            // aspect, since placeTile relies on that width for its stride.
                            final Bitmap tile = Bitmap.createScaledBitmap(bitmap, tileSize, tileSize, true);
                            callback.onTileReady(tileIndex, tile);

                        } else {
                            callback.onTileReady(tileIndex, null);

                        }
                    } else {
                        callback.onTileReady(tileIndex, null);

                    }
                } else {
                    callback.onTileReady(tileIndex, null);

                }
            }
        }
    }

    /**
     * Interface used to communicate back the results of the collage building process.
     */
    public interface ResultListener {

        /**
         * Called when the collage is complete or when an error occurred (see params).
         * In the event of an error, all params will be null.
         * @param path path to the collage file.
         * @param bitmap the generated collage bitmap.
         */
        void onCollageReady(final String path, final Bitmap bitmap);
    }

    /**
     * Callback response from the TileLoader run() method.
     */
    public interface TileCallback {

        /**
         * Called when a background job has finished loading a tile bitmap.
         * If the bitmap is null, an error occurred and the whole collage is killed.
         *
         * @param index the index of the collage tile.
         * @param bitmap the bitmap itself.
         */
        void onTileReady(int index, final Bitmap bitmap);
    }
}
