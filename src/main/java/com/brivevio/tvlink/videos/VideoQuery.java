package com.brivevio.tvlink.videos;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.ContentResolverCompat;
import android.support.v4.content.CursorLoader;

import com.brivevio.tvlink.util.ColorUtils;
import com.brivevio.tvlink.util.LayoutUtils;
import com.brivevio.tvlink.util.ThumbnailLoader;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Simple ContentProvider query package
 */
public final class VideoQuery {

    /**
     * Video Item
     */
    public static final class VideoItem {
        /**
         * One row from the video provider. width, height and duration stay 0 when the provider
         * value is missing or cannot be parsed. date stays 0 when no source gives one.
         */
        public long id;
        public String path;
        public byte mediaType;
        public int width, height, duration;
        public long date;
        public String fileName = "";
        public String label;
        public String bucketId;
        /**
         * Set to the empty string before the thumbnail lookup and replaced only when a thumbnail
         * row is found, so an empty value means no thumbnail.
         */
        public String thumbnailPath;
        public String caption;
        public String description;
        public String detail;
    }


    /**
     * Video Bucket
     */
    public static final class VideoBucket {
        /**
         * Built only by getBuckets from a BucketGroup. items is a fixed-size array holding the
         * group's items in cursor order.
         */
        String id;
        String name;
        VideoItem[] items;
    }


    /**
     * Bucket Group
     */
    private static final class BucketGroup {
        /**
         * Working form used while grouping, when a bucket's item count is not yet known. id is
         * the grouping key.
         */
        public String id;
        public String name;
        public ArrayList<VideoItem> items;
    }


    /**
     * Resolution
     */
    public static final class Resolution implements Serializable {
        /**
         * Plain width and height pair in pixels. It is Serializable so it can be passed through a
         * Bundle or Intent as is.
         */
        public int width;
        public int height;
    }


    /**
     * Video Selection Info
     */
    public static final class VideoSelection {
        /**
         * bounds describes where the item sits on screen. underTopBar and topOffsetApplied both
         * start false.
         */
        public VideoItem item;
        public int orientation;
        public LayoutUtils.Bounds bounds;
        public ThumbnailLoader.ThumbnailInfo thumbnailInfo;
        public boolean underTopBar = false;
        public boolean topOffsetApplied = false;
    }


    /**
     * Query for videos sorted in order they were returned
     * @param context is the context used to retrieve data
     * @param is_kit_kat boolean value stating if the query goes through a CursorLoader
     * @return list of videos
     */
    public static VideoItem[] getVideos(Context context, boolean is_kit_kat) {
        // Sort type 0 keeps the provider's order.
        return VideoQuery.getVideosSorted(context, (byte)0, is_kit_kat);
    }

    /**
     * Query to retrieve the videos on the device
     * @param context is the context used for the ContentProvider
     * @param sort is the sort type (0 = default, 1 = Date, 2 = Resolution, 3 = Duration)
     * @param is_kit_kat boolean value stating if the query goes through a CursorLoader
     * @return video list
     */
    public static VideoItem[] getVideosSorted(Context context, byte sort, boolean is_kit_kat) {

        // Every query method here returns an array, never a list. It is empty when the provider
        // has no matching rows.
        VideoItem cur_media_pl;
        ArrayList<VideoItem> medias_list = new ArrayList<VideoItem>();
        VideoItem[] media_array;
        int i;


        // query information needed to retrieve videos from device.
        Cursor cursor = null, cursThumb;
        final String[] columns = {
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.RESOLUTION,
                MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.DATE_TAKEN,
                MediaStore.Video.Media.DATE_ADDED
        };
        final String order = "";

        // content resolution handler
        ContentResolver resolver = context.getContentResolver();

        // There is no catch here. Any exception from the query or the scan propagates to the
        // caller once finally has closed the cursor.
        try {
            // use loader to gather videos
            if(is_kit_kat) {
                CursorLoader loader = new CursorLoader(context,
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        columns,                        // columns to query
                        "",                             // selection
                        null,                           // selection args
                        order                           // order by
                );
                // loadInBackground runs the query synchronously on the calling thread, so this
                // method blocks until the provider answers and the per-video thumbnail queries
                // finish.
                cursor = loader.loadInBackground();
            }
            else {
                cursor = ContentResolverCompat.query(resolver,
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,    // query for videos
                        columns,                                        // projection (return columns)
                        null,                                           // selection for the where clause
                        null,                                           // selection arguments
                        null,                                           // order by
                        null
                );
            }

            // check if cursor has data
            if(cursor.moveToFirst()) {

                // cache the columns
                final int id_index = cursor.getColumnIndex(MediaStore.Video.Media._ID);
                final int data_index = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
                final int res_index = cursor.getColumnIndex(MediaStore.Video.Media.RESOLUTION);
                final int dur_index = cursor.getColumnIndex(MediaStore.Video.Media.DURATION);
                // DATE_TAKEN holds milliseconds and DATE_ADDED seconds, so the unit of date
                // depends on which column supplies it. The taken date wins whenever its column is
                // present.
                final int d_index = cursor.getColumnIndex(MediaStore.Video.Media.DATE_TAKEN);
                final int i_index = cursor.getColumnIndex(MediaStore.Video.Media.DATE_ADDED);

                // scan through media items
                do {
                    // A fresh item per row, because each one is stored by reference in the result
                    // list.
                    cur_media_pl = new VideoItem();

                    // set media type and read url
                    cur_media_pl.mediaType = 0;      // video
                    // Rows with a null or empty path, or whose file is no longer on disk, are
                    // dropped below. The continue inside this do-while jumps to the moveToNext()
                    // condition, so the scan still advances. The result can therefore be shorter
                    // than the cursor's row count.
                    final String url = cursor.getString(data_index);

                    // verify if link exists
                    if(url == null || url.length() <= 0 || !(new File(url)).exists())
                        continue;

                    // set media id, url
                    cur_media_pl.id = cursor.getLong(id_index);
                    cur_media_pl.path = url;
                    cur_media_pl.fileName = new File(url).getName();
                    cur_media_pl.thumbnailPath = "";             // no thumbnail

                    // resolve resolution
                    if(res_index >= 0) {

                        // scan resolution
                        final String res = cursor.getString(res_index);
                        if(res != null && res.length() > 0) {

                            // split based on 'x'
                            final String[] parts = res.split("x");
                            // A string without an 'x' yields a single part and leaves width and
                            // height at 0.
                            if(parts.length >= 2) {

                                try {

                                    // parse out values
                                    cur_media_pl.width = Integer.parseInt(parts[0]);
                                    // "1920x1080" gives width 1920 and height 1080. Parts beyond
                                    // the second are ignored. If parts[0] parses but parts[1] does
                                    // not, width keeps its value and height stays 0.
                                    cur_media_pl.height = Integer.parseInt(parts[1]);

                                } catch(Exception ignored) {}

                            }

                        }

                    }

                    // resolve duration
                    if(dur_index >= 0) {

                        // DURATION is in milliseconds and is stored in whole seconds, as in the
                        // other queries; sort type 3 compares those values. Only positive values
                        // are kept, so duration stays 0 otherwise.
                        try {

                            // cache duration
                            final int dur = Math.round(cursor.getInt(dur_index) / 1000);
                            if(dur > 0)
                                cur_media_pl.duration = dur;

                        } catch(Exception ignored) {}

                    }

                    // resolve date
                    if(d_index != -1)
                        cur_media_pl.date = cursor.getLong(d_index);
                    else if(i_index != -1)
                        cur_media_pl.date = cursor.getLong(i_index);
                    else {
                        // use file date
                        try {
                            // Reached only when neither date column is in the cursor.
                            // File.lastModified is in milliseconds. A missing file leaves date at
                            // 0, and -1 marks only a failure while checking the file.
                            final File file = new File(cur_media_pl.path);
                            if(file.exists())
                                cur_media_pl.date = file.lastModified();
                        }
                        catch(Exception ignored) {
                            cur_media_pl.date = -1;
                        }
                    }

                    // attempt to retrieve thumbnail
                    if(is_kit_kat) {
                        // One extra provider query per video. The id is a long, so concatenating
                        // it produces a plain numeric match. Only the first matching row is read.
                        CursorLoader loader = new CursorLoader(context,
                                MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
                                new String[]{ MediaStore.Video.Thumbnails.DATA, MediaStore.Video.Thumbnails.WIDTH },
                                MediaStore.Video.Thumbnails.VIDEO_ID + " = " + cur_media_pl.id,
                                null,
                                null
                        );
                        cursThumb = loader.loadInBackground();
                    }
                    else {
                        cursThumb = ContentResolverCompat.query(resolver,
                                MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
                                new String[] { MediaStore.Video.Thumbnails.DATA, MediaStore.Video.Thumbnails.WIDTH },
                                MediaStore.Video.Thumbnails.VIDEO_ID + " = " + cur_media_pl.id,
                                null,
                                null,
                                null
                        );
                    }
                    // If the thumbnail query returned null or lacks the DATA column, the exception
                    // is caught and thumbnailPath keeps the empty string set above. The cursor is
                    // closed either way.
                    try {

                        // resolve cursor result
                        if(cursThumb.moveToFirst())
                            cur_media_pl.thumbnailPath = cursThumb.getString(cursThumb.getColumnIndexOrThrow(MediaStore.Video.Thumbnails.DATA));

                    }
                    catch(Exception ignored) {}
                    finally { if(cursThumb != null) cursThumb.close(); }

                    // store current video item
                    medias_list.add(cur_media_pl);

                } while(cursor.moveToNext());
            }

        }
        finally {
            if(cursor != null)
                cursor.close();
        }

        // apply sort if needed
        if(sort == 1) {         // sort by date
            // Sort values other than 1, 2 and 3, including 0, leave the list in the order the
            // provider returned.
            Collections.sort(medias_list, new Comparator<VideoItem>() {
                @Override
                public int compare(VideoItem je1, VideoItem je2) {
                    // Descending, so the newest date comes first. Explicit comparisons rather than
                    // subtraction keep large long differences from being truncated when converted
                    // to int. Collections.sort is stable, so equal dates keep query order.
                    return je1.date < je2.date ? 1 : je1.date > je2.date ? -1 : 0;
                }
            });
        }
        else if(sort == 2) {    // sort by resolution
            Collections.sort(medias_list, new Comparator<VideoItem>() {
                @Override
                public int compare(VideoItem je1, VideoItem je2) {
                    // Area in pixels, computed in int: 3840x2160 gives 8,294,400, well inside int
                    // range. Items whose resolution could not be parsed have area 0 and sort last.
                    final int a1 = je1.width * je1.height;
                    final int a2 = je2.width * je2.height;
                    return a1 < a2 ? 1 : a1 > a2 ? -1 : 0;
                }
            });
        }
        else if(sort == 3) {    // sort by duration
            Collections.sort(medias_list, new Comparator<VideoItem>() {
                @Override
                public int compare(VideoItem je1, VideoItem je2) {
                    // Longest first. Items with no usable duration hold 0 and end up last.
                    return je1.duration < je2.duration ? 1 : je1.duration > je2.duration ? -1 : 0;
                }
            });
        }

        // process existing videos
        media_array = new VideoItem[medias_list.size()];
        for( i = 0; i < media_array.length; i++)
            media_array[i] = medias_list.get(i);

        // return selected videos
        return media_array;
    }


    /**
     * Count rows based on specific query input
     * @param context is the context used to query
     * @param proj is the projection columns
     * @param uri is the external or internal URI to query against
     * @param whereClause is the where clause to use
     * @param whereArgs is the selection arguments
     * @param order is the column and type of sort to use
     * @return number of rows
     */
    private static int countRows(Context context, String[] proj, Uri uri, String whereClause, String[] whereArgs, String order) {

        // verify context
        if(context == null)
            return -1;

        // query row count
        Cursor cursor = null;
        // -1 means the count is unknown. It is returned for a null context, a failed query, a null
        // cursor, or getCount throwing. A failure while closing is ignored and does not change the
        // count.
        int count = -1;
        try {

            // create query
            cursor = ContentResolverCompat.query(context.getContentResolver(),
                    uri,                                                // uri to query
                    proj,                                               // projection
                    whereClause,                                        // where clause
                    whereArgs,                                          // selection args
                    order,                                              // order by
                    null                                                // cancellation signal
            );

            // verify cursor
            if(cursor != null) {

                // retrieve row count
                try {
                    // getCount may force the provider to materialise the whole result, which is
                    // why the projection stays small.
                    count = cursor.getCount();
                }
                catch(RuntimeException ignored) {}
                finally {

                    // close connection
                    try {
                        cursor.close();
                    }
                    catch(Exception ignored) {}

                }

            }

        }
        catch(Exception e) {
            return -1;
        }

        // return count
        return count;
    }


    /**
     * Determines how many videos are contained within a bucket (album)
     * @param context is the context used to query
     * @param bucket_name is the name of the bucket
     * @return number of videos
     */
    public static int countBucketVideos(Context context, String bucket_name) {

        // verify bucket name
        if(bucket_name == null || bucket_name.length() <= 0)
            return -1;

        // return count
        return countRows(context,                                                   // context
                new String[] { MediaStore.Video.Media._ID, MediaStore.Video.Media.BUCKET_DISPLAY_NAME, MediaStore.Video.Media.DATA },        // projection
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,                    // query videos
                MediaStore.Video.Media.BUCKET_DISPLAY_NAME + " = ?",            // where clause
                new String[] { bucket_name },                                   // selection args
                ""                                                              // order by
        );

    }


    /**
     * Get videos within a preselected bucket
     * @param context is the context used to query
     * @param bucket_id is the bucket to query
     * @param is_kit_kat boolean value stating if the query goes through a CursorLoader
     * @return videos, or null if the query fails
     */
    public static VideoItem[] getBucketVideos(Context context, String bucket_id, boolean is_kit_kat) {

        VideoItem cur_media_pl;
        ArrayList<VideoItem> medias_list = new ArrayList<VideoItem>();
        VideoItem[] media_array;
        int i;

        // verify bucket id and context
        if(bucket_id == null || context == null)
            return null;

        // query information needed to retrieve videos from device.
        Cursor cursor = null, cursThumb;
        final String[] columns = {
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.RESOLUTION,
                MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.DATE_TAKEN,
                MediaStore.Video.Media.DATE_ADDED
        };
        // Matches on BUCKET_ID, passed as a bound argument. countBucketVideos matches on
        // BUCKET_DISPLAY_NAME instead, so the two can disagree for folders that share a name.
        final String where = MediaStore.Video.Media.BUCKET_ID + " = ?";
        final String order = "";

        // content resolution handler
        final ContentResolver resolver = context.getContentResolver();

        // Any exception raised while querying or scanning discards the partial list, and the
        // method returns null. An empty cursor yields an empty array instead, so callers can tell
        // the two apart.
        try {
            // use loader to gather videos
            if(is_kit_kat) {
                CursorLoader loader = new CursorLoader(context,
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        columns,                        // columns to query
                        where,                          // selection
                        new String[] { bucket_id },     // selection args
                        order                           // order by
                );
                cursor = loader.loadInBackground();
            }
            else {
                cursor = ContentResolverCompat.query(resolver,
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,    // query for videos
                        columns,                                        // projection (return columns)
                        where,                                          // selection for the where clause
                        new String[] { bucket_id },                     // selection arguments
                        null,                                           // order by
                        null
                );
            }

            // check if cursor has data
            if(cursor.moveToFirst()) {

                // cache the columns
                final int id_index = cursor.getColumnIndex(MediaStore.Video.Media._ID);
                final int data_index = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
                final int res_index = cursor.getColumnIndex(MediaStore.Video.Media.RESOLUTION);
                final int dur_index = cursor.getColumnIndex(MediaStore.Video.Media.DURATION);
                final int d_index = cursor.getColumnIndex(MediaStore.Video.Media.DATE_TAKEN);
                final int i_index = cursor.getColumnIndex(MediaStore.Video.Media.DATE_ADDED);

                // scan through items
                do {
                    cur_media_pl = new VideoItem();

                    // set media type and read url
                    cur_media_pl.mediaType = 0;      // video
                    // This method has no existence check, so entries whose file is gone are still
                    // returned.
                    final String url = cursor.getString(data_index);

                    // a row without a path can't be listed or played
                    if(url == null)
                        continue;

                    // set media id, url
                    cur_media_pl.id = cursor.getLong(id_index);
                    cur_media_pl.path = url;
                    cur_media_pl.fileName = new File(url).getName();
                    cur_media_pl.thumbnailPath = "";             // no thumbnail

                    // resolve resolution
                    if(res_index >= 0) {

                        // scan resolution
                        final String res = cursor.getString(res_index);
                        if(res != null && res.length() > 0) {

                            // split based on 'x'
                            final String[] parts = res.split("x");
                            if(parts.length >= 2) {

                                try {

                                    // parse out values
                                    cur_media_pl.width = Integer.parseInt(parts[0]);
                                    cur_media_pl.height = Integer.parseInt(parts[1]);

                                } catch(Exception ignored) {}

                            }

                        }

                    }

                    // resolve duration
                    if(dur_index >= 0) {

                        // DURATION is in milliseconds. The int division runs before Math.round, so
                        // the value is truncated to whole seconds: 90999 ms gives 90. Anything
                        // under one second, zero or negative leaves duration at 0, and a read
                        // failure is swallowed with the same result.
                        try {

                            // cache duration
                            final int dur = Math.round(cursor.getInt(dur_index) / 1000);
                            if(dur > 0)
                                cur_media_pl.duration = dur;

                        } catch(Exception ignored) {}

                    }

                    // resolve date
                    if(d_index != -1)
                        cur_media_pl.date = cursor.getLong(d_index);
                    else if(i_index != -1)
                        cur_media_pl.date = cursor.getLong(i_index);
                    else {
                        // use file date
                        try {
                            final File file = new File(cur_media_pl.path);
                            if(file.exists())
                                cur_media_pl.date = file.lastModified();
                        }
                        catch(Exception ignored) {
                            cur_media_pl.date = -1;
                        }
                    }

                    // attempt to retrieve thumbnail
                    if(is_kit_kat) {
                        CursorLoader loader = new CursorLoader(context,
                                MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
                                new String[] { MediaStore.Video.Thumbnails.DATA, MediaStore.Video.Thumbnails.WIDTH  },
                                MediaStore.Video.Thumbnails.VIDEO_ID + " = " + cur_media_pl.id,
                                null,
                                null
                        );
                        cursThumb = loader.loadInBackground();
                    }
                    else {
                        cursThumb = ContentResolverCompat.query(resolver,
                                MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
                                new String[] { MediaStore.Video.Thumbnails.DATA, MediaStore.Video.Thumbnails.WIDTH  },
                                MediaStore.Video.Thumbnails.VIDEO_ID + " = " + cur_media_pl.id,
                                null,
                                null,
                                null
                        );
                    }
                    try {

                        // resolve cursor result
                        if(cursThumb.moveToFirst())
                            cur_media_pl.thumbnailPath = cursThumb.getString(cursThumb.getColumnIndexOrThrow(MediaStore.Video.Thumbnails.DATA));

                    }
                    catch(Exception ignored) {}
                    finally { if(cursThumb != null) cursThumb.close(); }

                    // store current video item
                    medias_list.add(cur_media_pl);

                } while(cursor.moveToNext());
            }

        } catch(Exception ignored) {
            return null;
        }
        finally {
            if(cursor != null)
                cursor.close();

        }

        // convert to array
        media_array = new VideoItem[medias_list.size()];
        for( i = 0; i < media_array.length; i++)
            media_array[i] = medias_list.get(i);

        // return result
        return media_array;
    }


    /**
     * Query to retrieve video items grouped by bucket (folder)
     * @param context is the context used for the ContentProvider
     * @param is_kit_kat boolean value stating if the query goes through a CursorLoader
     * @return videos grouped by buckets
     */
    public static VideoBucket[] getBuckets(Context context, boolean is_kit_kat) {

        BucketGroup cur_bucket;
        VideoItem cur_media_pl;
        ArrayList<BucketGroup> buckets_list = new ArrayList<BucketGroup>();
        VideoBucket[] buckets_array;
        int i;


        // query information needed to retrieve videos from device.
        Cursor cursor = null;
        final String[] columns = {
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Video.Media.BUCKET_ID,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.RESOLUTION,
                MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.DATE_TAKEN,
                MediaStore.Video.Media.DATE_ADDED
        };
        final String order = "";

        // content resolution handler
        final ContentResolver resolver = context.getContentResolver();

        try {
            // use loader to gather videos
            if(is_kit_kat) {
                CursorLoader loader = new CursorLoader(context,
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        columns,                        // columns to query
                        "",                             // selection
                        null,                           // selection args
                        order                           // order by
                );
                cursor = loader.loadInBackground();
            }
            else {
                cursor = ContentResolverCompat.query(resolver,
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,    // query for videos
                        columns,                                        // projection (return columns)
                        null,                                           // selection for the where clause
                        null,                                           // selection arguments
                        null,                                           // order by
                        null
                );
            }

            // check if cursor has data
            if(cursor.moveToFirst()) {

                // cache the columns
                final int id_index = cursor.getColumnIndex(MediaStore.Video.Media._ID);
                final int data_index = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
                final int res_index = cursor.getColumnIndex(MediaStore.Video.Media.RESOLUTION);
                final int dur_index = cursor.getColumnIndex(MediaStore.Video.Media.DURATION);
                final int d_index = cursor.getColumnIndex(MediaStore.Video.Media.DATE_TAKEN);
                final int i_index = cursor.getColumnIndex(MediaStore.Video.Media.DATE_ADDED);
                // These two indexes feed the grouping: the id is the key, the name labels the
                // bucket. A row whose id column is null is grouped under a null id.
                final int bucket_name_index = cursor.getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME);
                final int bucket_id_index = cursor.getColumnIndex(MediaStore.Video.Media.BUCKET_ID);


                // scan through media items
                Cursor cursThumb;
                do {
                    cur_media_pl = new VideoItem();

                    // set media type, read bucket name and url
                    cur_media_pl.mediaType = 0;      // video
                    String bname = cursor.getString(bucket_name_index);
                    final String url = cursor.getString(data_index);

                    // a row without a path can't be listed or played
                    if(url == null)
                        continue;

                    // set bucket id, media id, url
                    cur_media_pl.bucketId = cursor.getString(bucket_id_index);
                    cur_media_pl.id = cursor.getLong(id_index);
                    cur_media_pl.path = url;
                    // Every row with a path becomes an item here; no file existence check is made.
                    cur_media_pl.fileName = new File(url).getName();
                    cur_media_pl.thumbnailPath = "";             // no thumbnail

                    // resolve resolution
                    if(res_index >= 0) {

                        // scan resolution
                        final String res = cursor.getString(res_index);
                        if(res != null && res.length() > 0) {

                            // split based on 'x'
                            final String[] parts = res.split("x");
                            if(parts.length >= 2) {

                                try {

                                    // parse out values
                                    cur_media_pl.width = Integer.parseInt(parts[0]);
                                    cur_media_pl.height = Integer.parseInt(parts[1]);

                                } catch(Exception ignored) {}

                            }

                        }

                    }

                    // resolve duration
                    if(dur_index >= 0) {

                        // Same truncation as elsewhere: 1500 ms gives 1 second, and anything under
                        // 1000 ms leaves duration at 0.
                        try {

                            // cache duration
                            final int dur = Math.round(cursor.getInt(dur_index) / 1000);
                            if(dur > 0)
                                cur_media_pl.duration = dur;

                        } catch(Exception ignored) {}

                    }

                    // resolve date
                    if(d_index != -1)
                        cur_media_pl.date = cursor.getLong(d_index);
                    else if(i_index != -1)
                        cur_media_pl.date = cursor.getLong(i_index);
                    else {
                        // use file date
                        try {
                            final File file = new File(cur_media_pl.path);
                            if(file.exists())
                                cur_media_pl.date = file.lastModified();
                        }
                        catch(Exception ignored) {
                            cur_media_pl.date = -1;
                        }
                    }

                    // attempt to retrieve thumbnail
                    if(is_kit_kat) {
                        CursorLoader loader = new CursorLoader(context,
                                MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
                                new String[] { MediaStore.Video.Thumbnails.DATA },
                                MediaStore.Video.Thumbnails.VIDEO_ID + " = " + cur_media_pl.id,
                                null,
                                null
                        );
                        cursThumb = loader.loadInBackground();
                    }
                    else {
                        cursThumb = ContentResolverCompat.query(resolver,
                                MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
                                new String[] { MediaStore.Video.Thumbnails.DATA },
                                MediaStore.Video.Thumbnails.VIDEO_ID + " = " + cur_media_pl.id,
                                null,
                                null,
                                null
                        );
                    }
                    try {

                        // resolve cursor result
                        if(cursThumb.moveToFirst())
                            cur_media_pl.thumbnailPath = cursThumb.getString(cursThumb.getColumnIndexOrThrow(MediaStore.Video.Thumbnails.DATA));

                    }
                    catch(Exception ignored) {}
                    finally { if(cursThumb != null) cursThumb.close(); }

                    // create bucket tree
                    // look for an existing bucket with the same id
                    boolean exists = false;
                    // Buckets are grouped by BUCKET_ID, not by display name. Two folders with the
                    // same name stay separate groups. The
                    // lookup is a linear scan, so cost grows with items times buckets.
                    int c = buckets_list.size();        // current count
                    int z = 0;      // index storage
                    cur_bucket = new BucketGroup();
                    for(; z < c; z++) {
                        if(ColorUtils.equalsNullSafe(buckets_list.get(z).id, cur_media_pl.bucketId)) {
                            exists = true;
                            cur_bucket = buckets_list.get(z);
                            break;
                        }
                    }

                    // if the list item exists, add to it into its array
                    if(exists) {
                        cur_bucket.items.add(cur_media_pl);
                        // cur_bucket is the same object already held at index z, so the add above
                        // has already changed the list's entry.
                        buckets_list.set(z, cur_bucket);
                    }
                    else {
                        // store bucket name for item
                        cur_bucket.name = bname;
                        cur_bucket.id = cur_media_pl.bucketId;

                        // copy bucket and create items
                        cur_bucket.items = new ArrayList<VideoItem>();
                        cur_bucket.items.add(cur_media_pl);
                        // New buckets are appended, so buckets appear in the order their first
                        // item came out of the cursor.
                        buckets_list.add(cur_bucket);
                    }

                } while(cursor.moveToNext());
            }

        }
        finally {
            if(cursor != null)
                cursor.close();
        }

        // convert to bucket structure
        buckets_array = new VideoBucket[buckets_list.size()];
        // Copies each working group into the public shape. Item order within a bucket follows
        // cursor order.
        for(i = 0; i < buckets_array.length; i++) {
            buckets_array[i] = new VideoBucket();
            cur_bucket = buckets_list.get(i);
            buckets_array[i].name = cur_bucket.name;
            buckets_array[i].id = cur_bucket.id;
            long s = cur_bucket.items.size();
            buckets_array[i].items = new VideoItem[(int)s];
            for(int c = 0; c < s; c++)
                buckets_array[i].items[c] = cur_bucket.items.get(c);
        }

        // return buckets
        return buckets_array;
    }


    /**
     * Query to find videos that match search string
     * @param context is the context used for the ContentProvider
     * @param search is the term being searched
     * @param is_kit_kat boolean value stating if the query goes through a CursorLoader
     * @return video items
     */
    public static VideoItem[] searchVideos(Context context, String search, boolean is_kit_kat) {

        VideoItem cur_media_pl;
        ArrayList<VideoItem> medias_list = new ArrayList<VideoItem>();
        VideoItem[] media_array;
        int i;


        // query information needed to retrieve videos from device.
        Cursor cursor = null, cursThumb;
        // BUCKET_DISPLAY_NAME is not in this projection. The where clause can still refer to it,
        // but bucketId and the bucket name stay unset on the returned items.
        final String[] columns = {
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.RESOLUTION,
                MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.DATE_TAKEN,
                MediaStore.Video.Media.DATE_ADDED
        };

        // build search
        final String where = MediaStore.Video.Media.BUCKET_DISPLAY_NAME + " LIKE ? OR " + MediaStore.Video.Media.DATA + " LIKE ?";
        // The term is wrapped in % on both sides, so it matches anywhere in the bucket name or the
        // full file path, and a match on either column is enough. The term goes in as a bound
        // argument, not spliced into the SQL text.
        final String[] whereArgs = { "%" + search + "%", "%" + search + "%" };
        final String order = "";

        // content resolution handler
        ContentResolver resolver = context.getContentResolver();

        try {
            // use loader to gather videos
            if(is_kit_kat) {
                CursorLoader loader = new CursorLoader(context,
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        columns,                        // columns to query
                        where,                          // selection
                        whereArgs,                      // selection args
                        order                           // order by
                );
                cursor = loader.loadInBackground();
            }
            else {
                cursor = ContentResolverCompat.query(resolver,
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,    // query for videos
                        columns,                                        // projection (return columns)
                        where,                                          // selection for the where clause
                        whereArgs,                                      // selection arguments
                        null,                                           // order by
                        null
                );
            }

            // check if cursor has data
            if(cursor.moveToFirst()) {

                // cache the columns
                final int id_index = cursor.getColumnIndex(MediaStore.Video.Media._ID);
                final int data_index = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
                final int res_index = cursor.getColumnIndex(MediaStore.Video.Media.RESOLUTION);
                final int dur_index = cursor.getColumnIndex(MediaStore.Video.Media.DURATION);
                final int d_index = cursor.getColumnIndex(MediaStore.Video.Media.DATE_TAKEN);
                final int i_index = cursor.getColumnIndex(MediaStore.Video.Media.DATE_ADDED);

                // scan through media items
                do {
                    cur_media_pl = new VideoItem();

                    // set media type and read url
                    cur_media_pl.mediaType = 0;      // video
                    final String url = cursor.getString(data_index);

                    // a row without a path can't be listed or played
                    if(url == null)
                        continue;

                    // set media id, url
                    cur_media_pl.id = cursor.getLong(id_index);
                    cur_media_pl.path = url;
                    cur_media_pl.fileName = new File(url).getName();
                    cur_media_pl.thumbnailPath = "";             // no thumbnail

                    // resolve resolution
                    if(res_index >= 0) {

                        // scan resolution
                        final String res = cursor.getString(res_index);
                        if(res != null && res.length() > 0) {

                            // split based on 'x'
                            final String[] parts = res.split("x");
                            if(parts.length >= 2) {

                                try {

                                    // parse out values
                                    cur_media_pl.width = Integer.parseInt(parts[0]);
                                    cur_media_pl.height = Integer.parseInt(parts[1]);

                                } catch(Exception ignored) {}

                            }

                        }

                    }

                    // resolve duration
                    if(dur_index >= 0) {

                        // Integer division truncates to whole seconds before rounding, so 59999 ms
                        // gives 59.
                        try {

                            // cache duration
                            final int dur = Math.round(cursor.getInt(dur_index) / 1000);
                            if(dur > 0)
                                cur_media_pl.duration = dur;

                        } catch(Exception ignored) {}

                    }

                    // resolve date
                    if(d_index != -1)
                        cur_media_pl.date = cursor.getLong(d_index);
                    else if(i_index != -1)
                        cur_media_pl.date = cursor.getLong(i_index);
                    else {
                        // use file date
                        try {
                            final File file = new File(cur_media_pl.path);
                            if(file.exists())
                                cur_media_pl.date = file.lastModified();
                        }
                        catch(Exception ignored) {
                            cur_media_pl.date = -1;
                        }
                    }

                    // attempt to retrieve thumbnail
                    if(is_kit_kat) {
                        CursorLoader loader = new CursorLoader(context,
                                MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
                                new String[]{ MediaStore.Video.Thumbnails.DATA, MediaStore.Video.Thumbnails.WIDTH },
                                MediaStore.Video.Thumbnails.VIDEO_ID + " = " + cur_media_pl.id,
                                null,
                                null
                        );
                        cursThumb = loader.loadInBackground();
                    }
                    else {
                        cursThumb = ContentResolverCompat.query(resolver,
                                MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
                                new String[] { MediaStore.Video.Thumbnails.DATA, MediaStore.Video.Thumbnails.WIDTH },
                                MediaStore.Video.Thumbnails.VIDEO_ID + " = " + cur_media_pl.id,
                                null,
                                null,
                                null
                        );
                    }
                    try {

                        // resolve cursor result
                        if(cursThumb.moveToFirst())
                            cur_media_pl.thumbnailPath = cursThumb.getString(cursThumb.getColumnIndexOrThrow(MediaStore.Video.Thumbnails.DATA));

                    }
                    catch(Exception ignored) {}
                    finally { if(cursThumb != null) cursThumb.close(); }

                    // store current video item
                    medias_list.add(cur_media_pl);

                } while(cursor.moveToNext());
            }

        }
        finally {
            if(cursor != null)
                cursor.close();
        }

        // process existing videos
        media_array = new VideoItem[medias_list.size()];
        for( i = 0; i < media_array.length; i++)
            media_array[i] = medias_list.get(i);

        // return selected videos
        return media_array;
    }

}
