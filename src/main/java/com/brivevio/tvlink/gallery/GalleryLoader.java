/*
 * Reads images from the external MediaStore images table, pairs each image with a mini thumbnail
 * path looked up by image id, and returns them as a flat array or grouped into albums. Each public
 * method first loads the thumbnails table into a LongSparseArray keyed by image id, then scans the
 * media table and builds one ImageItem per row. The date comes from date taken, else date added
 * converted from seconds, else the file's modification time. Width and height come from the WIDTH
 * and HEIGHT columns on SDK 16 and later, or else from decoding only the file's bounds. No state
 * is kept between calls, so every call runs both queries again.
 */
package com.brivevio.tvlink.gallery;

import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.ContentResolverCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.util.LongSparseArray;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Stateless holder of static query methods and the plain data types they return; every method
 * opens and closes its own cursors.
 */
public final class GalleryLoader {

   /**
    * One media row as built by the loader methods. Fields are public and mutable, and callers
    * receive the same objects that the methods built.
    */
   public static final class ImageItem {

      public String bucketId;
      public long id;
      public String path;
      /**
       * Defaults to an empty string, so getSortedImages and getImagesByBucket return "" for images
       * with no mini thumbnail. getAlbums overwrites this field with the map lookup, which gives
       * null in that case.
       */
      public String thumbnailPath = "";
      /**
       * Milliseconds in every branch. It stays 0 when no date column has a value and the file does
       * not exist, and it is -1 when the file check throws.
       */
      public long date; // DateTaken | DateAdded | LastModified
      /**
       * Either the media store value or BitmapFactory's outWidth from a bounds-only decode of the
       * file at path.
       */
      public int width;
      public int height;
      /**
       * Not written by any method here, so returned items carry false.
       */
      public boolean selected;
   }

   /**
    * One group of images returned by getAlbums. name is the bucket display name, bucketId is taken
    * from the first image seen with that name, and images keep query order.
    */
   public static final class Album {

      public String name;
      public String bucketId;
      /**
       * Never null on albums built by getAlbums, because an album is created only when its first
       * image is added.
       */
      public ImageItem[] images;
      public boolean selected;
   }

   /**
    * Mutable accumulator used only inside getAlbums. Images are appended while the cursor is
    * scanned, and the builder is then copied into an Album.
    */
   private static final class AlbumBuilder {

      String id;
      String title;
      ArrayList<ImageItem> items;
   }

   /**
    * Wraps a thumbnail path. getSortedImages and getImagesByBucket key these by image id, while
    * getAlbums stores plain strings instead.
    */
   private static final class ThumbnailEntry {

      String path;
   }

   /**
    * Order 0 with no search, so images stay in query order.
    */
   public static ImageItem[] getImages(Context context, boolean loader) {
      // A null search leaves the media selection empty with no arguments, so every external image
      // is returned.
      return getSortedImages(context, (byte) 0, null, loader);
   }

   /**
    * orderBy 1 sorts newest first, 2 sorts largest area first, and any other value keeps query
    * order.
    */
   public static ImageItem[] getSortedImages(Context context, final byte orderBy, final String searchText, boolean loader) {
      // Decides whether WIDTH and HEIGHT are requested. Below SDK 16 the projection omits them,
      // and each image's size is then read by decoding the file header.
      boolean supportsMediaStoreSize = (android.os.Build.VERSION.SDK_INT >= 16);
      Cursor cursor = null;
      ArrayList<ImageItem> images;
      // If the thumbnails table lists more than one mini thumbnail for the same image id, put
      // replaces the earlier entry, so the last row read wins.
      LongSparseArray<ThumbnailEntry> thumbnails;   // Id, Data

      thumbnails = new LongSparseArray<ThumbnailEntry>();

      String[] thumbnailColumns = new String[]{
         // Columns
         /*0*/MediaStore.Images.Thumbnails.IMAGE_ID,
         /*1*/MediaStore.Images.Thumbnails.DATA};
      Uri thumbnailsUri = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;
      // Keeps only MINI_KIND thumbnails. The kind is a constant integer concatenated into the
      // selection, so no selection arguments are needed.
      String thumbnailsWhere = MediaStore.Images.Thumbnails.KIND + " = " + MediaStore.Images.Thumbnails.MINI_KIND;

      // Both branches run the query synchronously on the calling thread. The loader path goes
      // through CursorLoader.loadInBackground, and the other calls ContentResolverCompat with no
      // cancellation signal.
      if (loader) {
         cursor = new CursorLoader(context, thumbnailsUri, thumbnailColumns, thumbnailsWhere, null, null).loadInBackground();
      } else {
         cursor = ContentResolverCompat.query(context.getContentResolver(), thumbnailsUri, thumbnailColumns, thumbnailsWhere, null, null, null);
      }

      try {
         // moveToFirst is false for an empty table. The map then stays empty and every item keeps
         // its default thumbnail path.
         if (cursor.moveToFirst()) {
            // Indexes are looked up by name, so the order of entries in thumbnailColumns does not
            // matter.
            int thumbnailsColumnThumbnail = cursor.getColumnIndex(MediaStore.Images.Thumbnails.DATA);
            int thumbnailsColumnMediaId = cursor.getColumnIndex(MediaStore.Images.Thumbnails.IMAGE_ID);

            do {
               long imageId = cursor.getLong(thumbnailsColumnMediaId);
               String thumbPath = cursor.getString(thumbnailsColumnThumbnail);

               ThumbnailEntry entry = new ThumbnailEntry();
               entry.path = thumbPath;

               thumbnails.put(imageId, entry);
            } while (cursor.moveToNext());
         }
      } finally {
         // Closed here, before the same variable is reassigned to the media cursor.
         if (cursor != null) cursor.close();
      }

      String[] mediaColumns;
      if (supportsMediaStoreSize) {
         mediaColumns = new String[]{
            // Columns
            /*0*/MediaStore.Images.Media._ID,
            /*1*/MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
            /*2*/MediaStore.Images.Media.DATA,
            /*3*/MediaStore.Images.Media.BUCKET_ID,
            /*4*/MediaStore.Images.Media.DATE_TAKEN,
            /*5*/MediaStore.Images.Media.DATE_ADDED,
            /*6*/MediaStore.Images.Media.WIDTH,
            /*7*/MediaStore.Images.Media.HEIGHT};
      } else {
         mediaColumns = new String[]{
            // Columns
            /*0*/MediaStore.Images.Media._ID,
            /*1*/MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
            /*2*/MediaStore.Images.Media.DATA,
            /*3*/MediaStore.Images.Media.BUCKET_ID,
            /*4*/MediaStore.Images.Media.DATE_TAKEN,
            /*5*/MediaStore.Images.Media.DATE_ADDED};
      }

      // Sorting happens in memory after the scan, not in the query. The direct query passes null
      // for the sort order instead of this string.
      String mediaSortOrder = "";

      Uri mediaUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
      String mediaWhere = "";
      String[] mediaWhereArgs = null;
      // Null or empty text leaves mediaWhere as "" and mediaWhereArgs as null. Otherwise both
      // placeholders get the text wrapped in percent signs; for example "cam" becomes "%cam%",
      // which matches an album named Camera or any path containing cam.
      if (searchText != null && searchText.length() > 0) {
         mediaWhere = MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME
            + " LIKE ? OR " + MediaStore.Images.Media.DATA
            + " LIKE ?";
         mediaWhereArgs = new String[]{"%" + searchText + "%", "%" + searchText + "%"};
      }

      if (loader) {
         cursor = new CursorLoader(
            context,
            mediaUri,
            mediaColumns,
            mediaWhere,
            mediaWhereArgs,
            mediaSortOrder).loadInBackground();;
      } else {
         cursor = ContentResolverCompat.query(
            context.getContentResolver(),
            mediaUri,
            mediaColumns,
            mediaWhere,
            mediaWhereArgs,
            null,
            null);
      }

      images = new ArrayList<ImageItem>();
      try {
         if (cursor.moveToFirst()) {
            // getColumnIndex returns -1 for a column that is absent from the cursor, which the
            // date checks below guard against.
            int mediaColumnMediaId = cursor.getColumnIndex(MediaStore.Images.Media._ID);
            int mediaColumnData = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            int mediaColumnDateTaken = cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);
            int mediaColumnDateAdded = cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED);
            int mediaColumnWidth;
            int mediaColumnHeight;
            if (supportsMediaStoreSize) {
               mediaColumnWidth = cursor.getColumnIndex(MediaStore.Images.Media.WIDTH);
               mediaColumnHeight = cursor.getColumnIndex(MediaStore.Images.Media.HEIGHT);
            } else {
               // The -1 sentinel forces the bounds-decoding branch for every row on older
               // platforms.
               mediaColumnWidth = -1;
               mediaColumnHeight = -1;
            }

            do {
               ImageItem item = new ImageItem();

               String imageData = cursor.getString(mediaColumnData);
               item.id = cursor.getLong(mediaColumnMediaId);
               item.path = imageData;

               // The date falls back in three steps. For example, a null date taken with a date
               // added of 1500000000 seconds gives 1500000000000 ms.
               if (mediaColumnDateTaken != -1 && !cursor.isNull(mediaColumnDateTaken)) {
                  item.date = cursor.getLong(mediaColumnDateTaken);
               } else if (mediaColumnDateAdded != -1 && !cursor.isNull(mediaColumnDateAdded)) {
                  // date added is in seconds, date taken and the file time in milliseconds
                  item.date = cursor.getLong(mediaColumnDateAdded) * 1000;
               } else {
                  // Used only when neither date column has a value. If the file is missing, date
                  // stays at its default of 0.
                  try {
                     File file = new File(item.path);
                     if (file.exists()) {
                        item.date = file.lastModified();
                     }
                  } catch (Exception ex) {
                     item.date = -1l;
                  }
               }

               // Use the media store dimensions if available, else decode only the bounds
               if (android.os.Build.VERSION.SDK_INT >= 16
                  && mediaColumnWidth != -1 && mediaColumnHeight != -1) {
                  item.width = cursor.getInt(mediaColumnWidth);
                  item.height = cursor.getInt(mediaColumnHeight);
               } else {
                  // inJustDecodeBounds makes decodeFile read only the header and fill outWidth and
                  // outHeight without allocating pixels; the returned bitmap is not needed.
                  BitmapFactory.Options options = new BitmapFactory.Options();
                  options.inJustDecodeBounds = true;
                  BitmapFactory.decodeFile(item.path, options);

                  item.width = options.outWidth;
                  item.height = options.outHeight;
               }

               // Joins the two queries: the media _ID is the key that the thumbnails loop stored
               // from IMAGE_ID.
               ThumbnailEntry thumbnail = thumbnails.get(item.id);
               if (thumbnail != null) {
                  item.thumbnailPath = thumbnail.path;
               }
               images.add(item);
            } while (cursor.moveToNext());
         }
      } finally {
         if (cursor != null) cursor.close();
      }

      // Sort items
      if (orderBy == 1) {
         // Newest first. The comparator compares with < and > rather than subtracting, so long
         // dates cannot overflow an int result. For dates 1000 and 3000 it returns 1, which puts
         // 3000 first. Collections.sort is stable, so equal dates keep query order.
         Collections.sort(images, new Comparator<ImageItem>() {

            @Override
            public int compare(ImageItem one, ImageItem two) {
               if (one.date < two.date) {
                  return 1;
               } else if (one.date > two.date) {
                  return -1;
               }
               return 0;
            }
         });
      } else if (orderBy == 2) {
         // Largest pixel area first. For example, 4000x3000 = 12000000 sorts before 1920x1080 =
         // 2073600, and items with zero size sort after both.
         Collections.sort(images, new Comparator<ImageItem>() {

            @Override
            public int compare(ImageItem one, ImageItem two) {
               int oa = one.width * one.height;
               int ob = two.width * two.height;
               if (oa < ob) return 1;
               if (oa > ob) return -1;
               return 0;
            }
         });
      }

      // Copies the list into an array. No matching rows give an empty array, not null.
      int length = images.size();
      ImageItem[] array = new ImageItem[length];
      for (int i = 0; i < length; i++) {
         array[i] = images.get(i);
      }
      return array;
   }

   /**
    * Same row handling as getSortedImages, but the media query is restricted to one bucket id,
    * there is no search text, and no sort is applied.
    */
   public static ImageItem[] getImagesByBucket(Context context, final String bucketId, boolean loader) {
      boolean supportsMediaStoreSize = (android.os.Build.VERSION.SDK_INT >= 16);
      Cursor cursor = null;
      ArrayList<ImageItem> images;
      // Keyed by image id. Duplicate ids keep the last path read, as in getSortedImages.
      LongSparseArray<ThumbnailEntry> thumbnails;   // Id, Data

      thumbnails = new LongSparseArray<ThumbnailEntry>();

      String[] thumbnailColumns = new String[]{
         // Columns
         /*0*/MediaStore.Images.Thumbnails.IMAGE_ID,
         /*1*/MediaStore.Images.Thumbnails.DATA};
      Uri thumbnailsUri = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;
      String thumbnailsWhere = MediaStore.Images.Thumbnails.KIND + " = " + MediaStore.Images.Thumbnails.MINI_KIND;

      if (loader) {
         cursor = new CursorLoader(context, thumbnailsUri, thumbnailColumns, thumbnailsWhere, null, null).loadInBackground();
      } else {
         cursor = ContentResolverCompat.query(context.getContentResolver(), thumbnailsUri, thumbnailColumns, thumbnailsWhere, null, null, null);
      }

      try {
         // An empty thumbnails table leaves every item with an empty thumbnail path.
         if (cursor.moveToFirst()) {
            int thumbnailsColumnMediaId = cursor.getColumnIndex(MediaStore.Images.Thumbnails.IMAGE_ID);
            int thumbnailsColumnThumbnail = cursor.getColumnIndex(MediaStore.Images.Thumbnails.DATA);

            do {
               long imageId = cursor.getLong(thumbnailsColumnMediaId);
               String thumbPath = cursor.getString(thumbnailsColumnThumbnail);

               ThumbnailEntry entry = new ThumbnailEntry();
               entry.path = thumbPath;

               thumbnails.put(imageId, entry);
            } while (cursor.moveToNext());
         }
      } finally {
         // Closed before the cursor variable is reused for the media query.
         if (cursor != null) cursor.close();
      }

      String[] mediaColumns;
      if (supportsMediaStoreSize) {
         mediaColumns = new String[]{
            // Columns
            /*0*/MediaStore.Images.Media._ID,
            /*1*/MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
            /*2*/MediaStore.Images.Media.DATA,
            /*3*/MediaStore.Images.Media.BUCKET_ID,
            /*4*/MediaStore.Images.Media.DATE_TAKEN,
            /*5*/MediaStore.Images.Media.DATE_ADDED,
            /*6*/MediaStore.Images.Media.WIDTH,
            /*7*/MediaStore.Images.Media.HEIGHT};
      } else {
         mediaColumns = new String[]{
            // Columns
            /*0*/MediaStore.Images.Media._ID,
            /*1*/MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
            /*2*/MediaStore.Images.Media.DATA,
            /*3*/MediaStore.Images.Media.BUCKET_ID,
            /*4*/MediaStore.Images.Media.DATE_TAKEN,
            /*5*/MediaStore.Images.Media.DATE_ADDED};
      }

      Uri mediaUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
      // The bucket id is passed as a bound argument, not concatenated into the selection.
      String[] mediaWhereArgs = new String[]{bucketId};

      // The literal column name in the selection reaches the bucket_id column because SQLite
      // column names are not case sensitive.
      if (loader) {
         cursor = new CursorLoader(
            context,
            mediaUri,
            mediaColumns,
            "BUCKET_ID = ?",
            mediaWhereArgs,
            "").loadInBackground();
      } else {
         cursor = ContentResolverCompat.query(
            context.getContentResolver(),
            mediaUri,
            mediaColumns,
            "BUCKET_ID = ?",
            mediaWhereArgs,
            null,
            null);
      }

      images = new ArrayList<ImageItem>();
      try {
         if (cursor.moveToFirst()) {
            int mediaColumnMediaId = cursor.getColumnIndex(MediaStore.Images.Media._ID);
            int mediaColumnData = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            int mediaColumnDateTaken = cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);
            int mediaColumnDateAdded = cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED);
            int mediaColumnWidth;
            int mediaColumnHeight;
            if (supportsMediaStoreSize) {
               mediaColumnWidth = cursor.getColumnIndex(MediaStore.Images.Media.WIDTH);
               mediaColumnHeight = cursor.getColumnIndex(MediaStore.Images.Media.HEIGHT);
            } else {
               // Forces the bounds-decoding branch on platforms below SDK 16.
               mediaColumnWidth = -1;
               mediaColumnHeight = -1;
            }

            do {
               ImageItem item = new ImageItem();

               String imageData = cursor.getString(mediaColumnData);
               item.id = cursor.getLong(mediaColumnMediaId);
               item.path = imageData;

               // Same date fallback as getSortedImages: date taken, then date added times 1000,
               // then the file time.
               if (mediaColumnDateTaken != -1 && !cursor.isNull(mediaColumnDateTaken)) {
                  item.date = cursor.getLong(mediaColumnDateTaken);
               } else if (mediaColumnDateAdded != -1 && !cursor.isNull(mediaColumnDateAdded)) {
                  item.date = cursor.getLong(mediaColumnDateAdded) * 1000;
               } else {
                  try {
                     File file = new File(item.path);
                     if (file.exists()) {
                        item.date = file.lastModified();
                     }
                  } catch (Exception ex) {
                     item.date = -1l;
                  }
               }

               // Use the media store dimensions if available, else decode only the bounds
               if (android.os.Build.VERSION.SDK_INT >= 16
                  && mediaColumnWidth != -1 && mediaColumnHeight != -1) {
                  item.width = cursor.getInt(mediaColumnWidth);
                  item.height = cursor.getInt(mediaColumnHeight);
               } else {
                  BitmapFactory.Options options = new BitmapFactory.Options();
                  options.inJustDecodeBounds = true;
                  // Bounds-only decode, so no pixel memory is allocated for each image.
                  BitmapFactory.decodeFile(item.path, options);

                  item.width = options.outWidth;
                  item.height = options.outHeight;
               }

               // Images without a mini thumbnail keep the default empty path.
               ThumbnailEntry thumbnail = thumbnails.get(item.id);
               if (thumbnail != null) {
                  item.thumbnailPath = thumbnail.path;
               }
               images.add(item);
            } while (cursor.moveToNext());
         }
      } finally {
         // Closed even if building an item throws.
         if (cursor != null) cursor.close();
      }

      // Returned in the order the provider gave, since this method applies no sort.
      int length = images.size();
      ImageItem[] array = new ImageItem[length];
      for (int i = 0; i < length; i++) {
         array[i] = images.get(i);
      }
      return array;
   }

   /**
    * Groups every matching image by bucket display name. Albums appear in the order their first
    * image appears in the cursor, and searchText filters rows before grouping.
    */
   public static Album[] getAlbums(Context context, final String searchText, boolean loader) {
      boolean supportsMediaStoreSize = (android.os.Build.VERSION.SDK_INT >= 16);
      Cursor cursor = null;
      ArrayList<AlbumBuilder> albums;
      // Stores paths directly rather than ThumbnailEntry objects, so a missing id gives null on
      // lookup.
      LongSparseArray<String> thumbnails;   // Id, Data

      thumbnails = new LongSparseArray<String>();

      String[] thumbnailColumns = new String[]{
         // Columns
         /*0*/MediaStore.Images.Thumbnails.IMAGE_ID,
         /*1*/MediaStore.Images.Thumbnails.DATA};
      Uri thumbnailsUri = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;
      String thumbnailsWhere = MediaStore.Images.Thumbnails.KIND + " = " + MediaStore.Images.Thumbnails.MINI_KIND;

      if (loader) {
         cursor = new CursorLoader(context, thumbnailsUri, thumbnailColumns, thumbnailsWhere, null, null).loadInBackground();
      } else {
         cursor = ContentResolverCompat.query(
            context.getContentResolver(),
            thumbnailsUri,
            thumbnailColumns,
            thumbnailsWhere,
            null,
            null,
            null);
      }

      try {
         if (cursor.moveToFirst()) {
            int thumbnailsColumnThumbnail = cursor.getColumnIndex(MediaStore.Images.Thumbnails.DATA);
            int thumbnailsColumnMediaId = cursor.getColumnIndex(MediaStore.Images.Thumbnails.IMAGE_ID);

            do {
               long imageId = cursor.getLong(thumbnailsColumnMediaId);
               String thumbPath = cursor.getString(thumbnailsColumnThumbnail);

               // A later row with the same image id replaces the earlier path.
               thumbnails.put(imageId, thumbPath);
            } while (cursor.moveToNext());
         }
      } finally {
         if (cursor != null) cursor.close();
      }

      // Holds albums in first-seen order, found later by linear search on title.
      albums = new ArrayList<AlbumBuilder>();

      String[] mediaColumns;
      if (supportsMediaStoreSize) {
         mediaColumns = new String[]{
            // Columns
            /*0*/MediaStore.Images.Media._ID,
            /*1*/MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
            /*2*/MediaStore.Images.Media.DATA,
            /*3*/MediaStore.Images.Media.BUCKET_ID,
            /*4*/MediaStore.Images.Media.DATE_TAKEN,
            /*5*/MediaStore.Images.Media.DATE_ADDED,
            /*6*/MediaStore.Images.Media.WIDTH,
            /*7*/MediaStore.Images.Media.HEIGHT};
      } else {
         mediaColumns = new String[]{
            // Columns
            /*0*/MediaStore.Images.Media._ID,
            /*1*/MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
            /*2*/MediaStore.Images.Media.DATA,
            /*3*/MediaStore.Images.Media.BUCKET_ID,
            /*4*/MediaStore.Images.Media.DATE_TAKEN,
            /*5*/MediaStore.Images.Media.DATE_ADDED};
      }

      String mediaSortOrder = "";

      Uri mediaUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
      String mediaWhere = "";
      String[] mediaWhereArgs = null;
      if (searchText != null && searchText.length() > 0) {
         mediaWhere = MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME
            + " LIKE ? OR " + MediaStore.Images.Media.DATA
            + " LIKE ?";
         // searchText is used exactly like in getSortedImages: a substring
         // match against the album name or the file path. Null or empty applies no filter.
         mediaWhereArgs = new String[]{"%" + searchText + "%", "%" + searchText + "%"};
      }
      // As in the other methods, both branches query on the calling thread, and grouping happens
      // in memory afterwards.
      if (loader) {
         cursor = new CursorLoader(
            context,
            mediaUri,
            mediaColumns,
            mediaWhere,
            mediaWhereArgs,
            mediaSortOrder).loadInBackground();
      } else {
         cursor = ContentResolverCompat.query(
            context.getContentResolver(),
            mediaUri,
            mediaColumns,
            mediaWhere,
            mediaWhereArgs,
            null,
            null);
      }

      try {
         if (cursor.moveToFirst()) {
            int mediaColumnAlbumName = cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
            int mediaColumnAlbumId = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
            int mediaColumnMediaId = cursor.getColumnIndex(MediaStore.Images.Media._ID);
            int mediaColumnData = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            int mediaColumnDateTaken = cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);
            int mediaColumnDateAdded = cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED);
            int mediaColumnWidth, mediaColumnHeight;
            if (supportsMediaStoreSize) {
               mediaColumnWidth = cursor.getColumnIndex(MediaStore.Images.Media.WIDTH);
               mediaColumnHeight = cursor.getColumnIndex(MediaStore.Images.Media.HEIGHT);
            } else {
               // Chained assignment sets both indexes to -1, which selects the decode branch.
               mediaColumnHeight = mediaColumnWidth = -1;
            }

            do {
               ImageItem item = new ImageItem();

               String albumName = cursor.getString(mediaColumnAlbumName);
               // Only getAlbums fills bucketId; the other methods leave it null on their items.
               item.bucketId = cursor.getString(mediaColumnAlbumId);
               item.id = cursor.getLong(mediaColumnMediaId);
               item.path = cursor.getString(mediaColumnData);

               if (mediaColumnDateTaken != -1 && !cursor.isNull(mediaColumnDateTaken)) {
                  item.date = cursor.getLong(mediaColumnDateTaken);
               } else if (mediaColumnDateAdded != -1 && !cursor.isNull(mediaColumnDateAdded)) {
                  item.date = cursor.getLong(mediaColumnDateAdded) * 1000;
               } else {
                  try {
                     File file = new File(item.path);
                     if (file.exists()) {
                        item.date = file.lastModified();
                     }
                  } catch (Exception ex) {
                     item.date = -1l;
                  }
               }

               if (android.os.Build.VERSION.SDK_INT >= 16 && mediaColumnWidth != -1 && mediaColumnHeight != -1) {
                  item.width = cursor.getInt(mediaColumnWidth);
                  item.height = cursor.getInt(mediaColumnHeight);
               } else {
                  BitmapFactory.Options options = new BitmapFactory.Options();
                  options.inJustDecodeBounds = true;
                  BitmapFactory.decodeFile(item.path, options);

                  item.width = options.outWidth;
                  item.height = options.outHeight;
               }

               // Unlike the other methods, this assigns null when the image has no mini thumbnail,
               // replacing the "" default.
               item.thumbnailPath = thumbnails.get(item.id);

               // Build album info
               AlbumBuilder match = new AlbumBuilder();
               int matchesAt = 0;
               boolean matchFound = false;
               for (int i = 0; i < albums.size(); i++) {
                  // Null-safe comparison: images with a null display name group together. Grouping
                  // is by title, not bucket id, so two folders sharing a display name merge into
                  // one album whose bucketId is the first one seen.
                  if (albums.get(i).title == null ? albumName == null : albums.get(i).title.equals(albumName)) {
                     match = albums.get(i);
                     matchesAt = i;
                     matchFound = true;
                     break;
                  }
               }

               // Add to the existing album or start a new one
               if (matchFound) {
                  match.items.add(item);
                  // match is the same object the list already holds, so this set leaves the
                  // contents unchanged; the add above already updated the album.
                  albums.set(matchesAt, match);
               } else {
                  // First image with this title: it starts the album and supplies its bucket id.
                  match.title = albumName;
                  match.id = item.bucketId;
                  match.items = new ArrayList<ImageItem>();
                  match.items.add(item);
                  albums.add(match);
               }
            } while (cursor.moveToNext());
         }
      } finally {
         if (cursor != null) cursor.close();
      }

      // Converts each builder into an Album, copying its image list into an array in insertion
      // order.
      int length = albums.size();
      Album[] array = new Album[length];
      // With no rows, length is 0 and an empty array is returned, not null.
      if (length > 0) {
         for (int i = 0; i < length; i++) {
            AlbumBuilder builder = albums.get(i);

            array[i] = new Album();
            array[i].name = builder.title;
            array[i].bucketId = builder.id;

            // subLength is at least 1, because every builder is created with its first image.
            int subLength = builder.items.size();
            array[i].images = new ImageItem[subLength];
            for (int n = 0; n < subLength; n++) {
               array[i].images[n] = builder.items.get(n);
            }
         }
      }

      return array;
   }
}
