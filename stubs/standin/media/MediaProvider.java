/*
 * Stand-in for the phone's media library, Android's media provider (authority "media", MediaStore),
 * which Robolectric leaves empty. It indexes one folder of files made for the run into an in-memory
 * SQLite database and answers the app's MediaStore queries (external volume) by running their own
 * projections, selections and sort orders. Register it as the host would, before the app queries:
 *     Robolectric.setupContentProvider(MediaProvider.class, "media");
 * The folder is the phone's external storage, or the one the system property standin.media.folder
 * names. makeSamples(folder) writes a few small sample files into it.
 *
 * What it reads from the files: title = file name without extension, bucket = the file's folder,
 * album = an audio file's folder, artist = the album folder's parent ("<unknown>" at the top), album
 * art = the first image in the album folder, a playlist = a .m3u file (paths relative to it), a video
 * thumbnail = <the video's folder>/.thumbnails/<its base name>.png (or any picture type), an image
 * thumbnail = the image itself; folders whose names start with "." are skipped. A sidecar file
 * <file>.properties sets any column of that file's row (duration=215000, genre=Rock, track=1,
 * width=640, height=360, year=1999, orientation=90 ...); a duration it doesn't set is read with
 * MediaMetadataRetriever (under Robolectric: what the test gave
 * ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_DURATION, "215000") before the
 * provider was set up). scan() indexes files added since (the media scanner's job, e.g. after the
 * camera saved a photo). It is read-only (the app writes nothing to MediaStore) and serves rows, not
 * file contents: MediaStore's Thumbnails.getThumbnail gives null (a test that needs a bitmap sets
 * ShadowMediaStore.setStubBitmapForThumbnails).
 */
package standin.media;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Files.FileColumns;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class MediaProvider extends ContentProvider {

    /** Path after "external/", the table or view it reads, and the column the number in the path selects. */
    private static final String[][] PATHS = {
            {"audio/media", "audio", null}, {"audio/media/#", "audio", "_id"},
            {"audio/albums", "albums", null}, {"audio/albums/#", "albums", "_id"},
            {"audio/artists", "artists", null}, {"audio/artists/#", "artists", "_id"},
            {"audio/artists/#/albums", "albums", "artist_id"},
            {"audio/playlists", "playlists", null}, {"audio/playlists/#", "playlists", "_id"},
            {"audio/playlists/#/members", "playlist_members", "playlist_id"},
            {"audio/genres", "genres", null}, {"audio/genres/#", "genres", "_id"},
            {"audio/genres/#/members", "audio", "genre_id"},
            {"audio/albumart/#", "albumart", "_id"},
            {"video/media", "video", null}, {"video/media/#", "video", "_id"},
            {"video/thumbnails", "videothumbnails", null},
            {"images/media", "images", null}, {"images/media/#", "images", "_id"},
            {"images/thumbnails", "imagethumbnails", null}};

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        for (int i = 0; i < PATHS.length; i++) {
            MATCHER.addURI(MediaStore.AUTHORITY, "external/" + PATHS[i][0], i);
        }
    }

    private static final String[] TYPES = {"mp3 audio/mpeg", "wav audio/x-wav", "ogg audio/ogg",
            "m4a audio/mp4", "flac audio/flac", "wma audio/x-ms-wma", "mp4 video/mp4", "3gp video/3gpp",
            "mkv video/x-matroska", "webm video/webm", "avi video/avi", "jpg image/jpeg", "jpeg image/jpeg",
            "png image/png", "gif image/gif", "bmp image/bmp", "webp image/webp"};

    private static final String[] SCHEMA = {
            "CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT UNIQUE, _display_name TEXT, title TEXT,"
                    + " mime_type TEXT, media_type INTEGER, _size INTEGER, date_added INTEGER, date_modified INTEGER,"
                    + " datetaken INTEGER, bucket_id INTEGER, bucket_display_name TEXT, width INTEGER, height INTEGER,"
                    + " resolution TEXT, orientation INTEGER DEFAULT 0, duration INTEGER, artist TEXT, artist_id INTEGER,"
                    + " album TEXT, album_id INTEGER, track INTEGER, year INTEGER, genre TEXT, genre_id INTEGER,"
                    + " is_music INTEGER)",
            "CREATE VIEW audio AS SELECT *, _id AS audio_id FROM files WHERE media_type = 2",
            "CREATE VIEW video AS SELECT * FROM files WHERE media_type = 3",
            "CREATE VIEW images AS SELECT * FROM files WHERE media_type = 1",
            "CREATE VIEW imagethumbnails AS SELECT _id, _id AS image_id, 1 AS kind, _data, width, height FROM images",
            "CREATE TABLE videothumbnails (_id INTEGER PRIMARY KEY, video_id INTEGER, kind INTEGER, _data TEXT,"
                    + " width INTEGER, height INTEGER)",
            "CREATE VIEW albums AS SELECT album_id AS _id, album_id, album, artist, artist_id, count(*) AS numsongs,"
                    + " min(year) AS minyear, max(year) AS maxyear, (SELECT i._data FROM images i"
                    + " WHERE i.bucket_id = audio.bucket_id ORDER BY i._id LIMIT 1) AS album_art FROM audio GROUP BY album_id",
            "CREATE VIEW albumart AS SELECT _id, album_art AS _data FROM albums WHERE album_art IS NOT NULL",
            "CREATE VIEW artists AS SELECT artist_id AS _id, artist_id, artist, count(DISTINCT album_id)"
                    + " AS number_of_albums, count(*) AS number_of_tracks FROM audio GROUP BY artist_id",
            "CREATE VIEW genres AS SELECT genre_id AS _id, genre AS name FROM audio WHERE genre IS NOT NULL GROUP BY genre_id",
            "CREATE TABLE playlists (_id INTEGER PRIMARY KEY, name TEXT, _data TEXT, date_added INTEGER,"
                    + " date_modified INTEGER)",
            "CREATE TABLE playlist_map (_id INTEGER PRIMARY KEY, playlist_id INTEGER, audio_id INTEGER, play_order INTEGER)",
            "CREATE VIEW playlist_members AS SELECT m._id AS _id, m.audio_id, m.playlist_id, m.play_order, a._data,"
                    + " a._display_name, a.title, a.mime_type, a._size, a.date_added, a.duration, a.artist, a.artist_id,"
                    + " a.album, a.album_id, a.track, a.year, a.genre, a.genre_id, a.is_music"
                    + " FROM playlist_map m JOIN audio a ON a._id = m.audio_id"};

    /** An artist, album or genre id is the lowest id among its tracks. */
    private static final String IDS = "UPDATE files SET"
            + " artist_id = (SELECT min(_id) FROM files f WHERE f.media_type = 2 AND f.artist = files.artist),"
            + " album_id = (SELECT min(_id) FROM files f WHERE f.media_type = 2 AND f.artist = files.artist"
            + " AND f.album = files.album),"
            + " genre_id = (SELECT min(_id) FROM files f WHERE f.media_type = 2 AND f.genre = files.genre)"
            + " WHERE media_type = 2";

    private SQLiteDatabase db;
    private File folder;

    @Override
    public boolean onCreate() {
        String name = System.getProperty("standin.media.folder");
        folder = name != null ? new File(name) : Environment.getExternalStorageDirectory();
        db = SQLiteDatabase.create(null);
        for (String sql : SCHEMA) {
            db.execSQL(sql);
        }
        scan();
        return true;
    }

    /** Indexes the files added to the folder since the last scan and drops the ones that are gone. */
    public synchronized void scan() {
        List<File> lists = new ArrayList<>();
        walk(folder, lists);
        List<String> gone = new ArrayList<>();
        try (Cursor cursor = db.query("files", new String[] {"_data"}, null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                if (!new File(cursor.getString(0)).exists()) gone.add(cursor.getString(0));
            }
        }
        for (String path : gone) {
            db.delete("files", "_data = ?", new String[] {path});
        }
        db.execSQL("DELETE FROM videothumbnails WHERE video_id NOT IN (SELECT _id FROM files)");
        db.execSQL(IDS);
        db.execSQL("DELETE FROM playlists");
        db.execSQL("DELETE FROM playlist_map");
        for (File list : lists) {
            addPlaylist(list);
        }
    }

    private void walk(File dir, List<File> lists) {
        File[] files = dir.listFiles();
        if (files == null) return;
        Arrays.sort(files);
        for (File file : files) {
            String name = file.getName();
            if (name.startsWith(".")) continue;
            if (file.isDirectory()) {
                walk(file, lists);
            } else if (name.toLowerCase(Locale.ROOT).endsWith(".m3u")) {
                lists.add(file);
            } else if (mimeType(name) != null && DatabaseUtils.queryNumEntries(db, "files", "_data = ?",
                    new String[] {file.getAbsolutePath()}) == 0) {
                add(file);
            }
        }
    }

    private void add(File file) {
        String name = file.getName(), mime = mimeType(name), base = name.substring(0, name.lastIndexOf('.'));
        File dir = file.getParentFile();
        int type = mime.startsWith("image") ? FileColumns.MEDIA_TYPE_IMAGE
                : mime.startsWith("audio") ? FileColumns.MEDIA_TYPE_AUDIO : FileColumns.MEDIA_TYPE_VIDEO;
        ContentValues values = new ContentValues();
        values.put("_data", file.getAbsolutePath());
        values.put("_display_name", name);
        values.put("title", base);
        values.put("mime_type", mime);
        values.put("media_type", type);
        values.put("_size", file.length());
        values.put("date_added", file.lastModified() / 1000);
        values.put("date_modified", file.lastModified() / 1000);
        values.put("datetaken", file.lastModified());
        values.put("bucket_id", dir.getAbsolutePath().toLowerCase(Locale.ROOT).hashCode());
        values.put("bucket_display_name", dir.getName());
        if (type == FileColumns.MEDIA_TYPE_AUDIO) {
            values.put("album", dir.getName());
            values.put("artist", dir.equals(folder) || dir.getParentFile().equals(folder)
                    ? MediaStore.UNKNOWN_STRING : dir.getParentFile().getName());
            values.put("is_music", 1);
        } else if (type == FileColumns.MEDIA_TYPE_IMAGE) {
            BitmapFactory.Options bounds = bounds(file);
            values.put("width", bounds.outWidth);
            values.put("height", bounds.outHeight);
        }
        Properties sidecar = new Properties();
        try (InputStream in = new FileInputStream(file.getPath() + ".properties")) {
            sidecar.load(in);
        } catch (IOException none) {
            // no sidecar: the values above stay
        }
        for (String key : sidecar.stringPropertyNames()) {
            values.put(key, sidecar.getProperty(key));
        }
        if (type != FileColumns.MEDIA_TYPE_IMAGE && !values.containsKey("duration")) {
            retrieve(file, values);
        }
        if (values.get("width") != null && values.get("height") != null) {
            values.put("resolution", values.get("width") + "x" + values.get("height"));
        }
        long id = db.insertOrThrow("files", null, values);
        File[] thumbs = type != FileColumns.MEDIA_TYPE_VIDEO ? null
                : new File(dir, ".thumbnails").listFiles((d, n) -> n.startsWith(base + ".") && mimeType(n) != null);
        if (thumbs != null && thumbs.length > 0) {
            BitmapFactory.Options bounds = bounds(thumbs[0]);
            ContentValues thumb = new ContentValues();
            thumb.put("video_id", id);
            thumb.put("kind", MediaStore.Video.Thumbnails.MINI_KIND);
            thumb.put("_data", thumbs[0].getAbsolutePath());
            thumb.put("width", bounds.outWidth);
            thumb.put("height", bounds.outHeight);
            db.insertOrThrow("videothumbnails", null, thumb);
        }
    }

    private static void retrieve(File file, ContentValues values) {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(file.getAbsolutePath());
            values.put("duration", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            if (!values.containsKey("width")) {
                values.put("width", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                values.put("height", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            }
            retriever.release();
        } catch (Exception unreadable) {
            // a file the retriever can't read has no duration
        }
    }

    private static BitmapFactory.Options bounds(File image) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(image.getAbsolutePath(), options);
        return options;
    }

    private void addPlaylist(File list) {
        String name = list.getName();
        ContentValues values = new ContentValues();
        values.put("name", name.substring(0, name.length() - 4));
        values.put("_data", list.getAbsolutePath());
        values.put("date_added", list.lastModified() / 1000);
        values.put("date_modified", list.lastModified() / 1000);
        long id = db.insertOrThrow("playlists", null, values);
        int order = 0;
        try {
            for (String line : Files.readAllLines(list.toPath(), StandardCharsets.UTF_8)) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                File track = new File(line).isAbsolute() ? new File(line) : new File(list.getParentFile(), line);
                db.execSQL("INSERT INTO playlist_map (playlist_id, audio_id, play_order) SELECT ?, _id, ? FROM audio"
                        + " WHERE _data = ?", new Object[] {id, ++order, track.getAbsolutePath()});
            }
        } catch (IOException unreadable) {
            // the playlist keeps the members read so far
        }
    }

    private static String mimeType(String name) {
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        for (String type : TYPES) {
            if (type.startsWith(extension + " ")) return type.substring(extension.length() + 1);
        }
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = MATCHER.match(uri);
        if (match < 0) throw new IllegalArgumentException("Unknown URI " + uri);
        if (PATHS[match][2] != null) {
            selection = DatabaseUtils.concatenateWhere(PATHS[match][2] + " = ?", selection);
            String[] id = {uri.getPathSegments().get(3)};
            selectionArgs = selectionArgs == null ? id : DatabaseUtils.appendSelectionArgs(id, selectionArgs);
        }
        return db.query(PATHS[match][1], projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("The stand-in media library is read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The stand-in media library is read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The stand-in media library is read-only");
    }

    /**
     * Writes a small library into folder: three silent WAV tracks of two artists (Music/<artist>/<album>/,
     * with durations and genres in sidecars, album art and a playlist "Road Trip.m3u"), three MP4 stubs in
     * two buckets (Movies/Holidays with a thumbnail, Movies/Family) and three PNG images in two buckets
     * (Pictures/Trip, Pictures/Home) of different sizes.
     */
    public static void makeSamples(File folder) throws IOException {
        File album1 = new File(folder, "Music/Artist One/First Album"), album2 = new File(folder, "Music/Artist Two/Second Album");
        wav(new File(album1, "01 Morning.wav"), 1, "track=1\ngenre=Pop\n");
        wav(new File(album1, "02 Evening.wav"), 2, "track=2\ngenre=Pop\n");
        write(new File(album1, "cover.png"), png(40, 40, 0xC62828));
        wav(new File(album2, "01 Night.wav"), 3, "track=1\ngenre=Jazz\n");
        write(new File(folder, "Music/Road Trip.m3u"),
                "Artist One/First Album/02 Evening.wav\nArtist Two/Second Album/01 Night.wav\n".getBytes(StandardCharsets.UTF_8));
        File holidays = new File(folder, "Movies/Holidays");
        mp4(new File(holidays, "Beach Walk.mp4"), 5000, 320, 240);
        write(new File(holidays, ".thumbnails/Beach Walk.png"), png(64, 48, 0x0277BD));
        mp4(new File(holidays, "Harbour.mp4"), 8000, 640, 360);
        mp4(new File(folder, "Movies/Family/Birthday.mp4"), 12000, 1280, 720);
        write(new File(folder, "Pictures/Trip/Beach.png"), png(64, 48, 0x1565C0));
        write(new File(folder, "Pictures/Trip/Hills.png"), png(48, 64, 0x2E7D32));
        write(new File(folder, "Pictures/Home/Cat.png"), png(32, 32, 0xEF6C00));
    }

    /** Silent 8 kHz 8-bit mono WAV of the given length, with a sidecar holding its duration and more. */
    private static void wav(File file, int seconds, String properties) throws IOException {
        int size = 8000 * seconds;
        ByteBuffer bytes = ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN);
        bytes.put(ascii("RIFF")).putInt(36 + size).put(ascii("WAVEfmt ")).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                .put(ascii("data")).putInt(size);
        while (bytes.hasRemaining()) bytes.put((byte) 0x80);
        write(file, bytes.array());
        write(new File(file.getPath() + ".properties"), ("duration=" + seconds * 1000 + "\n" + properties).getBytes(StandardCharsets.UTF_8));
    }

    /** An MP4 file with only its ftyp box and an empty mdat (nothing here decodes it), with a sidecar. */
    private static void mp4(File file, int duration, int width, int height) throws IOException {
        write(file, ByteBuffer.allocate(32).putInt(24).put(ascii("ftypisom")).putInt(0x200).put(ascii("isommp41"))
                .putInt(8).put(ascii("mdat")).array());
        write(new File(file.getPath() + ".properties"),
                ("duration=" + duration + "\nwidth=" + width + "\nheight=" + height + "\n").getBytes(StandardCharsets.UTF_8));
    }

    /** A PNG of one colour. */
    private static byte[] png(int width, int height, int rgb) throws IOException {
        ByteArrayOutputStream rows = new ByteArrayOutputStream();
        for (int y = 0; y < height; y++) {
            rows.write(0);
            for (int x = 0; x < width; x++) {
                rows.write(rgb >> 16);
                rows.write(rgb >> 8);
                rows.write(rgb);
            }
        }
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(packed)) {
            deflater.write(rows.toByteArray());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put(new byte[] {8, 2, 0, 0, 0}).array());
        chunk(out, "IDAT", packed.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(ascii(type));
        crc.update(data);
        byte[] chunk = ByteBuffer.allocate(12 + data.length).putInt(data.length).put(ascii(type)).put(data)
                .putInt((int) crc.getValue()).array();
        out.write(chunk, 0, chunk.length);
    }

    private static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    private static void write(File file, byte[] bytes) throws IOException {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
    }
}
