/*
 * Drives the Images gallery through AppHarness over a library built in openGallery: sample media
 * plus thirteen zoo photos. Modification times and pixel sizes are chosen so that each sort order
 * has a known head. openGallery writes and dates the files, scans the media, pairs and opens the
 * gallery. The tests then switch albums and sort orders, search, toggle favourites and open the
 * viewer. They check the item lists shown, the stored records, and the commands and fetches the TV
 * sees. sorted and shown read the gallery list, and favourite clicks one item's favourite button.
 */
package com.brivevio.tvlink.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.support.v4.view.ViewPager;

import com.brivevio.tvlink.AppHarness;
import com.brivevio.tvlink.R;
import com.brivevio.tvlink.favorites.RecordStore;
import com.brivevio.tvlink.images.LocalImageViewerActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import standin.media.MediaProvider;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class GalleryJobsTest {

    @Rule public final AppHarness harness = new AppHarness();

    @Before
    public void openGallery() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        // The four files dated below are among these samples, and setLastModified only takes
        // effect on files that exist.
        MediaProvider.makeSamples(storage);
        // taken an hour apart, the cat last
        String[] taken = {"Music/Artist One/First Album/cover.png", "Pictures/Trip/Beach.png", "Pictures/Trip/Hills.png",
                "Pictures/Home/Cat.png"};
        for (int i = 0; i < taken.length; i++) {
            // Index i is set (4 - i) hours back: cover 4 hours, Beach 3, Hills 2 and Cat 1, so Cat
            // is the newest of the four.
            new File(storage, taken[i]).setLastModified(System.currentTimeMillis() - (taken.length - i) * 3600000L);
        }
        // 17 photos: 13 of a zoo, a day old but the last, the largest and newest
        for (int i = 11; i <= 23; i++) {
            File photo = new File(storage, "Pictures/Zoo/Zoo " + i + ".png");
            photo.getParentFile().mkdirs();
            // Zoo 23 is 80 by 80 pixels and the other twelve are 8 by 8, which is what puts Zoo 23
            // first by resolution.
            ImageIO.write(new BufferedImage(i == 23 ? 80 : 8, i == 23 ? 80 : 8, BufferedImage.TYPE_INT_RGB), "png", photo);
            // Zoo 23 is dated now, newer than Cat an hour ago, so it heads the date order. Zoo 11
            // to 22 are a day old and fall after the four dated samples.
            photo.setLastModified(System.currentTimeMillis() - (i == 23 ? 0 : 86400000L));
        }
        // The scan runs only after every file and date is in place. Pairing and the Images drawer
        // item then open the gallery, and frames lets it draw.
        harness.media.scan();
        harness.pair();
        harness.tapItem(harness.openDrawer(), "Images");
        harness.follow();
        harness.frames();
    }

    @Test
    public void browsesAlbumsAllDateAndSize() {
        // The albums appear as First Album, Home, Trip and Zoo, which is alphabetical.
        assertEquals(Arrays.asList(Arrays.asList("First Album"), Arrays.asList("Home"), Arrays.asList("Trip"), Arrays.asList("Zoo")), shown());
        harness.screen().findViewById(R.id.gallery_toggle_selection_icon).performClick(); // the sort choices open
        harness.frames();
        harness.tap("Trip");
        harness.frames();
        assertFalse(harness.texts().contains("By date")); // and close when the album opens
        assertEquals(Arrays.asList(Arrays.asList("Beach.png"), Arrays.asList("Hills.png")), shown());
        harness.back();

        // the library's order, every photo
        List<List<String>> all = sorted("All images");
        // All images lists every photo: four samples plus thirteen zoo photos make 17.
        assertEquals(17, all.size());
        assertEquals(Arrays.asList(Arrays.asList("cover.png"), Arrays.asList("Cat.png"), Arrays.asList("Beach.png"),
                Arrays.asList("Hills.png"), Arrays.asList("Zoo 11.png")), all.subList(0, 5));
        // By date is newest first: Zoo 23 at now, then Cat at 1 hour, Hills at 2, Beach at 3 and
        // cover at 4, matching the times set in openGallery.
        assertEquals(Arrays.asList(Arrays.asList("Zoo 23.png"), Arrays.asList("Cat.png"), Arrays.asList("Hills.png"),
                Arrays.asList("Beach.png"), Arrays.asList("cover.png")), sorted("By date").subList(0, 5));
        // Of this order, only Zoo 23's first place follows from the sizes set here, 80 pixels
        // against 8.
        assertEquals(Arrays.asList(Arrays.asList("Zoo 23.png"), Arrays.asList("Beach.png"), Arrays.asList("Hills.png"),
                Arrays.asList("cover.png"), Arrays.asList("Cat.png")), sorted("By resolution").subList(0, 5));
        assertEquals(4, sorted("Albums").size());

        harness.back();
        harness.screen().findViewById(R.id.home_toggle_display).performClick(); // the list of features shows the counts
        // The Images row must show the same 17 images as the library, and the wait covers the
        // count arriving after the toggle.
        harness.waitFor("Home's count", () -> AppHarness.textsOf(harness.row(harness.list(R.id.fragment_recyclerview), "Images")).contains("17 images"));
    }

    @Test
    public void searchFindsImages() {
        harness.search("Home");
        // The term Home finds exactly one image, Cat.png, the only photo in the Home album.
        assertEquals("Cat.png", harness.items(harness.listIn(R.id.gallery_search_recycler_view)).get(0).get(0));
        assertEquals(1, harness.listIn(R.id.gallery_search_recycler_view).getAdapter().getItemCount());
    }

    @Test
    public void favouritesAnAlbumAndAnImage() {
        // Position 2 of the album list is Trip, counting from zero after First Album and Home.
        favourite(2);
        assertTrue(harness.texts().contains("Trip added to favourites"));
        assertEquals(1, RecordStore.getRecords(harness.app, (byte) 18, false).length);
        harness.tap("Trip");
        harness.frames();
        // Inside Trip, position 1 is Hills.png, after Beach.png.
        favourite(1);
        assertTrue(harness.texts().contains("Hills.png added to favourites"));
        assertEquals(1, RecordStore.getRecords(harness.app, (byte) 17, false).length);
        // A second click on the same button removes the favourite again, leaving no image record.
        favourite(1);
        assertTrue(harness.texts().contains("Hills.png removed from favourites"));
        assertEquals(0, RecordStore.getRecords(harness.app, (byte) 17, false).length);
    }

    @Test
    public void theViewerShowsEachImageOnTheTv() throws Exception {
        harness.tap("Trip");
        harness.frames();
        harness.tap("Beach.png");
        LocalImageViewerActivity viewer = (LocalImageViewerActivity) harness.follow();
        // Beach.png is Trip's first image, so the set sent to the TV starts at init_pos 0.
        assertEquals(0, harness.awaitCommand("GALLERY_IMAGE_SET").getJSONObject("params").getInt("init_pos"));
        File storage = Environment.getExternalStorageDirectory();
        // The TV fetches each image by its index under the harness's media address. The byte count
        // fetched must equal the file's length on disk.
        harness.waitFor("the TV to fetch the image", () -> harness.tv.fetched.containsKey(AppHarness.MEDIA + "img/0"));
        assertEquals(new File(storage, "Pictures/Trip/Beach.png").length(), (long) harness.tv.fetched.get(AppHarness.MEDIA + "img/0"));

        ((ViewPager) viewer.findViewById(R.id.image_viewer_pager)).setCurrentItem(1);
        // Moving the pager to item 1 sends that index, and the TV then fetches Hills.png as img/1.
        assertEquals(1, harness.awaitCommand("SHOW_GALLERY_IMAGE").getJSONObject("params").getInt("index"));
        harness.waitFor("the TV to fetch the image", () -> harness.tv.fetched.containsKey(AppHarness.MEDIA + "img/1"));
        assertEquals(new File(storage, "Pictures/Trip/Hills.png").length(), (long) harness.tv.fetched.get(AppHarness.MEDIA + "img/1"));
        assertTrue(harness.texts().contains("Hills.png"));
    }

    /**
     * Clicks the favourite button of the item at a position in the gallery list, then runs frames
     * so the message that follows can be read.
     */
    private void favourite(int position) {
        harness.item(harness.listIn(R.id.gallery_recycler_view), position).findViewById(R.id.media_image_favourite_button)
                .performClick();
        harness.frames();
    }

    /**
     * Opens the sort choices, taps one by its label and returns the list then shown. Each call
     * reopens the choices first.
     */
    private List<List<String>> sorted(String order) {
        harness.screen().findViewById(R.id.gallery_toggle_selection_icon).performClick();
        harness.frames();
        harness.tap(order);
        harness.frames();
        return shown();
    }

    private List<List<String>> shown() {
        return harness.items(harness.listIn(R.id.gallery_recycler_view));
    }
}
