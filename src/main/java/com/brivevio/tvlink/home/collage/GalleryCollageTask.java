package com.brivevio.tvlink.home.collage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;

import com.brivevio.tvlink.cache.CacheStore;
import com.brivevio.tvlink.gallery.GalleryLoader;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.util.AspectRatio;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

/**
 * Background task that builds a photo collage from gallery items and saves it to the local cache
 * directory.
 */
public class GalleryCollageTask implements Runnable {

    private final Handler handler;
    private final CollageBuilder.ResultListener listener;
    private final int size;
    private final GalleryLoader.ImageItem[] items;
    private final Context context;

    /**
     * Constructs a collage builder that generates a photo collage bitmap from a Gallery resource.
     * A handler is required to communicate back to the calling thread the result of the building
     * process.
     *
     * @param context the calling Activity's context.
     * @param size the target draw width/height  of the final collage.
     * @param items the ImageItem objects.
     * @param handler handler used to communicate back to the calling Thread.
     * @param listener the result listener used to receive the response of this call.
     */
    public GalleryCollageTask(final Context context, final int size,
                              final GalleryLoader.ImageItem[] items, final Handler handler,
                              final CollageBuilder.ResultListener listener) {
        this.context = context;
        this.size = size;
        this.items = items;
        this.handler = handler;
        this.listener = listener;
    }

    /**
     * Run the background task.
     */
    public void run() {
        boolean done = false;

        //attempts to retrieve existing collage from cache
        final CacheStore cache = new CacheStore(context, "home", true, (byte) 0);
        // A cached path is reused only while its file still exists; otherwise the collage is
        // rebuilt.
        if (cache.getString("gallery_collage", true) != null) {
            final String path = cache.getString("gallery_collage", true);

            if (path != null && new File(path).exists()) {
                done = true;
                deliverResult(path, null);

            }
        }

        if (!done) {
            //checks for more than 5 available gallery items
            final int count = (items != null) ? items.length : 0;

            // At least 6 items are required, though the layout may use more or fewer depending on
            // image widths.
            if (count > 5) {
                //builds array of image items
                int max = count;

                final ArrayList<GalleryLoader.ImageItem> imageItems = new ArrayList<>(max);
                // max equals count, so the whole array is copied.
                imageItems.addAll(Arrays.asList(items).subList(0, max));

                //target tile size for 3 columns, 2 rows
                final int tileSize = Math.round(size / 3);

                //collage bitmap size
                final int bitmapWidth = tileSize * 3;
                // With tileSize 333 the collage is 999 x 666.
                final int bitmapHeight = tileSize * 2;

                //creates a 3x2 tile bitmap
                final Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);

                //loop variables
                ArrayList<GalleryLoader.ImageItem> scaled;
                ArrayList<GalleryLoader.ImageItem> cropped;
                GalleryLoader.ImageItem item;

                boolean loopDone = false;
                boolean complete = false;
                boolean failed = false;
                int offsetX = 0;
                int offsetY = 0;

                //only decodes the image bounds
                final BitmapFactory.Options options = new BitmapFactory.Options();
                // decodeFile then returns no bitmap and only fills outWidth and outHeight; the
                // same options object is reused for every item.
                options.inJustDecodeBounds = true;

                //splits items into ones smaller than a tile and ones that are scaled
                scaled = new ArrayList<>();
                cropped = new ArrayList<>();

                for (int m = 0; m < max; m++) {
                    item = imageItems.get(m);

                    // When bounds can't be read BitmapFactory reports -1, which is below tileSize,
                    // so such items land in the cropped list. The stored sizes are what
                    // pickNextItem compares.
                    BitmapFactory.decodeFile(item.thumbnailPath, options);
                    item.width = options.outWidth;
                    item.height = options.outHeight;

                    // Only images smaller than a tile on both sides are held back; they are used
                    // after all larger ones.
                    if (item.width < tileSize && item.height < tileSize) {
                        cropped.add(item);

                    } else {
                        scaled.add(item);

                    }
                }

                GalleryLoader.ImageItem last = null;
                while (!loopDone) {
                    try {
                        int scaledSize = scaled.size();
                        int croppedSize = cropped.size();

                        //attempts to empty the scaled list first then cropped
                        int swizzle;
                        // Once both lists are empty the loop ends with complete still false, so
                        // running out of items before both rows are full posts a failure.
                        if (scaledSize > 0) {
                            swizzle = pickNextItem(scaled, last);
                            item = scaled.remove(swizzle);

                        } else if (croppedSize > 0) {
                            swizzle = pickNextItem(cropped, last);
                            item = cropped.remove(swizzle);

                        } else {
                            loopDone = true;
                            item = null;

                        }

                        //verifies item and thumbnail path
                        if (item == null ||
                                item.thumbnailPath == null || item.thumbnailPath.length() <= 0) {
                            // continue rechecks loopDone; a skipped item is not stored in last.
                            continue;

                        }

                        //tries to load the image
                        final File file = new File(item.thumbnailPath);
                        // A missing file consumes the item without drawing anything, and it still
                        // becomes last.
                        if (file.exists()) {
                            //gets bitmap position width/height
                            float bh; final float bw;
                            Bitmap old = ImageLoader.decodeFile(file, tileSize);
                            if (old != null) {
                                bw = old.getWidth();
                                bh = old.getHeight();

                                if (bw > 0 && bh > 0) {
                                    int tileWidth;

                                    int type = AspectRatio.classify((int)bw, (int)bh);
                                    // Type 2 draws a square tile; any other type keeps the aspect
                                    // ratio at tile height.
                                    if (type == 2) {
                                        //forces tile to square
                                        tileWidth = tileSize;

                                    } else {
                                        //scales width to keep the aspect ratio at tile height.
                                        tileWidth = Math.round((bw / bh) * (float)tileSize);

                                    }

                                    // Height is always tileSize. A 400 x 300 image at tileSize 333
                                    // becomes round(1.333 * 333) = 444 px wide. A very narrow
                                    // image can round to width 0, which makes createScaledBitmap
                                    // throw and fails the collage through the catch below.
                                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(old, tileWidth, tileSize, true);
                                    if (scaledBitmap != null) {
                                        // With three 444 px images the third starts at 888 and
                                        // only its left 111 px fit; the rest is dropped, not
                                        // carried to the next row.
                                        if ((offsetX + tileWidth) >= bitmapWidth) {
                                            //places as much of the image as possible before wrapping
                                            int wless = (bitmapWidth - offsetX);
                                            int[] pixels = new int[wless * tileSize];
                                            scaledBitmap.getPixels(pixels, 0, wless, 0, 0, wless, tileSize);
                                            bitmap.setPixels(pixels, 0, wless, offsetX, offsetY, wless, tileSize);

                                            // Crossing the right edge of the second row ends the
                                            // layout; on the first row the cursor moves to the
                                            // start of the second.
                                            if (offsetY > 0) {
                                                //finished with the both rows
                                                loopDone = true;
                                                complete = true;

                                            } else {
                                                //moves the cursor to draw next row
                                                offsetY += tileSize;
                                                offsetX = 0;

                                            }
                                        } else {
                                            //places image data onto the 3 column layout
                                            int[] pixels = new int[tileWidth * tileSize];
                                            scaledBitmap.getPixels(pixels, 0, tileWidth, 0, 0, tileWidth, tileSize);
                                            bitmap.setPixels(pixels, 0, tileWidth, offsetX, offsetY, tileWidth, tileSize);
                                            offsetX += tileWidth;

                                        }

                                        //destroys draw bitmaps to clear memory
                                        scaledBitmap.recycle();
                                        // Both bitmaps are freed once their pixels are copied.
                                        old.recycle();

                                    }
                                }
                            }
                        }

                        last = item;

                    } catch (Throwable t) {
                        // Throwable also covers OutOfMemoryError from decoding or scaling; any
                        // failure ends the loop and posts a failure.
                        failed = true;
                        loopDone = true;

                    }
                }
                
                // Only a collage whose second row reached the right edge is saved.
                if (bitmap != null && complete && !failed) {
                    String path = null;
                    final File target = new File(context.getExternalCacheDir(), "img");
                    final String state = Environment.getExternalStorageState();
                    final File location = new File(target, "gallery_collage.png");

                    boolean error = false;

                    if (state != null && state.equals(Environment.MEDIA_MOUNTED)) {
                        try {
                            if (!target.exists()) {
                                target.mkdirs();

                            }

                            if (location.exists()) {
                                location.delete();

                            }

                            final FileOutputStream fos = new FileOutputStream(location);
                            try {
                                // PNG is lossless, so the quality argument 0 is ignored.
                                error = !bitmap.compress(Bitmap.CompressFormat.PNG, 0, fos);

                                // path is set before close(); if close() throws, error is set and a
                                // failure is posted instead.
                                path = location.getAbsolutePath();
                            } finally {
                                fos.close();
                            }

                        } catch (Throwable t) {
                            error = true;

                        }
                    } else {
                        error = true;

                    }

                    if (!error) {
                        cache.putString("gallery_collage", path, -4L);

                        deliverResult(path, bitmap);

                    } else {
                        deliverResult(null, null);

                    }
                } else {
                    deliverResult(null, null);

                }
            } else {
                deliverResult(null, null);

            }
        }
    }

    /**
     * Returns the index of the first item whose dimensions differ from the last added one, or a
     * random index otherwise, which keeps the layout from looking the same at times.
     *
     * @param list the list to swizzle.
     * @param last the last object added.
     * @return an index.
     */
    private static int pickNextItem(final ArrayList<GalleryLoader.ImageItem> list,
                                    final GalleryLoader.ImageItem last) {
        int index = 0;

        // The scan runs only when a previous item exists.
        if (last != null && list != null && list.size() > 0) {
            int width = last.width;
            int height = last.height;

            int size = list.size();

            for (int m = 0; m < size; m++) {
                GalleryLoader.ImageItem item = list.get(m);
                if (item != null) {
                    // Null entries and entries matching the last item's size are skipped; the
                    // first mismatch wins, so the scan favours list order.
                    if (item.width == width && item.height == height) {
                        continue;

                    } else {
                        return m;

                    }
                }
            }
        }

        if (list != null && list.size() > 0) {
            // When every size matches or there is no previous item, a random index is used. A null
            // or empty list yields 0, but callers only pass non-empty lists.
            index = (new Random()).nextInt(list.size());

        }

        return index;
    }

    /**
     * Posts the result back to the handler assigned at the calling thread.  A given bitmap is
     * recycled before the result is posted.
     *
     * @param path the file path to the collage. If null, an error occurred.
     * @param collage the bitmap of the collage
     */
    private void deliverResult(final String path, final Bitmap collage) {
        if (handler != null && listener != null) {
            try {
                if (collage != null) {
                    // Recycling errors are swallowed so the result is still posted.
                    collage.recycle();

                }
            } catch (Throwable t) {
                //recycling failures are ignored
            }

            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onCollageReady(path, collage);
                }
            });
        }
    }

}
