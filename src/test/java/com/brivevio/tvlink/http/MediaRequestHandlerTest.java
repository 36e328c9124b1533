/*
 * Starts a ServerHandle in media mode on a free local port, hands items to its
 * MediaRequestHandler, then fetches them over HTTP and compares the body or the 404 status. Each
 * route serves something handed over beforehand: /trk by track index, /aid by media-store id, /art
 * by label count, /img by image index, /cam by the scene index, /vid and /now by the last path,
 * /val and /sky by map key, /rly by a path within the media root, /dpb from the linked Dropbox
 * folder, and / with the description. A fresh server is started before each test and stopped after
 * it.
 */
package com.brivevio.tvlink.http;

import static org.junit.Assert.assertEquals;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.brivevio.tvlink.camera.CameraHelper;
import com.brivevio.tvlink.gallery.GalleryLoader;
import com.brivevio.tvlink.music.list.MediaQuery;
import com.brivevio.tvlink.util.PreferenceStore;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MediaRequestHandlerTest {

    /**
     * The temporary folder is the media root, so /rly serves only files under it.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    private ServerHandle server;
    private MediaRequestHandler media;
    private int port;

    /** The media store's audio table, holding one track. */
    public static class AudioProvider extends ContentProvider {
        /**
         * Static because Robolectric creates the provider from its class; tests set it before
         * calling setupContentProvider.
         */
        static String path;
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Only one value is added per row, so the row fits a single-column projection.
            MatrixCursor cursor = new MatrixCursor(projection);
            if (ContentUris.parseId(uri) == 42) cursor.addRow(new Object[] { path });
            return cursor;
        }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void startServer() throws Exception {
        // Binding port 0 picks a free port. The socket is closed at the end of the try block so
        // the server can bind the same port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // No listener is passed, as this test reads only served files and never callbacks.
        server = new ServerHandle(port, null, "APPUUID1", "media");
        media = server.mediaHandler;
        media.setContext(context);
        media.setMediaRoot(folder.getRoot().getPath());
        // This string is what the server answers for the root path.
        media.setMediaDescription("192.168.1.20");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Writes the content as UTF-8 under the media root, creating parent folders, and returns the
     * absolute path for handing to the handler.
     */
    private String file(String name, String content) throws Exception {
        File file = new File(folder.getRoot(), name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes("UTF-8"));
        }
        return file.getPath();
    }

    private String get(String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
        // A non-200 status becomes the text "HTTP <code>", so one assertEquals checks either the
        // body or the status.
        if (connection.getResponseCode() != 200) return "HTTP " + connection.getResponseCode();
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            for (int b; (b = in.read()) != -1; ) bytes.write(b);
            return bytes.toString("UTF-8");
        }
    }

    @Test
    public void servesWhatThePhoneHandedOver() throws Exception {
        MediaQuery.MediaItem track = new MediaQuery.MediaItem();
        track.path = file("song.mp3", "track");
        // Index 0 holds null, so /trk/1 serves the second entry: the route's number is the array
        // position.
        media.sendMusicTracks(new MediaQuery.MediaItem[] { null, track });
        MediaQuery.CountLabel art = new MediaQuery.CountLabel();
        // The art route matches by this count, so /art/5 serves this label's file.
        art.count = 5;
        art.label = file("art.jpg", "cover");
        media.sendMusicLabels(new MediaQuery.CountLabel[] { art });
        GalleryLoader.ImageItem image = new GalleryLoader.ImageItem();
        image.path = file("image.png", "picture");
        media.sendGalleryImages(new GalleryLoader.ImageItem[] { image });
        CameraHelper.SceneHolder shot = new CameraHelper.SceneHolder();
        shot.imagePath = file("shot.jpg", "shot");
        // sendScene returns the index under which /cam serves the shot.
        int index = media.sendScene(shot);
        media.sendMediaPath(file("movie.mp4", "movie"));
        media.sendNowPlaying(art.label);
        HashMap<String, String> values = new HashMap<>();
        values.put("key", "value");
        // The value is a file URI, and /sky looks up its path parameter as a key of this map and
        // serves the file the URI names.
        values.put("Music/a.mp3", new File(track.path).toURI().toString());
        media.sendMediaMap(values);
        AudioProvider.path = track.path;
        Robolectric.setupContentProvider(AudioProvider.class, MediaStore.AUTHORITY);

        assertEquals("track", get("/trk/1"));
        assertEquals("track", get("/aid/42"));
        assertEquals("cover", get("/art/5"));
        assertEquals("picture", get("/img/0"));
        assertEquals("shot", get("/cam/" + index));
        assertEquals("movie", get("/vid"));
        assertEquals("cover", get("/now"));
        assertEquals("value", get("/val/key"));
        // The path parameter is URL-encoded, and after decoding Music/a.mp3 matches the key
        // exactly.
        assertEquals("track", get("/sky?path=Music%2Fa.mp3"));
        assertEquals("192.168.1.20", get("/"));
        // An absolute path is served because it lies under the media root.
        assertEquals("track", get("/rly?path=" + track.path));
    }

    @Test
    public void unknownItemsAndFilesOutsideTheMediaRootAreNotFound() throws Exception {
        // No tracks, no labels, no scenes, no map and no Dropbox session are handed over, so each
        // route below has nothing to match.
        media.sendMusicTracks(new MediaQuery.MediaItem[0]);
        Robolectric.setupContentProvider(AudioProvider.class, MediaStore.AUTHORITY);
        File outside = File.createTempFile("outside", ".txt");
        outside.deleteOnExit();

        assertEquals("HTTP 404", get("/trk/0"));
        // A route number that is not numeric is treated as not found, not as an error.
        assertEquals("HTTP 404", get("/trk/x"));
        assertEquals("HTTP 404", get("/aid/41"));
        assertEquals("HTTP 404", get("/art/5"));
        assertEquals("HTTP 404", get("/cam/3"));
        assertEquals("HTTP 404", get("/rly?path=" + outside.getPath()));
        // A path that starts in the media root and climbs out of it with .. is refused like a path
        // outside it.
        assertEquals("HTTP 404", get("/rly?path=" + folder.getRoot() + "/../" + outside.getName()));
        assertEquals("HTTP 404", get("/dpb?path=/a.mp3"));
        assertEquals("HTTP 404", get("/sky?path=a.mp3"));
        assertEquals("HTTP 404", get("/xyz"));
    }

    @Test
    public void dropboxFilesComeFromTheLinkedFolder() throws Exception {
        // The file lies in the dropbox subfolder of the media root, and the preference points the
        // handler at that folder.
        file("dropbox/Music/a.mp3", "dropbox track");
        new PreferenceStore(context).putString("dropbox_folder", folder.getRoot() + "/dropbox");
        AndroidAuthSession session = new AndroidAuthSession(new AppKeyPair("k", "s"), Session.AccessType.DROPBOX);
        session.startAuthentication(context);
        media.sendDropboxSession(new DropboxAPI<>(session));

        assertEquals("dropbox track", get("/dpb?path=/Music/a.mp3"));
        // A missing Dropbox file gives status 200 with an empty body, since get returns "" and not
        // "HTTP 404".
        assertEquals("", get("/dpb?path=/Music/missing.mp3"));
    }
}
