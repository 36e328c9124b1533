/*
 * Runs the cloud browser against local folders. fill writes a song, a clip and a photo into the
 * folder that a preference names for Dropbox or OneDrive. open pairs with the TV, enters Cloud
 * from the drawer and signs in to one provider. The tests browse, play or show files and check the
 * command the TV gets, its proxy name and the byte count the TV fetched; others keep favourites,
 * queue files from both providers, or log out. On the TV side, files are told apart by size: 2000
 * bytes for the song, 4000 for the clip and 3000 for the extra queued song.
 */
package com.brivevio.tvlink.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.brivevio.tvlink.AppHarness;
import com.brivevio.tvlink.R;
import com.brivevio.tvlink.data.MediaItem;
import com.brivevio.tvlink.favorites.RecordStore;
import com.brivevio.tvlink.home.HomeActivity;
import com.brivevio.tvlink.images.RemoteImageViewerActivity;
import com.brivevio.tvlink.music.MusicPlayerActivity;
import com.brivevio.tvlink.util.PreferenceStore;
import com.brivevio.tvlink.videos.player.VideoPlayerActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CloudJobsTest {

    @Rule public final AppHarness harness = new AppHarness();

    /** Fills a cloud folder: a Music folder with a song, a photo and a clip at its root. */
    private void fill(String setting) throws Exception {
        // The folder path is read from the app's own preferences, so the files land where the
        // browser lists them.
        File folder = new File(new PreferenceStore(harness.app).getString(setting, ""));
        AppHarness.write(new File(folder, "Music/song.mp3"), 2000);
        AppHarness.write(new File(folder, "clip.mp4"), 4000);
        // A 64x48 image with one red pixel, written through ImageIO as a real JPEG so there is
        // something to decode for thumbnails and display.
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        image.setRGB(10, 10, 0xff0000);
        ImageIO.write(image, "jpg", new File(folder, "photo.jpg"));
    }

    /** Pairs, opens Cloud from the drawer and signs in to a provider (Dropbox shows its sign-in screen). */
    private CloudBrowserActivity open(String provider) throws Exception {
        // Only the chosen provider's folder is filled.
        fill(provider.equals("Dropbox") ? "dropbox_folder" : "onedrive_folder");
        harness.pair();
        harness.tapItem(harness.openDrawer(), "Cloud");
        CloudBrowserActivity cloud = (CloudBrowserActivity) harness.follow();
        harness.tapItem(harness.files(), provider);
        if (provider.equals("Dropbox")) {
            harness.follow();
        }
        // clip.mp4 lies at the root, so seeing it confirms the root listing has arrived.
        harness.waitFor("the " + provider + " root", () -> harness.texts().contains("clip.mp4"));
        return cloud;
    }

    @Test
    public void signsInToDropboxAndBrowsesAFolder() throws Exception {
        open("Dropbox");
        assertTrue(harness.texts().containsAll(Arrays.asList("Music", "photo.jpg")));
        // Signing in stores the token under dropbox_token_key, here "standin".
        assertEquals("standin", new PreferenceStore(harness.app).getString("dropbox_token_key", ""));
        harness.tapItem(harness.files(), "Music");
        harness.waitFor("the Music folder", () -> harness.texts().contains("song.mp3"));
    }

    @Test
    public void signsInToOneDriveAndBrowsesAFolder() throws Exception {
        open("OneDrive");
        // OneDrive has no token checked here; the app's isOneDriveLinked flag is checked instead.
        assertTrue(harness.app.isOneDriveLinked());
        harness.tapItem(harness.files(), "Music");
        harness.waitFor("the Music folder", () -> harness.texts().contains("song.mp3"));
    }

    @Test
    public void showsThumbnailsOfDropboxImages() throws Exception {
        CloudBrowserActivity cloud = open("Dropbox");
        // The thumbnail's file name is dbi_ plus the String hashCode of the Dropbox path, then
        // .dat, in the activity's external files folder. A non-empty file means bytes were
        // written.
        File thumbnail = new File(cloud.getExternalFilesDir(null), "dbi_" + "/photo.jpg".hashCode() + ".dat");
        harness.waitFor("the photo's thumbnail", () -> thumbnail.length() > 0);
        harness.waitFor("the thumbnail in the list", () -> harness.row(harness.files(), "photo.jpg").findViewById(R.id.file_thumb).isShown());
    }

    @Test
    public void playsADropboxSongOnTheTv() throws Exception {
        open("Dropbox");
        harness.tapItem(harness.files(), "Music");
        harness.waitFor("the Music folder", () -> harness.texts().contains("song.mp3"));
        harness.tapItem(harness.files(), "song.mp3");
        // Tapping a song opens the music player, which sends PROCESS_PLAYLIST with the dpb proxy
        // for Dropbox. A fetched body of 2000 bytes shows the song itself was served.
        assertTrue(harness.follow() instanceof MusicPlayerActivity);
        JSONObject playlist = harness.awaitCommand("PROCESS_PLAYLIST").getJSONObject("params");
        assertEquals("dpb", playlist.getString("proxy"));
        harness.waitFor("the TV to play the song", () -> harness.tv.fetched.containsValue(2000L));
    }

    @Test
    public void playsAOneDriveSongOnTheTv() throws Exception {
        open("OneDrive");
        harness.tapItem(harness.files(), "Music");
        harness.waitFor("the Music folder", () -> harness.texts().contains("song.mp3"));
        harness.tapItem(harness.files(), "song.mp3");
        assertTrue(harness.follow() instanceof MusicPlayerActivity);
        // For OneDrive the same playlist names the sky proxy.
        assertEquals("sky", harness.awaitCommand("PROCESS_PLAYLIST").getJSONObject("params").getString("proxy"));
        harness.waitFor("the TV to play the song", () -> harness.tv.fetched.containsValue(2000L));
    }

    @Test
    public void playsAOneDriveVideoOnTheTv() throws Exception {
        open("OneDrive");
        harness.tapItem(harness.files(), "clip.mp4");
        assertTrue(harness.follow() instanceof VideoPlayerActivity);
        // Videos go out as PLAY_PROXY_VIDEO, with the proxy under specific_proxy rather than
        // proxy.
        assertEquals("sky", harness.awaitCommand("PLAY_PROXY_VIDEO").getJSONObject("params").getString("specific_proxy"));
        harness.waitFor("the TV to play the clip", () -> harness.tv.fetched.containsValue(4000L));
    }

    @Test
    public void showsADropboxPhotoOnTheTv() throws Exception {
        open("Dropbox");
        harness.tapItem(harness.files(), "photo.jpg");
        assertTrue(harness.follow() instanceof RemoteImageViewerActivity);
        JSONObject shown = harness.awaitCommand("SHOW_PROXY_IMAGE").getJSONObject("params");
        // Photos use SHOW_PROXY_IMAGE and the rly proxy. The JPEG's size is not fixed, so any
        // non-empty fetch counts.
        assertEquals("rly", shown.getString("specific_proxy"));
        harness.waitFor("the TV to show the photo", () -> harness.tv.fetched.values().stream().anyMatch(n -> n > 0));
    }

    @Test
    public void keepsTheProviderAndAFileAsFavourites() throws Exception {
        fill("dropbox_folder");
        harness.pair();
        harness.tapItem(harness.openDrawer(), "Cloud");
        harness.follow();
        // Starring the Dropbox row stores one record under byte 24, with path dropbox.
        harness.row(harness.files(), "Dropbox").findViewById(R.id.file_device_favourite_button).performClick();
        harness.waitFor("the provider kept", () -> RecordStore.getRecords(harness.app, (byte) 24, false).length == 1);
        assertEquals("dropbox", RecordStore.getRecords(harness.app, (byte) 24, false)[0].path);
        harness.tapItem(harness.files(), "Dropbox");
        harness.follow();
        harness.waitFor("the Dropbox root", () -> harness.texts().contains("clip.mp4"));
        // The file's favourite button is reached only after its overflow button is clicked.
        View clip = harness.row(harness.files(), "clip.mp4");
        clip.findViewById(R.id.media_overflow_button).performClick();
        clip.findViewById(R.id.media_favourite).performClick();
        // The file's record, under byte 26, keeps the leading slash of its Dropbox path.
        harness.waitFor("the file kept", () -> RecordStore.getRecords(harness.app, (byte) 26, false).length == 1);
        assertEquals("/clip.mp4", RecordStore.getRecords(harness.app, (byte) 26, false)[0].path);

        // In Home's Favourites list, the Cloud entry leads to the Dropbox one, which reopens the
        // browser at the Dropbox root.
        harness.backTo(HomeActivity.class);
        harness.tap("Favourites");
        harness.frames();
        harness.tapItem(harness.listIn(R.id.home_favourites_recyclerview), "Cloud");
        harness.frames();
        harness.tapItem(harness.listIn(R.id.home_favourites_recyclerview), "Dropbox");
        assertTrue(harness.follow() instanceof CloudBrowserActivity);
        harness.waitFor("the Dropbox root", () -> harness.texts().contains("clip.mp4"));
    }

    @Test
    public void queuedFilesPlayFromHomesQueue() throws Exception {
        // Written before open, so this extra 3000-byte song sits in the Dropbox root beside fill's
        // files. The OneDrive folder is filled separately because open fills only Dropbox's.
        AppHarness.write(new File(new PreferenceStore(harness.app).getString("dropbox_folder", ""), "still here.mp3"), 3000);
        fill("onedrive_folder");
        open("Dropbox");
        queue("still here.mp3", 1);
        // The queued item keeps the Dropbox path with its leading slash and carries the proxy name
        // dpb as its caption.
        MediaItem queued = harness.app.copyQueue().get(0);
        assertEquals("/still here.mp3", queued.path);
        assertEquals("dpb", queued.caption);
        harness.backTo(HomeActivity.class);
        harness.tapItem(harness.openDrawer(), "Cloud");
        harness.follow();
        harness.tapItem(harness.files(), "OneDrive");
        harness.waitFor("the OneDrive root", () -> harness.texts().contains("clip.mp4"));
        queue("clip.mp4", 2);

        // Each entry played from Home's Queue must still reach the TV through its own provider:
        // the song by PROCESS_PLAYLIST at 3000 bytes, the clip by PLAY_PROXY_VIDEO at 4000.
        harness.backTo(HomeActivity.class);
        harness.tap("Queue");
        harness.frames();
        harness.tapItem(harness.listIn(R.id.home_queue_recyclerview), "still here.mp3");
        harness.follow();
        harness.awaitCommand("PROCESS_PLAYLIST");
        harness.waitFor("the TV to play the song", () -> harness.tv.fetched.containsValue(3000L));
        harness.backTo(HomeActivity.class);
        harness.tapItem(harness.listIn(R.id.home_queue_recyclerview), "clip.mp4");
        harness.follow();
        harness.awaitCommand("PLAY_PROXY_VIDEO");
        harness.waitFor("the TV to play the clip", () -> harness.tv.fetched.containsValue(4000L));
    }

    /** Adds a file of the list shown to the queue, which then holds that many items. */
    private void queue(String file, int size) {
        View row = harness.row(harness.files(), file);
        row.findViewById(R.id.media_overflow_button).performClick();
        row.findViewById(R.id.media_add_to_queue).performClick();
        // The wait tolerates a null queue and ends only when the queue holds exactly size items,
        // so a second call needs the first item still present.
        harness.waitFor("the queue", () -> harness.app.copyQueue() != null && harness.app.copyQueue().size() == size);
    }

    @Test
    public void logsOut() throws Exception {
        open("Dropbox");
        harness.screen().findViewById(R.id.file_browser_logout).performClick();
        // Confirming the logout dialog unlinks Dropbox and deletes the stored token. The provider
        // list comes back in the same activity, with no new screen started.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        harness.idle();
        assertFalse(harness.app.isDropboxLinked());
        assertFalse(new PreferenceStore(harness.app).contains("dropbox_token_key"));
        harness.waitFor("the providers", () -> harness.texts().containsAll(Arrays.asList("Dropbox", "OneDrive")));
        assertTrue(shadowOf(harness.app).getNextStartedActivity() == null);
    }
}
