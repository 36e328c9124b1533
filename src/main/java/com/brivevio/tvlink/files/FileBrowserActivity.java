/*
 * Lets the user browse the app's own cache and files directories, their external counterparts and
 * the first filesystem root through the shared file-browser screen. loadDevices offers those five
 * locations as devices. openDeviceAt, openFileOrFolder and openParentFolder each read a directory
 * through listFiles and hand the result to the base class, using an empty array when the directory
 * yields nothing. The playback, favourite, queue, playlist and search hooks have empty bodies or
 * return fixed values, so this screen only lists entries.
 */
package com.brivevio.tvlink.files;

import android.os.Bundle;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.gallery.GalleryLoader;
import com.brivevio.tvlink.music.list.MediaQuery;
import com.brivevio.tvlink.util.ViewHelper;
import com.brivevio.tvlink.videos.VideoQuery;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FileBrowserActivity extends BaseFileBrowser {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set after super.onCreate, so the base setup runs before the prefix has this value.
        preferencePrefix = "lfs";

        LoadOptions options = new LoadOptions();
        options.loading = true;
        applyLoadOptions(options);
    }

    @Override
    public int getHeaderColorRes() {
        return R.color.primary_orange;
    }

    @Override
    public int getHeaderTextRes() {
        return 0;
    }

    @Override
    public void loadDevices() {

        // Each device key must match a case in openDeviceAt; a key with no matching case opens an
        // empty listing.
        Device[] devices = new Device[]{

                new Device(),
                new Device(),
                new Device(),
                new Device(),
                new Device()
        };

        devices[0].key = "cachedir";
        devices[0].name = "Context.getCacheDir";
        devices[0].iconRes = R.drawable.favourite;

        devices[1].key = "externalcachedir";
        devices[1].name = "Context.getExternalCacheDir";
        devices[1].iconRes = R.drawable.file;

        devices[2].key = "filesdir";
        devices[2].name = "Context.getFilesDir";
        devices[2].iconRes = R.drawable.folder;

        devices[3].key = "externalfilesdir";
        devices[3].name = "Context.getExternalFilesDir";
        devices[3].iconRes = R.drawable.artists;

        devices[4].key = "root";
        devices[4].name = "fs root";
        devices[4].iconRes = R.drawable.audio;

        setDevices(devices, null);
    }

    /**
     * Lists one directory level and puts all folders before all files, each group sorted by name.
     * It returns null rather than an empty array when root is null, cannot be listed or has no
     * children, which is why every caller checks the length.
     */
    private FileEntry[] listFiles(File root) {

        FileEntry[] entries = null;

        ArrayList<FileEntry> folders = new ArrayList<FileEntry>();
        ArrayList<FileEntry> files = new ArrayList<FileEntry>();
        File[] contents = (root != null) ? root.listFiles() : null;
        int len = (contents != null) ? contents.length : 0;

        if(len > 0) {

            FileEntry entry;

            for(int i=0; i < len; i++) {

                entry = new FileEntry();

                entry.location = contents[i].getAbsolutePath();
                entry.isFolder = contents[i].isDirectory();

                entry.name = contents[i].getName();
                entry.key = entry.location;

                // The last dot-separated part is the extension, so "clip.MP4" gives type 1 and
                // "archive.tar.gz" gives type 3. A name without a dot is treated as its own
                // extension, and a name made only of dots splits to an empty array, which gives an
                // empty extension.
                String[] parts = entry.name.split("\\.");
                String ext = (parts.length > 0) ? parts[parts.length-1] : "";

                // 0 audio, 1 video, 2 photo, 3 anything else
                if(ext.equalsIgnoreCase("mp3")) {

                    entry.type = 0;
                } else if(ext.equalsIgnoreCase("avi") || ext.equalsIgnoreCase("mp4") || ext.equalsIgnoreCase("mkv")) {

                    entry.type = 1;
                } else if(ext.equalsIgnoreCase("jpeg") || ext.equalsIgnoreCase("jpg")) {

                    entry.type = 2;
                } else {

                    entry.type = 3;
                }

                if(entry.isFolder) {

                    folders.add(entry);
                } else {

                    files.add(entry);
                }
            }

            Comparator<FileEntry> comparator = new Comparator<FileEntry>() {

                @Override
                public int compare(FileEntry lhs, FileEntry rhs) {

                    // String.compareTo is case-sensitive, so "Zeta" sorts before "alpha".
                    return lhs.name.compareTo(rhs.name);
                }
            };

            Collections.sort(folders, comparator);
            Collections.sort(files, comparator);

            int fSize = folders.size();
            int oSize = files.size();

            entries = new FileEntry[fSize + oSize];

            int p = 0;

            for(int i=0; i < fSize; i++) {

                entries[p] = folders.get(i);
                p ++;
            }

            for(int i=0; i < oSize; i++) {

                entries[p] = files.get(i);
                p ++;
            }
        }

        return entries;
    }

    @Override
    public boolean hasPlaylist() {
        return false;
    }

    @Override
    public void setFileFavourite(FileEntry entry, boolean autoPlay) {

    }

    @Override
    public boolean restoresBreadcrumbsItself() {
        return false;
    }

    @Override
    public void restoreBreadcrumbs(BreadcrumbItem[] data) {

    }

    @Override
    public void openDeviceAt(Device device, int key, boolean restoreLast) {

        File start = null;

        // getExternalCacheDir and getExternalFilesDir can return null when external storage is
        // unavailable, and listFiles then returns null, which shows an empty listing.
        switch (device.key) {

            case "root":

                start = File.listRoots()[0];
                break;

            case "cachedir":

                start = getCacheDir();
                break;

            case "externalcachedir":

                start = getExternalCacheDir();
                break;

            case "filesdir":

                start = getFilesDir();
                break;

            case "externalfilesdir":

                start = getExternalFilesDir(null);
                break;

            default:
                // do nothing
        }

        FileEntry[] entries = listFiles(start);
        int len = (entries != null) ? entries.length : 0;

        if(len > 0) {

            showDeviceEntries(entries, key, restoreLast);
        } else {

            showDeviceEntries(new FileEntry[0], key, restoreLast);
        }
    }

    @Override
    public void showGalleryList(GalleryLoader.ImageItem[] items, int mediaPointer) {

    }

    @Override
    public void openFileOrFolder(FileEntry entry, boolean fromUser) {

        // The chosen entry's own location is listed as the new subfolder view.
        FileEntry[] loaded = listFiles(new File(entry.location));
        int len = (loaded != null) ? loaded.length : 0;

        if(len > 0) {

            showSubfolder(loaded, entry, fromUser);
        } else {

            showSubfolder(new FileEntry[0], entry, fromUser);
        }
    }

    @Override
    public void setDeviceFavourite(Device device, boolean fromUser) {

    }

    @Override
    public void openParentFolder(FileEntry entry) {

        // Lists the directory at entry.location itself, so the caller must pass the parent entry.
        // It always reports the change as not coming from the user.
        FileEntry[] loaded = listFiles(new File(entry.location));
        int len = (loaded != null) ? loaded.length : 0;

        if(len > 0) {

            showSubfolder(loaded, entry, false);
        } else {

            showSubfolder(new FileEntry[0], entry, false);
        }
    }

    @Override
    public void addFileToQueue(byte type, FileEntry entry) {

    }

    @Override
    public void addFileToPlaylist(byte type, FileEntry entry) {

    }

    @Override
    public boolean handleSearchModeChange(byte type) {
        return false;
    }

    @Override
    public void showMusicList(MediaQuery.MediaItem[] items, int initPos) {

    }

    @Override
    public void showVideoList(VideoQuery.VideoItem[] items, int pointer) {

    }

    @Override
    public void onLogoutRequested() {

    }

    @Override
    public int getDefaultDeviceIcon() {
        return R.drawable.folder;
    }

    @Override
    protected boolean hasItemActions() {
        return true;
    }

    @Override
    protected DeviceIcon getCustomDeviceIcon() {
        return null;
    }

    @Override
    public int getPrimaryColor() {
        return ViewHelper.getColorCompat(getResources(), R.color.status_black);
    }

    @Override
    protected int getNavColor() {
        return ViewHelper.getColorCompat(getResources(), R.color.positive_deep_grey);
    }

    @Override
    public String getScreenTitle() {
        return getResources().getString(R.string.app_name);
    }

    @Override
    public int getIconRes() {
        return R.drawable.folder;
    }

    @Override
    protected boolean isLocked() {
        return false;
    }

    @Override
    protected boolean hasTransitions() {
        return false;
    }

    @Override
    public byte getFileRecordType() {
        return 22;
    }

    @Override
    public byte getDeviceRecordType() {
        return 0;
    }

    @Override
    public boolean hasTransparentBars() {
        return false;
    }

    @Override
    public boolean isDirectBackNavigation() {
        return true;
    }

    @Override
    public boolean isActivityReady() {
        return false;
    }
}
