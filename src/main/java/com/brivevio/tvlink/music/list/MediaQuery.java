/*
 * Reads the device's external audio library through MediaStore content URIs and turns the rows
 * into MediaItem arrays, row counts and album ids for a music browser. Each public query method
 * takes a boolean loader flag that picks how the cursor is obtained: either a support CursorLoader
 * whose loadInBackground runs synchronously on the calling thread, or a direct
 * ContentResolverCompat query. Either way the method walks the cursor and closes it in a finally
 * block. queryItems maps a numeric collection code to a projection, URI, selection and sort order,
 * then builds one MediaItem per row; loadItems is its unfiltered entry point. The album-id helpers
 * feed firstAlbumIdOf, and the findAlbumId methods call getAlbumArtPath to pick an album whose
 * cover file exists on disk. No state is kept between calls.
 */
package com.brivevio.tvlink.music.list;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio;
import android.provider.MediaStore.Audio.AlbumColumns;
import android.provider.MediaStore.Audio.AudioColumns;
import android.provider.MediaStore.Audio.Genres;
import android.provider.MediaStore.Audio.Playlists;
import android.support.v4.content.ContentResolverCompat;
import android.support.v4.content.CursorLoader;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.util.TimeUtils;

import java.io.File;
import java.util.ArrayList;

public final class MediaQuery {
    /**
     * One row of any list level. queryItems sets kind to 2 for a track, 3 for an album, 4 for an
     * artist, 5 for a playlist and 6 for a genre. firstAlbumIdOf tests location.type against
     * these same numbers, so changing one side means changing the other.
     */
    public static final class MediaItem {
        public long id;
        public String label;
        public String artwork;
        public String thumbnail;
        public String path;
        public String duration;
        public String sectionKey;
        public String album;
        public long artistId;
        /**
         * -1 marks a row with no album. queryItems stores -1 for artist, playlist and genre rows,
         * and getAlbumArtPath returns null for any negative id.
         */
        public long albumId = -1L;
        /**
         * Starts as an empty string rather than null. An artist row keeps this value when the
         * album-count column is absent.
         */
        public String subtitle = "";
        public boolean checked;
        public boolean visible;
        public boolean enabled;
        public byte sourceType;
        public byte searchSection;
        public byte kind;
        public String title = "";
        public String artistName = "";
        public String albumName = "";
    }
    /**
     * The Collection class represents a collection of MediaItem.
     */
    public static final class Collection {
        public byte      kind;
        public MediaItem[] items;
        public int       currentIndex;
        public String    title;
        public String    subtitle;
        public String    path;
        /**
         * The copy carries only the header fields. items stays null and currentIndex stays 0, so the copy
         * never shares the source array and the caller must fill both.
         */
        public final Collection copy() {
            final Collection item = new Collection();
            item.kind     = this.kind;
            item.items    = null; /* do not copy this array! */
            item.currentIndex    = 0;
            item.title    = this.title;
            item.subtitle = this.subtitle;
            item.path     = this.path;
            return item;
        }
    }
    public static final class CountLabel {
        public int count;
        public String label;
    }
    /**
     * Passes a null filter, so queryItems builds no LIKE clause. parent is used only by collection
     * codes 5 to 8, so other codes ignore it.
     */
    public static MediaItem[] loadItems(final Context context, final byte kind, final long parent, final boolean loader)
    {
        return queryItems(context, kind, parent, null, loader);
    }
    /**
     * Counts rows by stepping the cursor from CursorLoader.loadInBackground, which runs the query
     * on the caller's thread. A cursor with no rows gives -1 rather than 0. An exception while
     * building or loading the query also gives -1 through the outer catch.
     */
    private static final int countRows(final Context context, final String[] projection, final Uri uri,
                                       String selection, String[] selectionArgs, String sort)
                                        {
        int total;
        try
        {
            final Cursor cursor = new CursorLoader(context, uri, projection, selection, selectionArgs, sort).loadInBackground();
            total = 0;
            try
            {
                if (cursor.moveToFirst()) {
                    do { ++total; } while (cursor.moveToNext());
                } else {
                    total = -1;
                }
            }
            catch(Exception ex)
            {
                // An exception while stepping returns the number of rows counted so far. The
                // finally block still closes the cursor before that return completes.
                return total;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        catch(Exception ex)
        {
            total = -1;
        }
        return total;
    }
    /**
     * Gets the count from Cursor.getCount instead of stepping the rows, so an empty result gives
     * 0. total stays -1 when context is null, when the query throws, or when getCount throws.
     */
    private static final int queryCount(final Context context, final String[] projection, final Uri uri,
                                         String selection, String[] selectionArgs, String sort)
                                         {
        int total = -1;
        if (context != null)
        {
            Cursor cursor = null;
            try
            {
                cursor = ContentResolverCompat.query(context.getContentResolver(), uri, projection, selection, selectionArgs, sort, null);
                // close has its own try, so a failure while closing cannot replace a count that
                // has already been read.
                if (cursor != null) {try {total = cursor.getCount();} catch(RuntimeException ex) { /* ...ignore... */ } finally { try {cursor.close();}catch(Exception ignored){} }}
            }
            catch (Exception ex) {
                total = -1;
            }
        }
        return total;
    }
    /**
     * Counts audio rows whose ALBUM_ID equals albumId. The id is bound as a string selection
     * argument, so 42 becomes "42". The loader flag only chooses between countRows and queryCount,
     * and their results differ for empty albums as those helpers describe.
     */
    public static int countTracksInAlbum(final Context context, long albumId, final boolean loader) {
        int total = -1;
        if(context != null) {
            final String[] columns   = new String[] { AudioColumns._ID };
            final Uri uri            = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            final String[] args      = new String[] { Long.toString(albumId) };
            total = loader ? countRows(context, columns, uri, "ALBUM_ID = ?", args, "track ASC")
                    : queryCount(context, columns, uri, "ALBUM_ID = ?", args, "track ASC");
        }
        return total;
    }
    /**
     * Counts the rows of the per-artist albums URI built from artistId. No selection is needed
     * because the URI itself scopes the query to that artist.
     */
    public static int countAlbumsByArtist(final Context context, long artistId, final boolean loader) {
        int total = -1;
        if(context != null) {
            final String[] columns = new String[]{AudioColumns._ID};
            final Uri uri = Audio.Artists.Albums.getContentUri("external", artistId);
            total = loader ? countRows(context, columns, uri, null, null, "album ASC")
                    : queryCount(context, columns, uri, null, null, "album ASC");
        }
        return total;
    }
    /**
     * Counts the rows of the members URI for one playlist. A null context returns -1 without
     * querying.
     */
    public static int countPlaylistMembers(final Context context, long playlistId, final boolean loader) {
        int total = -1;
        if(context != null) {
            final String[] columns   = new String[] { AudioColumns._ID };
            final Uri uri            = Audio.Playlists.Members.getContentUri("external", playlistId);
            total = loader ? countRows(context, columns, uri, null, null, "_display_name ASC")
                    : queryCount(context, columns, uri, null, null, "_display_name ASC");
        }
        return total;
    }
    /**
     * Counts the rows of the members URI for one genre. The sort order is passed along but does
     * not change the count.
     */
    public static int countGenreMembers(final Context context, long genreId, final boolean loader) {
        int total = -1;
        if(context != null) {
            final String[] columns = new String[]{AudioColumns._ID};
            final Uri uri = Audio.Genres.Members.getContentUri("external", genreId);
            total = loader ? countRows(context, columns, uri, null, null, "_display_name ASC")
                    : queryCount(context, columns, uri, null, null, "_display_name ASC");
        }
        return total;
    }
    /**
     * Picks one album id for a browse location. Artist (4), genre (6) and playlist (5) locations
     * take the first entry of the matching albumIdsBy/In list. An album location (3) is its own
     * id, and any other type falls back to location.albumId. For example, an artist whose tracks
     * give {12, 12, 30} yields 12. An empty list leaves the result at -1.
     */
    public static long firstAlbumIdOf(final Context context, final com.brivevio.tvlink.data.MediaItem location, final boolean loader) {
        long result = -1;
        long[] temp = null;
        if(location.type == 4)
        {
            temp = albumIdsByArtist(context, location.id, loader);
            if(temp != null && temp.length > 0) {result = temp[0];}
        } else if(location.type == 6)
        {
            temp = albumIdsInGenre(context, location.id, loader);
            if(temp != null && temp.length > 0) {result = temp[0];}
        } else if(location.type == 5)
        {
            temp = albumIdsInPlaylist(context, location.id, loader);
            if(temp != null && temp.length > 0) {result = temp[0];}
        } else if(location.type == 3)
        {
            result = location.id;
        } else
        {
            result = location.albumId;
        }
        return result;
    }
    /**
     * Returns one album id per matching track row, not per album, so ids repeat. For example, two
     * tracks on album 12 and one on album 30 give {12, 12, 30}, ordered by the tracks' display
     * names. No matching rows gives a zero-length array, not null.
     */
    public static long[] albumIdsByArtist(final Context context, long artistId, final boolean loader) {
        Cursor cursor = null; final CursorLoader loader2;
        final String[] columns = new String[]{AudioColumns.ALBUM_ID};
        final Uri uri = Audio.Media.EXTERNAL_CONTENT_URI;
        final String[] selectionArgs = new String[]{Long.toString(artistId)};
        final String sortOrder = "_display_name ASC";
        if(loader) {
            loader2 = new CursorLoader(context, uri, columns, "ARTIST_ID = ?", selectionArgs, sortOrder);
            cursor = loader2.loadInBackground();
        } else {
            cursor = ContentResolverCompat.query(context.getContentResolver(), uri, columns, "ARTIST_ID = ?", selectionArgs, sortOrder, null);
        }
        final ArrayList<Long> list = new ArrayList<Long>();
        try {
            if(cursor.moveToFirst()) {
                int id;
                do {
                    // The column index is looked up again on every row. It is the same on each
                    // pass because the projection does not change.
                    id = cursor.getColumnIndex(Audio.Media.ALBUM_ID);
                    list.add(cursor.getLong(id));
                } while(cursor.moveToNext());
            }
        }
        finally
        {
            // Runs whether or not reading throws, so the cursor is closed before any exception
            // leaves the method.
            if(cursor != null) {cursor.close();}
        }
        // Unboxes the Long list into a primitive array of the same length and order.
        final long[] result = new long[list.size()];
        for(int i = 0; i < result.length; ++i)
        {
            result[i] = list.get(i);
        }
        return result;
    }
    private static String getAlbumArtPath(final Context context, long id, final boolean loader) {
        String result = null; Cursor c = null;
        CursorLoader l;
        if(id >= 0) {
            final Uri i = Uri.parse("content://media/external/audio/albumart");
            final Uri u = ContentUris.withAppendedId(i, id);
            final String [] p = new String [] { MediaStore.Images.ImageColumns.DATA };
            if(!loader) {c = ContentResolverCompat.query(context.getContentResolver(), u, p, null, null, null, null);}
            else { l = new CursorLoader(context, u, p, null, null, null); c = l.loadInBackground(); }
            if(c != null) {
                try {
                    int index = c.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
                    // The result of moveToFirst is not checked. On an empty cursor, getString
                    // throws, and the catch turns that into a null result.
                    c.moveToFirst();
                    result = c.getString(index);
                } catch (Exception ex) {
                    result = null;
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
                // A path is kept only if it is non-empty and names a file that exists. This check
                // runs only when a cursor was returned.
                if(result == null || result.length() == 0 || !new File(result).exists()) {result = null;}
            }
        }
        return result;
    }
    /**
     * Walks the album ids of the artist's tracks in display-name order and returns the first
     * positive id whose cover file exists, or -1 if none does. Every candidate row costs one
     * getAlbumArtPath query, even when an album id repeats across tracks.
     */
    public static long findAlbumIdByArtist(final Context context, long artistId, final boolean loader) {
        long result = -1L; Cursor cursor = null;
        final String[] columns = new String[]{AudioColumns.ALBUM_ID};
        final Uri uri = Audio.Media.EXTERNAL_CONTENT_URI;
        final String[] selectionArgs = new String[]{Long.toString(artistId)};
        final String sortOrder = "_display_name ASC";
        if(loader) {
            final CursorLoader loader2 = new CursorLoader(context, uri, columns, "ARTIST_ID = ?", selectionArgs, sortOrder);
            cursor = loader2.loadInBackground();
        } else
        {
            cursor = ContentResolverCompat.query(context.getContentResolver(), uri, columns, "ARTIST_ID = ?", selectionArgs, sortOrder, null);
        }
        try {
            if(cursor.moveToFirst()) {
                final int mId = cursor.getColumnIndex(Audio.Media.ALBUM_ID);
                long mIdi = -1; String path;
                do {
                    mIdi = cursor.getLong(mId);
                    /* attempt to determine if cover already exists */
                    if (mIdi > 0) {
                        path = getAlbumArtPath(context, mIdi, loader);
                        // break stops at the first album with a cover. The finally block still
                        // closes the outer cursor.
                        if (path != null && path.length() > 0) {result = mIdi;break;}
                    }
                } while(cursor.moveToNext());
            }
        }
        finally
        {
            if(cursor != null) {cursor.close();}
        }
        return result;
    }
    /**
     * Same search as findAlbumIdByArtist, but over the members of one playlist. The URI scopes the
     * rows, so the selection is empty and no arguments are bound.
     */
    public static long findAlbumIdInPlaylist(final Context context, long playlistId, final boolean loader) {
        long result = -1L; Cursor cursor = null;
        final String[] columns = new String[]{AudioColumns.ALBUM_ID};
        final Uri uri = Audio.Playlists.Members.getContentUri("external", playlistId);
        final String sortOrder = "_display_name ASC";
        if(loader) {
            final CursorLoader loader2 = new CursorLoader(context, uri, columns, "", null, sortOrder);
            cursor = loader2.loadInBackground();
        } else
        {
            cursor = ContentResolverCompat.query(context.getContentResolver(), uri, columns, "", null, sortOrder, null);
        }
        try {
            if(cursor.moveToFirst()) {
                final int mId = cursor.getColumnIndex(Audio.Media.ALBUM_ID);
                long mIdi = -1; String path;
                do {
                    mIdi = cursor.getLong(mId);
                    /* attempt to determine if cover already exists */
                    if (mIdi > 0) {
                        path = getAlbumArtPath(context, mIdi, loader);
                        if (path != null && path.length() > 0) {result = mIdi;break;}
                    }
                } while(cursor.moveToNext());
            }
        }
        finally
        {
            if(cursor != null) {cursor.close();}
        }
        return result;
    }
    /**
     * Lists the album id of every playlist member row, with repeats, in display-name order. No
     * rows gives an empty array.
     */
    public static long[] albumIdsInPlaylist(final Context context, long playlistId, final boolean loader) {
        Cursor cursor = null;
        final String[] columns = new String[]{AudioColumns.ALBUM_ID};
        final Uri uri = Audio.Playlists.Members.getContentUri("external", playlistId);
        final String sortOrder = "_display_name ASC";
        if(loader) {
            final CursorLoader loader2 = new CursorLoader(context, uri, columns, "", null, sortOrder);
            cursor = loader2.loadInBackground();
        } else {cursor = ContentResolverCompat.query(context.getContentResolver(), uri, columns, "", null, sortOrder, null);}
        final ArrayList<Long> list = new ArrayList<Long>();
        try {
            if(cursor.moveToFirst()) {
                int id;
                do {
                    id = cursor.getColumnIndex(Audio.Media.ALBUM_ID);
                    list.add(cursor.getLong(id));
                } while(cursor.moveToNext());
            }
        }
        finally
        {
            if(cursor != null) {cursor.close();}
        }
        final long[] result = new long[list.size()];
        for(int i = 0; i < result.length; ++i)
        {
            result[i] = list.get(i);
        }
        return result;
    }
    /**
     * Lists the album id of every member row of one genre, with repeats, in display-name order. No
     * rows gives an empty array.
     */
    public static long[] albumIdsInGenre(final Context context, long genreId, final boolean loader) {
        Cursor cursor = null;
        final String[] columns = new String[]{AudioColumns.ALBUM_ID};
        final Uri uri = Audio.Genres.Members.getContentUri("external", genreId);
        final String sortOrder = "_display_name ASC";
        if(loader) {
            final CursorLoader loader2 = new CursorLoader(context, uri, columns, "", null, sortOrder);
            cursor = loader2.loadInBackground();
        } else
        {
            cursor = ContentResolverCompat.query(context.getContentResolver(), uri, columns, "", null, sortOrder, null);
        }
        final ArrayList<Long> list = new ArrayList<Long>();
        try {
            if(cursor.moveToFirst()) {
                int id;
                do {
                    id = cursor.getColumnIndex(Audio.Media.ALBUM_ID);
                    list.add(cursor.getLong(id));
                } while(cursor.moveToNext());
            }
        }
        finally
        {
            if(cursor != null) {cursor.close();}
        }
        final long[] result = new long[list.size()];
        for(int i = 0; i < result.length; ++i)
        {
            result[i] = list.get(i);
        }
        return result;
    }
    /**
     * Returns a MediaItem[] list with the rows of the given collection type.  parent is the album, artist,
     * playlist or genre ID for the nested collections, and filter, where supported, restricts results by name.
     */
    public static MediaItem[] queryItems(final Context context, final byte collection, final long parent, final String filter, final boolean loader)
    {
        Cursor cursor           = null;
        final ArrayList<MediaItem> list  = new ArrayList<MediaItem>();
        String[] columns      = null;
        String sort           = "";
        Uri uri               = null;
        String condition      = "";
        String[] conditionAr  = null;
        // The collection codes are not the MediaItem.kind values. Code 0 gives tracks (kind 2), 1
        // artists (4), 2 albums (3), 3 genres (6) and 4 playlists (5). Code 5 gives the albums of
        // artist parent (3), 6 the tracks of album parent (2), 7 the members of genre parent (2)
        // and 8 the members of playlist parent (2).
        if(collection == 0)
        {
            columns = new String[] {
                    AudioColumns._ID,
                    AudioColumns.DATA,
                    AudioColumns.TITLE,
                    AudioColumns.ARTIST,
                    AudioColumns.ARTIST_ID,
                    AudioColumns.ALBUM_ID,
                    AudioColumns.DURATION,
                    AudioColumns.ALBUM };
            uri = Audio.Media.EXTERNAL_CONTENT_URI;
            sort = "title ASC";
            // The filter is bound as an argument wrapped in %, so "rain" becomes "%rain%" and
            // matches any title containing it. A % or _ typed in the filter still acts as a LIKE
            // wildcard.
            if(filter != null) {condition = AudioColumns.TITLE + " LIKE ?"; conditionAr = new String[] { "%" + filter + "%" };}
        } else {
            if(collection == 1)
            {
                columns = new String[] {
                        AudioColumns._ID,
                        AudioColumns.ARTIST,
                        Audio.Artists.NUMBER_OF_ALBUMS };
                uri = Audio.Artists.EXTERNAL_CONTENT_URI;
                sort = Audio.Artists.ARTIST + " ASC";
                if(filter != null) {condition = Audio.Artists.ARTIST + " LIKE ?"; conditionAr = new String[] { "%" + filter + "%" };}
            } else {
                if(collection == 2)
                {
                    columns = new String[] {
                            AudioColumns._ID,
                            AudioColumns.ALBUM,
                            AudioColumns.ARTIST
                    };
                    uri = Audio.Albums.EXTERNAL_CONTENT_URI;
                    sort = AlbumColumns.ALBUM + " ASC";
                    if(filter != null) {condition = AlbumColumns.ALBUM + " LIKE ?"; conditionAr = new String[] { "%" + filter + "%" };}
                } else {
                    if(collection == 4)
                    {
                        columns = new String[] { AudioColumns._ID, MediaStore.Audio.Playlists.NAME };
                        uri = Audio.Playlists.EXTERNAL_CONTENT_URI;
                        sort = Playlists.NAME + " ASC";
                        if(filter != null) {condition = Playlists.NAME + " LIKE ?"; conditionAr = new String[] { "%" + filter + "%" };}
                    } else if(collection == 3)
                    {
                        // Genres build no LIKE condition, so filter is ignored here, as it is for
                        // codes 5 to 8.
                        columns = new String[] {AudioColumns._ID, Genres.NAME};
                        uri = Genres.EXTERNAL_CONTENT_URI;
                        sort = Genres.NAME + " ASC";
                    } else if(collection == 6) {
                        columns = new String[] { AudioColumns._ID, AudioColumns.DATA, AudioColumns.TITLE, AudioColumns.ALBUM,
                                AudioColumns.ALBUM_ID, AudioColumns.DURATION, AudioColumns.ARTIST, AudioColumns.ARTIST_ID };
                        uri = Audio.Media.EXTERNAL_CONTENT_URI;
                        // Selects the tracks of one album by binding parent as the ALBUM_ID
                        // argument, with results in track-number order.
                        condition = "ALBUM_ID = ?";
                        conditionAr = new String[] { Long.toString(parent) };
                        sort = AudioColumns.TRACK + " ASC";
                    } else if(collection == 5){
                        columns = new String[] { AudioColumns._ID, AudioColumns._ID, AudioColumns.ALBUM, AlbumColumns.NUMBER_OF_SONGS };
                        uri = Audio.Artists.Albums.getContentUri("external", parent); /* where parent is the Artist ID */
                        sort = "album ASC";
                    } else if(collection == 8)
                    {
                        columns = new String[] {AudioColumns._ID, AudioColumns.DATA, AudioColumns.TITLE, AudioColumns.ARTIST,
                                AudioColumns.DURATION, AudioColumns.ALBUM_ID, AudioColumns.ALBUM, AudioColumns.ARTIST_ID };
                        uri = Audio.Playlists.Members.getContentUri("external", parent); /* where parent is the playlist ID */
                        sort = "_display_name ASC";
                    } else if(collection == 7)
                    {
                        columns = new String[] {AudioColumns._ID, AudioColumns.DATA, AudioColumns.TITLE, AudioColumns.ARTIST,
                                AudioColumns.DURATION, AudioColumns.ALBUM_ID, AudioColumns.ALBUM, AudioColumns.ARTIST_ID};
                        uri = Audio.Genres.Members.getContentUri("external", parent);
                        sort = "_display_name ASC";
                    }
                }
            }
        }
        // The same loader flag choice as in the other helpers: a CursorLoader run on this thread,
        // or a direct resolver query.
        if (loader) {
            final CursorLoader cursorLoader = new CursorLoader(context, uri, columns, condition, conditionAr, sort);
            cursor = cursorLoader.loadInBackground();
        } else {
            cursor = ContentResolverCompat.query(context.getContentResolver(), uri, columns, condition, conditionAr, sort, null);
        }
        MediaItem row;
        try {
            // A null cursor or one with no rows skips every branch, so the method returns a
            // zero-length array, not null.
            if (cursor != null && cursor.moveToFirst()) {
                if (collection == 0) {
                    // Column indexes are resolved once before the loop and reused for each row.
                    final int mediaId = cursor.getColumnIndex(AudioColumns._ID), mediaPath = cursor.getColumnIndex(AudioColumns.DATA),
                            mediaTitle = cursor.getColumnIndex(AudioColumns.TITLE), mediaArtist = cursor.getColumnIndex(AudioColumns.ARTIST),
                            mediaArtistId = cursor.getColumnIndex(AudioColumns.ARTIST_ID),
                            mediaIdArt = cursor.getColumnIndex(AudioColumns.ALBUM_ID),
                            mediaDuration = cursor.getColumnIndex(AudioColumns.DURATION),
                            mediaAlbum = cursor.getColumnIndex(AudioColumns.ALBUM);
                    do {
                        row = new MediaItem();
                        row.sourceType = 0;
                        row.kind = 2;
                        row.path = cursor.getString(mediaPath);
                        row.id = cursor.getLong(mediaId);
                        row.title = cursor.getString(mediaTitle);
                        row.artistName = cursor.getString(mediaArtist);
                        row.albumId = cursor.getLong(mediaIdArt);
                        // MediaStore durations are in milliseconds, and integer division drops the
                        // fraction. For example, 215900 ms becomes 215 seconds before
                        // TimeUtils.formatSeconds formats it.
                        row.duration = TimeUtils.formatSeconds(cursor.getInt(mediaDuration) / 1000);
                        row.albumName = cursor.getString(mediaAlbum);
                        // Top-level track rows show the artist name as their subtitle.
                        row.subtitle = row.artistName;
                        row.artistId = cursor.getLong(mediaArtistId);
                        list.add(row);
                    }
                    while (cursor.moveToNext());
                } else {
                    if (collection == 1) {
                        final int columnId = cursor.getColumnIndex(AudioColumns._ID),
                                columnName = cursor.getColumnIndex(Audio.Artists.ARTIST),
                                columnAlbums = cursor.getColumnIndex(Audio.Artists.NUMBER_OF_ALBUMS);
                        do {
                            row = new MediaItem();
                            row.kind = 4;
                            row.sourceType = 0;
                            row.path = "";
                            row.id = cursor.getLong(columnId);
                            // Artist rows carry their id both in id and in artistId.
                            row.artistId = row.id;
                            row.title = cursor.getString(columnName);
                            // getColumnIndex returns -1 when the album-count column is absent. In
                            // that case the subtitle keeps its empty default.
                            if (columnAlbums != -1) {
                                try {
                                    // Builds the count, a space and the resource text, for example
                                    // "3 " followed by the text of audio_sort_albums. Any failure
                                    // there falls back to an empty subtitle.
                                    row.subtitle = cursor.getString(columnAlbums) + " " + context.getResources().getString(R.string.audio_sort_albums);
                                } catch (Exception ex) {
                                    row.subtitle = "";
                                }
                            }
                            row.albumId = -1;
                            list.add(row);
                        }
                        while (cursor.moveToNext());
                    } else {
                        if (collection == 2) {
                            final int mediaId = cursor.getColumnIndex(AudioColumns._ID),
                                    albumName = cursor.getColumnIndex(AudioColumns.ALBUM),
                                    artistName = cursor.getColumnIndex(AudioColumns.ARTIST);
                            do {
                                row = new MediaItem();
                                row.kind = 3;
                                row.sourceType = 0;
                                row.path = "";
                                row.id = cursor.getLong(mediaId);
                                row.title = cursor.getString(albumName);
                                row.subtitle = cursor.getString(artistName);
                                // For album rows, albumId repeats the row id, while artistId and
                                // albumName keep their defaults.
                                row.albumId = cursor.getLong(mediaId);
                                list.add(row);
                            }
                            while (cursor.moveToNext());
                        } else {
                            if (collection == 4) {
                                final int columnId = cursor.getColumnIndex(AudioColumns._ID),
                                        columnName = cursor.getColumnIndex(Playlists.NAME);
                                do {
                                    row = new MediaItem();
                                    row.kind = 5;
                                    row.sourceType = 0;
                                    row.path = "";
                                    row.id = cursor.getLong(columnId);
                                    row.title = cursor.getString(columnName);
                                    row.subtitle = "";
                                    row.albumId = -1;
                                    list.add(row);
                                }
                                while (cursor.moveToNext());
                            } else if (collection == 3) {
                                final int columnId = cursor.getColumnIndex(AudioColumns._ID),
                                        columnName = cursor.getColumnIndex(Genres.NAME);
                                do {
                                    row = new MediaItem();
                                    row.kind = 6;
                                    row.sourceType = 0;
                                    row.path = "";
                                    row.id = cursor.getLong(columnId);
                                    row.title = cursor.getString(columnName);
                                    row.subtitle = "";
                                    row.albumId = -1;
                                    list.add(row);
                                }
                                while (cursor.moveToNext());
                            } else if (collection == 5) {
                                final int columnId = cursor.getColumnIndex(AudioColumns._ID),
                                        columnAlbumName = cursor.getColumnIndex(AudioColumns.ALBUM),
                                        columnNoSongs = cursor.getColumnIndex(AlbumColumns.NUMBER_OF_SONGS);
                                do {
                                    row = new MediaItem();
                                    row.kind = 3;
                                    row.sourceType = 0;
                                    row.id = cursor.getLong(columnId);
                                    // The artist id is not read from the cursor. It is taken from
                                    // parent, because the per-artist URI already limits rows to
                                    // that artist.
                                    row.artistId = parent;
                                    row.title = cursor.getString(columnAlbumName);
                                    // The song count is joined to the audio_sort_songs text.
                                    // Unlike the artist branch, there is no catch here, so a
                                    // failure propagates out of queryItems after the cursor is
                                    // closed.
                                    row.subtitle = cursor.getString(columnNoSongs) + " " + context.getResources().getString(R.string.audio_sort_songs);
                                    row.albumId = cursor.getLong(columnId);
                                    row.albumName = row.title;
                                    list.add(row);
                                }
                                while (cursor.moveToNext());
                            } else if (collection == 6) {
                                final int mId = cursor.getColumnIndex(AudioColumns._ID), mData = cursor.getColumnIndex(AudioColumns.DATA),
                                        mTitle = cursor.getColumnIndex(AudioColumns.TITLE), mAlbum = cursor.getColumnIndex(AudioColumns.ALBUM),
                                        mAlbId = cursor.getColumnIndex(AudioColumns.ALBUM_ID), mDur = cursor.getColumnIndex(AudioColumns.DURATION),
                                        mArtistName = cursor.getColumnIndex(AudioColumns.ARTIST), mArtistId = cursor.getColumnIndex(AudioColumns.ARTIST_ID);
                                do {
                                    row = new MediaItem();
                                    row.kind = 2;
                                    row.sourceType = 0;
                                    row.path = cursor.getString(mData);
                                    row.id = cursor.getLong(mId);
                                    row.title = cursor.getString(mTitle);
                                    row.duration = TimeUtils.formatSeconds(cursor.getInt(mDur) / 1000);
                                    // Album track rows use the formatted duration as their
                                    // subtitle. The top-level, playlist and genre track rows use
                                    // the artist name instead.
                                    row.subtitle = row.duration;
                                    row.albumId = cursor.getLong(mAlbId);
                                    row.albumName = cursor.getString(mAlbum);
                                    row.artistName = cursor.getString(mArtistName);
                                    row.artistId = cursor.getLong(mArtistId);
                                    list.add(row);
                                }
                                while (cursor.moveToNext());
                            } else if (collection == 8) {
                                final int mId = cursor.getColumnIndex(AudioColumns._ID), mPath = cursor.getColumnIndex(AudioColumns.DATA),
                                        mTitle = cursor.getColumnIndex(AudioColumns.TITLE), mArtist = cursor.getColumnIndex(AudioColumns.ARTIST),
                                        mArtId = cursor.getColumnIndex(AudioColumns.ARTIST_ID),
                                        mAlbId = cursor.getColumnIndex(AudioColumns.ALBUM_ID),
                                        mDuration = cursor.getColumnIndex(AudioColumns.DURATION),
                                        mAlbum = cursor.getColumnIndex(AudioColumns.ALBUM);
                                do {
                                    row = new MediaItem();
                                    row.kind = 2;
                                    row.sourceType = 0;
                                    row.path = cursor.getString(mPath);
                                    row.id = cursor.getLong(mId);
                                    row.title = cursor.getString(mTitle);
                                    row.artistName = cursor.getString(mArtist);
                                    row.subtitle = row.artistName;
                                    row.duration = TimeUtils.formatSeconds(cursor.getInt(mDuration) / 1000);
                                    row.albumId = cursor.getLong(mAlbId);
                                    row.albumName = cursor.getString(mAlbum);
                                    row.artistId = cursor.getLong(mArtId);
                                    list.add(row);
                                }
                                while (cursor.moveToNext());
                            } else if (collection == 7) {
                                final int mId = cursor.getColumnIndex(AudioColumns._ID), mPath = cursor.getColumnIndex(AudioColumns.DATA),
                                        mTitle = cursor.getColumnIndex(AudioColumns.TITLE), mArtist = cursor.getColumnIndex(AudioColumns.ARTIST),
                                        mArtId = cursor.getColumnIndex(AudioColumns.ARTIST_ID),
                                        mAlbId = cursor.getColumnIndex(AudioColumns.ALBUM_ID),
                                        mDuration = cursor.getColumnIndex(AudioColumns.DURATION),
                                        mAlbum = cursor.getColumnIndex(AudioColumns.ALBUM);
                                do {
                                    row = new MediaItem();
                                    row.kind = 2;
                                    row.sourceType = 0;
                                    row.path = cursor.getString(mPath);
                                    row.id = cursor.getLong(mId);
                                    row.title = cursor.getString(mTitle);
                                    row.artistName = cursor.getString(mArtist);
                                    row.subtitle = row.artistName;
                                    row.duration = TimeUtils.formatSeconds(cursor.getInt(mDuration) / 1000);
                                    row.albumId = cursor.getLong(mAlbId);
                                    row.albumName = cursor.getString(mAlbum);
                                    row.artistId = cursor.getLong(mArtId);
                                    list.add(row);
                                }
                                while (cursor.moveToNext());
                            }
                        }
                    }
                }
            }
        } finally {
            // Closes the cursor on every branch and also when building a row throws.
            if (cursor != null) {
                cursor.close();
            }
        }
        final MediaItem[] listOut;
        // Copies the rows into an array in cursor order, which keeps the sort order passed to the
        // query.
        int sz = list.size(); listOut = new MediaItem[sz];
        for(int i = 0; i < sz; ++i) {listOut[i] = list.get(i);}
        return listOut;
    }
}
