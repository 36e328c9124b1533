package com.brivevio.tvlink.cloud;

import com.a.a.d.p;
import com.a.a.d.z;
import com.brivevio.tvlink.files.BaseFileBrowser;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;

import java.util.ArrayList;
import java.util.List;

/**
 * Converts Dropbox listing entries into BaseFileBrowser.FileEntry objects.
 */
public final class DropboxFileMapper {

    /**
     * Converts a {@link p} cloud item to a FileEntry.
     *
     * @param md The item to convert.
     * @return The converted FileEntry, will be null if the item can not
     * be converted.
     */
    public static BaseFileBrowser.FileEntry fromOneDriveItem(p md) {
        boolean skip = false;
        BaseFileBrowser.FileEntry result = new BaseFileBrowser.FileEntry();

        // Branches are tried in order: d, then c, then f or e, then g. The first non-null one
        // decides the result, so an item with several set takes the earliest branch. md must not
        // be null.
        if (md.d != null) {
            /* This is a directory */
            result.type = 0;
            result.name = md.b;
            result.key = md.a;
            result.location = md.a;
            // Directories keep location equal to key and get no thumbnail.
            result.isFolder = true;
        } else if (md.c != null) {
            /* This is an audio file */
            result.type = 0;
            result.name = md.b;
            result.key = md.a;
            result.imageUrl = DropboxFileMapper.getFirstLinkUrl(md);
            result.location = md.a().b("@content.downloadUrl").c();
        } else if ((md.f != null) || (md.e != null)) {
            /* this is a image */
            result.type = 2;
            result.name = md.b;
            result.key = md.a;
            result.imageUrl = DropboxFileMapper.getFirstLinkUrl(md);
            result.location = md.a().b("@content.downloadUrl").c();
        } else if (md.g != null) {
            /* this is a video */
            result.type = 1;
            result.name = md.b;
            result.key = md.a;
            result.imageUrl = DropboxFileMapper.getFirstLinkUrl(md);
            result.location = md.a().b("@content.downloadUrl").c();
        } else {
            /*
             * If none of the above conditions match then this is an unrecognized
             * file type, ignore it.
             */
            skip = true;
        }

        if (skip) {
            result = null;
        }

        return result;
    }

    /**
     * Returns the url of the first entry in the item's link list
     * if available, otherwise returns null.
     *
     * @param md The item containing the links.
     * @return The first link url, or null.
     */
    private static String getFirstLinkUrl(p md) {
        String result = null;
        // Every level is null-checked. Only the first list element is read, and an empty list
        // gives null.
        if ((md != null) && (md.k != null) && (md.k.b() != null)) {
            if (!md.k.b().isEmpty()) {
                if (((z) md.k.b().get(0)).a != null) {
                    if (((z) md.k.b().get(0)).a.a != null) {
                        result = ((z) md.k.b().get(0)).a.a;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Takes the listed Dropbox entries and converts them to the file type supported by the client.
     * Directories and audio files get type 0, videos 1 and images 2; other files are skipped.
     *
     * @param entries The entries listed from Dropbox.
     * @return The list of files converted.
     */
    public static BaseFileBrowser.FileEntry[] toFileItems(final List<DropboxAPI.Entry> entries) {
        final int totalSize = entries.size();
        final ArrayList<BaseFileBrowser.FileEntry> items = new ArrayList<BaseFileBrowser.FileEntry>();
        BaseFileBrowser.FileEntry curItem;
        DropboxAPI.Entry curEntry;
        int type = -1;

        for (int i = 0; i < totalSize; i++) {
            boolean isdir = false;
            curItem = new BaseFileBrowser.FileEntry();
            if (entries.get(i).isDir) {
                type = 0;
                isdir = true;
            } else {
                // The extension is the text after the last dot, compared case-insensitively.
                // Example: "clip.MP4" gives "MP4", type 1. A name with no dot is used whole and
                // matches nothing. A name made only of dots splits to an empty array, hence the
                // empty-extension fallback.
                final String name_parts[] = entries.get(i).path.split("\\.");
                String ext;
                if (name_parts.length > 0) {
                    ext = name_parts[name_parts.length - 1];
                } else {
                    ext = "";
                }

                final String audio_ext[] = {"mp3", "wma", "wav"};
                final String video_ext[] = {"avi", "mkv", "asf", "wmv", "mp4",
                        "3gp", "vro", "mpg", "mpeg", "ts", "tp", "trp", "divx"};
                final String image_ext[] = {"jpeg", "jpg", "png"};
                // Reset for each file so a name that matches nothing does not inherit the previous
                // entry's type, and is skipped.
                type = -1;

                for (final String a_ext : audio_ext) {
                    if (ext.equalsIgnoreCase(a_ext)) {
                        type = 0;
                    }
                }

                for (final String v_ext : video_ext) {
                    if (ext.equalsIgnoreCase(v_ext)) {
                        type = 1;
                    }
                }

                for (final String img_ext : image_ext) {
                    if (ext.equalsIgnoreCase(img_ext)) {
                        type = 2;
                    }
                }
            }

            if (type >= 0) {
                curEntry = entries.get(i);
                curItem.type = (byte)(type);
                curItem.isFolder = isdir;
                curItem.name = curEntry.fileName();
                curItem.location = curEntry.path;
                curItem.key = curEntry.path;
                if (curEntry.thumbExists) {
                    // imageUrl holds the marker "1", not a URL, when thumbExists is set.
                    curItem.imageUrl = "1";
                } else {
                    curItem.imageUrl = null;
                }

                items.add(curItem);
            }
        }

        // Return the list of files found.
        final int itemSize = items.size();
        // Keeps the listing order, minus skipped entries. An empty input gives an empty array, and
        // entries must not be null.
        final BaseFileBrowser.FileEntry[] results = new BaseFileBrowser.FileEntry[itemSize];
        for (int i = 0; i < itemSize; i++) {
            results[i] = items.get(i);
        }

        return results;
    }

    public static final class ListingPage {
        public DropboxAPI<AndroidAuthSession> client;
        public BaseFileBrowser.FileEntry[] files;
        public String cursor;
        public boolean addToHistory;
    }
}
