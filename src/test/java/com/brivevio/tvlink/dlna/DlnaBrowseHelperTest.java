/*
 * Checks DlnaBrowseHelper.parseItems, which turns a DIDL-Lite listing into FileEntry rows, against
 * a listing of five items and one container, and checks that unreadable input gives null.
 */
package com.brivevio.tvlink.dlna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brivevio.tvlink.files.BaseFileBrowser.FileEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DlnaBrowseHelperTest {

    /**
     * The listing holds a song, a clip, a photo, a video item without res, a text item and, last,
     * a storage folder.
     */
    private static final String DIDL = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
            + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">"
            + "<item id=\"1\" parentID=\"0\"><dc:title>Song</dc:title><upnp:class>object.item.audioItem.musicTrack</upnp:class>"
            + "<upnp:artist>Ann</upnp:artist><upnp:album>First</upnp:album>"
            + "<res duration=\"1:02:03.500\">http://server/song.mp3</res></item>"
            + "<item id=\"2\" parentID=\"0\"><dc:title>Clip</dc:title><upnp:class>object.item.videoItem</upnp:class>"
            + "<res duration=\"4:05\">http://server/clip.mp4</res></item>"
            + "<item id=\"3\" parentID=\"0\"><dc:title>Photo</dc:title><upnp:class>object.item.imageItem.photo</upnp:class>"
            + "<res>http://server/photo.jpg</res></item>"
            + "<item id=\"4\" parentID=\"0\"><dc:title>No file</dc:title><upnp:class>object.item.videoItem</upnp:class></item>"
            + "<item id=\"5\" parentID=\"0\"><dc:title>Text</dc:title><upnp:class>object.item.textItem</upnp:class>"
            + "<res>http://server/notes.txt</res></item>"
            + "<container id=\"6\" parentID=\"0\"><dc:title>Music</dc:title><upnp:class>object.container.storageFolder</upnp:class></container>"
            + "</DIDL-Lite>";

    @Test
    public void foldersComeFirstThenPlayableItemsByKind() {
        // Four entries come back: the item without res and the text item are dropped, and the
        // container moves ahead of the items although it comes last in the XML.
        FileEntry[] entries = DlnaBrowseHelper.parseItems(DIDL);
        assertEquals(4, entries.length);
        assertTrue(entries[0].isFolder);
        assertEquals("Music", entries[0].name);
        assertEquals("6", entries[0].key);
        assertEquals(0, entries[1].type);
        assertEquals("http://server/song.mp3", entries[1].location);
        // Durations become whole seconds: 1:02:03.500 gives 3600 + 120 + 3 = 3723, with the half
        // second dropped.
        assertEquals(3723, entries[1].size);
        // The artist goes into album, and the album title goes into extra.
        assertEquals("Ann", entries[1].album);
        assertEquals("First", entries[1].extra);
        assertEquals(1, entries[2].type);
        // 4:05 reads as minutes and seconds, giving 245; the photo has no duration and gets size
        // 0.
        assertEquals(245, entries[2].size);
        assertEquals(2, entries[3].type);
        assertEquals(0, entries[3].size);
    }

    @Test
    public void anUnreadableListingIsNull() {
        // Truncated XML yields null rather than an empty array.
        assertNull(DlnaBrowseHelper.parseItems("<DIDL-Lite><item"));
    }
}
