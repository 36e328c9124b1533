package com.brivevio.tvlink.usb;

import android.content.Intent;
import android.os.Bundle;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.connection.protocol.ControlSender;
import com.brivevio.tvlink.connection.protocol.NetworkUtils;
import com.brivevio.tvlink.data.MediaItem;
import com.brivevio.tvlink.files.BaseFileBrowser;
import com.brivevio.tvlink.favorites.RecordStore;
import com.brivevio.tvlink.gallery.GalleryLoader;
import com.brivevio.tvlink.messages.ToastHelper;
import com.brivevio.tvlink.music.MusicPlayerActivity;
import com.brivevio.tvlink.music.list.AudioItemViews;
import com.brivevio.tvlink.music.list.MediaQuery;
import com.brivevio.tvlink.util.ViewHelper;
import com.brivevio.tvlink.videos.VideoMapper;
import com.brivevio.tvlink.videos.VideoQuery;
import com.brivevio.tvlink.videos.player.VideoPlayerActivity;

import java.io.File;
import java.io.Serializable;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class that provides navigation through USB device folders and files via a
 * graphical interface
 */

public class USBBrowserActivity extends BaseFileBrowser {
    private ControlSender usbConnection;
    /**
     * Set from the launching intent and cleared in loadDevices, so the device is auto-opened at most
     * once.
     */
    private String openDevicePath = null;
    /**
     * Kept across recreation under "current_root_index"; the key must match in onCreate and
     * onSaveInstanceState.
     */
    private int currentRootIndex;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mediaType = 2;
        usbConnection = new ControlSender("USB", app);
        // restore index from orientation change
        if (savedInstanceState != null)
            currentRootIndex = savedInstanceState.getInt("current_root_index");

        // setup options for loading items
        LoadOptions options = new LoadOptions();
        // check if the launching intent asks to open a specific device directly
        String key = "usb:opendevice";
        Intent intentFromLink = getIntent();
        if (intentFromLink != null && intentFromLink.hasExtra(key)) {
            openDevicePath = intentFromLink.getStringExtra(key);
            // Removing the extra means a later getIntent() on this instance no longer asks for the
            // device.
            intentFromLink.removeExtra(key);
        }
        // openDevicePath is already set at this point, so it is in place when loading runs.
        options.loading = true;
        applyLoadOptions(options);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("current_root_index", currentRootIndex);
    }

    /**
     * Builds one root entry per non-null device. key is the device's index in browserEntries, and
     * subKey is a partition index or null. getRootPath parses both strings back, so their format
     * must stay numeric.
     */
    @Override
    public void loadDevices() {
        ArrayList<Device> arrayList = new ArrayList<>();
        Device currentDevice = null;
        NetworkUtils.DeviceProfile all = app.getConnectionInfo();

        // loop through all devices and add one entry per device
        for (int i = 0, length = all.browserEntries.length; i < length; i++) {
            // current device info
            UsbDevice device = all.browserEntries[i];
            if (device != null) {
                Device deviceEntry = new Device();
                // With 3 names the loop leaves subKey "2". name and key are the same on every
                // pass.
                if (device.names.length > 1) {
                    // more than one partition found on the device, the entry points at the last one
                    int length2 = device.names.length;
                    for (int i2 = 0; i2 < length2; i2++) {
                        deviceEntry.name = device.path;
                        // i also counts null slots, so key stays a valid index into browserEntries
                        // when earlier entries are null.
                        deviceEntry.key = Integer.toString(i);
                        deviceEntry.subKey = Integer.toString(i2);
                        // only UI glyph supported for now
                        deviceEntry.iconRes = R.drawable.usb;
                    } // end for
                } else {
                    // add single partition/filesystem device
                    deviceEntry.iconRes = R.drawable.usb;
                    deviceEntry.name = device.path;
                    deviceEntry.key = Integer.toString(i);
                    deviceEntry.subKey = null;
                } // end if/else

                arrayList.add(deviceEntry);
                // Clearing openDevicePath here means the first device with a matching path wins.
                if (openDevicePath != null && device.path != null && openDevicePath.equals(device.path)) {
                    currentDevice = deviceEntry;
                    openDevicePath = null;
                }
            } // end if
        } // end for

        // create our start up items list and display to user
        final Device[] items = new Device[arrayList.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = arrayList.get(i);
        }

        // Final copies let the anonymous Runnable capture them; the UI update is posted, so this
        // method may run off the UI thread.
        final Device autoOpenDevice = currentDevice;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setDevices(items, autoOpenDevice);
            }
        });
        // Cleared even when nothing matched, so an unknown device path from the intent is tried
        // only once.
        openDevicePath = null;
    }

    /**
     * replaces spaces with '+' and URL-encodes the result
     *
     * @param value the string to encode
     * @return the encoded string, or the unchanged value if encoding fails
     */
    private String encodeParam(String value) {
        // Spaces become '+' first, and the encoder then turns '+' into "%2B" and '/' into "%2F".
        // For example "/My Music" gives "%2FMy%2BMusic". A null value throws inside the try and is
        // returned as null.
        try {
            value = URLEncoder.encode(value.replace(' ', '+'), "UTF-8");
        } catch (Exception e) {
        }
        return value;
    }

    /**
     * With no current device this uses the first name of the first device, so the profile needs at
     * least one device with one name.
     */
    private String getRootPath() {
        String path = "";
        Device device = app.getCurrentDevice();
        // get the root device path
        NetworkUtils.DeviceProfile profile = app.getConnectionInfo();
        if (device == null) {
            path = profile.browserEntries[0].names[0].name;
        } else {
            // parseInt throws unless key and subKey are the numeric strings written in loadDevices.
            int index = Integer.parseInt(device.key);
            if (device.subKey != null) {
                int filesystem = Integer.parseInt(device.subKey);
                path = profile.browserEntries[index].names[filesystem].name;
            } else {
                path = profile.browserEntries[index].names[0].name;
            }
        }
        return path;
    }

    @Override
    protected void openDeviceAt(Device device, int index, boolean primary) {
        // The current device must be stored before getRootPath, which reads it back.
        app.setCurrentDevice(device);
        currentRootIndex = index;
        // request to read usb directory
        String path = getRootPath();
        // A cached listing is shown without a request. Otherwise the reply comes back through
        // onServiceEvent and then onDirectoryRead.
        if (app.hasCachedListing(path)) {
            UsbListing listing = parseListing(path, app.getCachedListing(path));
            applyListing(listing);
        } else {
            JSONObject payload = new JSONObject();
            try {
                // The raw path was used for the cache lookup; only the request carries the encoded
                // form.
                path = encodeParam(path);
                payload.put("path", path);
                payload.put("filter", "all");
            } catch (JSONException jex) {
            }
            usbConnection.sendCommandWithParams("READ_DIR",
                    payload, "");
        }
    }

    /**
     * The raw JSON is cached under the reply's path, so reopening that folder skips the request.
     */
    private void onDirectoryRead(String path, String json) {
        UsbListing listing = parseListing(path, json);
        if (listing == null) {
            return;
        }
        app.cacheListing(path, json);
        applyListing(listing);
    }

    /**
     * listing must be non-null; parseListing returns null for unreadable data.
     */
    private void applyListing(final UsbListing listing) {
        final byte AUDIO_TYPE = 0,
                VIDEO_TYPE = 1,
                IMAGE_TYPE = 2;

        setCurrentPath(listing.path);
        // check whether the listing is the root of a device
        boolean isRoot = false;
        NetworkUtils.DeviceProfile profile = app.getConnectionInfo();
        int length = profile.browserEntries.length;
        for (int i = 0; i < length; i++) {
            // Root only when the path exactly equals a device's first name; a trailing '/'
            // difference makes it non-root.
            if (profile.browserEntries[i] != null
                    && listing.path.equals(profile.browserEntries[i].names[0].name)) {
                isRoot = true;
                break;
            }
        } // end for

        // create typed items by cycling through both filenames and folder names
        // so they can be represented as a grid. We combine all content into a
        // type object that contains all file info and add them to the array
        // of local storage items where all folder entries will appear at first
        // (top left of the grid), and all files will appear following them.
        ArrayList<FileEntry> items = new ArrayList<>();
        // add sub folders
        int length2 = listing.dirNames.length;
        for (int i = 0; i < length2; i++) {
            // build new folder for the current entry
            FileEntry folderItem = new FileEntry();
            // Folders carry the same value as AUDIO_TYPE; isFolder is what marks them as folders.
            folderItem.type = AUDIO_TYPE;
            folderItem.isFolder = true;
            folderItem.name =
                    folderItem.key =
                            listing.dirNames[i];
            // add item to the list
            items.add(folderItem);
        } // end for

        // add all files of a supported type to our items list
        length2 = listing.fileNames.length;
        for (int i = 0; i < length2; i++) {
            // build file item object
            FileEntry fileItem = new FileEntry();
            // The location is the name within the current folder, which the players join to it.
            fileItem.name =
                    fileItem.key =
                            fileItem.location =
                                    listing.fileNames[i];
            // file extension separated from filename.ext
            String[] split = fileItem.name.split("\\.");
            // The last dot-separated piece is taken as the extension, matched case-insensitively.
            // For example "song.MP3" gives "MP3", and "README" gives "README", which matches
            // nothing. A name made only of dots splits to length 0 and gives "".
            String fileExtension = split.length > 0 ? split[split.length - 1] : "";
            // create file type lists
            String[] audioTypes = new String[]{"mp3", "wma"};
            String[] videoTypes = new String[]{"avi", "mkv", "asf", "wmv", "mp4", "3gp",
                    "vro", "mpg", "mpeg", "ts", "tp", "trp", "divx"};
            String[] imageTypes = new String[]{"jpeg", "jpg"};
            boolean supported = false;

            // first compare audio
            for (String fileType : audioTypes) {
                // The three lists do not overlap, so at most one type is set per file.
                if (fileExtension.equalsIgnoreCase(fileType)) {
                    supported = true;
                    fileItem.type = AUDIO_TYPE;
                }
            } // end for

            // now compare video
            for (String fileType : videoTypes) {
                if (fileExtension.equalsIgnoreCase(fileType)) {
                    supported = true;
                    fileItem.type = VIDEO_TYPE;
                }
            } // end for

            // now compare image
            for (String fileType : imageTypes) {
                if (fileExtension.equalsIgnoreCase(fileType)) {
                    supported = true;
                    fileItem.type = IMAGE_TYPE;
                }
            } // end for

            // if supported, add this new item to our items list
            if (supported) items.add(fileItem);
        } // end for

        // build the entry array
        final FileEntry[] entries = new FileEntry[items.size()];
        for (int i = 0; i < entries.length; i++) {
            entries[i] = items.get(i);
        }

        // Root listings open as the current device's entries. Deeper ones show the entry and the
        // history flag stored by enterEntry.
        final boolean isFound = isRoot;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFound) {
                    showDeviceEntries(entries, currentRootIndex, false);
                } else {
                    showSubfolder(entries, app.getCurrentEntry(), app.isNavigable());
                }
            }
        });
    }


    @Override
    public void onServiceEvent(int what, Intent data) {
        switch (what) {
            // Only this event is handled; any other value is ignored.
            case 1002:
                onDirectoryRead(data.getStringExtra("path"),
                        data.getStringExtra("data"));
                break;
        }
    }

    @Override
    public void openFileOrFolder(FileEntry folderObject, boolean isPlay) {
        app.enterEntry(folderObject, isPlay);
        // getCurrentPath ends in '/', so "/usb/" plus "Music" gives "/usb/Music/".
        String path = getCurrentPath() + folderObject.name + "/";
        if (app.hasCachedListing(path)) {
            UsbListing listing = parseListing(path, app.getCachedListing(path));
            applyListing(listing);
        } else {
            JSONObject payload = new JSONObject();
            try {
                path = encodeParam(path);
                payload.put("path", path);
                payload.put("filter", "all");
            } catch (JSONException jex) {
            }
            usbConnection.sendCommandWithParams("READ_DIR",
                    payload, "");
        }
    }

    @Override
    public void openParentFolder(FileEntry fileObject) {
        app.enterEntry(fileObject, false);
        // build the parent folder of the current path
        String[] split = getCurrentPath().split("/");
        String path = "";
        for (int i = 0; i < split.length - 1; i++) {
            path += split[i] + "/";
        }


        if (app.hasCachedListing(path)) {
            UsbListing listing = parseListing(path, app.getCachedListing(path));
            applyListing(listing);
        } else {
            // request to read usb directory
            JSONObject payload = new JSONObject();
            try {
                path = encodeParam(path);
                payload.put("path", path);
                payload.put("filter", "all");
            } catch (JSONException jex) {
            }
            usbConnection.sendCommandWithParams("READ_DIR",
                    payload, "");
        }
    }

    /**
     * Returns null when data is null, is not JSON, or lacks the "files" or "dirs" arrays.
     */
    private UsbListing parseListing(String path, String data) {
        UsbListing listing = new UsbListing();
        listing.path = path;

        try {
            // read usb json
            JSONObject json = new JSONObject(data);
            JSONArray filesJSON = json.getJSONArray("files");
            JSONArray dirsJSON = json.getJSONArray("dirs");
            ArrayList<String> files = new ArrayList<>();
            ArrayList<String> dirs = new ArrayList<>();

            // get all from json
            for (int i = 0; i < filesJSON.length(); i++) {
                files.add(filesJSON.getString(i));
            }
            for (int i = 0; i < dirsJSON.length(); i++) {
                dirs.add(dirsJSON.getString(i));
            }
            listing.dirNames = new String[dirs.size()];
            listing.fileNames = new String[files.size()];
            for (int i = 0; i < dirs.size(); i++) {
                listing.dirNames[i] = dirs.get(i);
            }
            for (int i = 0; i < files.size(); i++) {
                listing.fileNames[i] = files.get(i);
            }
        } catch (Exception ex) {
            listing = null;
        }
        return listing;
    }

    private String getCurrentPath() {
        String currentPath = app.getCurrentPath();
        // The stored path must be non-empty, or charAt(-1) throws. The result always ends in '/'.
        char last = currentPath.charAt(currentPath.length() - 1);
        if (last != '/') {
            currentPath = currentPath + "/";
        }
        return currentPath;
    }

    private void setCurrentPath(String path) {
        app.setCurrentPath(path);
    }

    @Override
    public void showMusicList(MediaQuery.MediaItem[] items, int index) {
        // Null items or an out-of-range index start nothing. Valid items are changed in place
        // below.
        if (items == null || index < 0 || index >= items.length) {
            return;
        }
        // music start intent
        final Intent musicPlayerIntent = new Intent(USBBrowserActivity.this, MusicPlayerActivity.class);
        // collection holding the items and the index of the selected song
        final MediaQuery.Collection collection = new MediaQuery.Collection();
        // folder containing the selected items
        final String IMAGE_PATH = getCurrentPath();

        // the name of the current device is set on every item
        Device deviceItem = app.getCurrentDevice();
        // When there is no device or name, every item gets an empty artist name.
        String artist = deviceItem != null && deviceItem.name != null ? deviceItem.name : "";

        for (MediaQuery.MediaItem item : items) {
            item.thumbnail = IMAGE_PATH;
            item.sourceType = 2;
            item.artistName = artist;
        }
        collection.items = items;
        collection.currentIndex = index;
        collection.kind = mediaType;

        // update our global container to store currently selected library items
        app.setMusicMode((byte) 0);
        app.setMusicCollection(collection);

        // configure ui to use for the selected item
        final AudioItemViews.LayoutSpec spec = AudioItemViews.createLayoutSpec(getResources(),
                items[index], items);
        app.setSecondaryItemState(spec.secondaryStyle);
        app.setPrimaryItemState(spec.primaryStyle);
        app.setMusicLayout(spec);
        app.setTransitionRunning(false);
        musicPlayerIntent.putExtra("operation", (byte) 1);
        startActivity(musicPlayerIntent);
    }

    @Override
    public void showGalleryList(GalleryLoader.ImageItem[] images, int index) {
        // request showing the selected image from the current folder
        ControlSender sender = new ControlSender("IMAGE", app);
        String imagePath = "";
        // Only the file name of the selected image is kept and joined to the current folder.
        // images and index must be valid, since neither is checked.
        if (images[index].path != null && images[index].path.length() > 0) {
            imagePath = (new File(images[index].path)).getName();
        }
        sender.sendCommandWithParam("SHOW_USB_IMAGE", encodeParam(getCurrentPath() + imagePath));
    }

    @Override
    public void showVideoList(VideoQuery.VideoItem[] videos, int index) {
        final String MEDIA_PATH = getCurrentPath();
        // A null array skips the loop, but the same null is still passed to VideoMapper.convert.
        int length = videos != null ? videos.length : 0;
        for (int i = 0; i < length; i++) {
            // include extra data for non-local video type
            videos[i].label = MEDIA_PATH;
            videos[i].mediaType = 2;
        }
        // set current media mode
        app.setVideoSelection(null);
        app.setVideoMode((byte) 0);
        // convert the items to the playlist
        app.setMediaItems(VideoMapper.convert(videos));
        app.setPlaybackIndex(index);
        app.playVideoAt(index, true);
        final Intent LAUNCH = new Intent(this, VideoPlayerActivity.class);
        LAUNCH.putExtra("operation", (byte) 1);
        startActivity(LAUNCH);
    }

    @Override
    public int getHeaderColorRes() {
        return R.color.primary_blue_grey;
    }

    @Override
    public int getPrimaryColor() {
        return ViewHelper.getColorCompat(getResources(), R.color.status_blue_grey);
    }

    @Override
    public boolean hasPlaylist() {
        return true;
    }

    @Override
    public int getHeaderTextRes() {
        return R.string.home_item_usb;
    }

    @Override
    public boolean isActivityReady() {
        return false;
    }

    @Override
    public boolean isDirectBackNavigation() {
        return true;
    }

    @Override
    public boolean restoresBreadcrumbsItself() {
        return true;
    }

    @Override
    public void restoreBreadcrumbs(BreadcrumbItem[] crumbs) {
        // Rebuilds the path from the root plus each crumb's label. For example root "/mnt/usb"
        // with crumbs Music, Rock gives "/mnt/usb/Music/Rock/". crumbs must be non-null.
        String currentPath = getRootPath();

        // if no root path is known, open the current device again
        if (currentPath == null || currentPath.length() <= 0) {
            openDeviceAt(app.getCurrentDevice(), currentRootIndex, true);
        } else {
            char last = currentPath.charAt(currentPath.length() - 1);
            if (last != '/') currentPath = currentPath + "/";

            // add all folders to the end of the path
            for (int i = 0, length = crumbs.length; i < length; i++) {
                currentPath = currentPath + crumbs[i].entry.name + "/";
            }

            // request to read usb directory
            JSONObject data = new JSONObject();
            try {
                data.put("path", encodeParam(currentPath));
                data.put("filter", "all");
            } catch (JSONException jex) {
            }
            // the reply shows the last crumb's folder, which is already in the history
            app.enterEntry(crumbs[crumbs.length - 1].entry, false);
            usbConnection.sendCommandWithParams("READ_DIR", data, "");
        }
    }

    @Override
    protected boolean isLocked() {
        return false;
    }

    @Override
    public void onLogoutRequested() {

    }

    @Override
    protected boolean hasItemActions() {
        return true;
    }

    @Override
    public byte getFileRecordType() {
        return 27;
    }

    @Override
    public byte getDeviceRecordType() {
        return 28;
    }

    @Override
    public boolean hasTransparentBars() {
        return false;
    }

    @Override
    protected DeviceIcon getCustomDeviceIcon() {
        return null;
    }

    @Override
    public String getScreenTitle() {
        return getResources().getString(R.string.home_item_usb);
    }

    @Override
    public int getDefaultDeviceIcon() {
        return R.drawable.usb;
    }

    @Override
    public int getIconRes() {
        return R.drawable.usb;
    }

    @Override
    public boolean handleSearchModeChange(byte operation) {
        return false;
    }

    @Override
    protected boolean hasTransitions() {
        return false;
    }

    @Override
    protected byte getSectionId() {
        return 8;
    }

    /**
     * path is the entry's location: a name within the current folder, or a device's profile index.
     * subtitle and caption hold the app's current path as stored, the folder that the video and the
     * music players put before the name.
     */
    private MediaItem buildMediaItem(byte operation, FileEntry entry) {
        MediaItem operationItem = new MediaItem();
        operationItem.sourceType = 2;
        operationItem.subtitle = operationItem.caption = app.getCurrentPath();
        operationItem.timestamp = System.currentTimeMillis();
        operationItem.displayName = entry.name;
        operationItem.type = operation;
        operationItem.path = entry.location;

        return operationItem;
    }

    @Override
    public void setDeviceFavourite(Device device, boolean isFavourite) {
        FileEntry entry = new FileEntry();
        entry.name = device.name;
        // For a device, the location is its profile index, so removal matches the device at that
        // index, not by name.
        entry.location = device.key;
        // 28 and 27 are the same values returned by getDeviceRecordType and getFileRecordType.
        setFavourite(buildMediaItem((byte) 28, entry), isFavourite);
    }

    @Override
    public void setFileFavourite(FileEntry entry, boolean isFavourite) {
        setFavourite(buildMediaItem((byte) 27, entry), isFavourite);
    }

    @Override
    public void addFileToQueue(byte type, FileEntry entry) {
        MediaItem operationItem = buildMediaItem(type, entry);
        // add to the queue
        app.addToQueue(operationItem);

        // show the queue, or refresh it if already shown
        if (getContentMode() != 2) {
            setContentMode((byte) 5, true);
        } else {
            refreshPanel();
        }
    }

    @Override
    protected int getNavColor() {
        return ViewHelper.getColorCompat(getResources(), R.color.positive_blue_grey);
    }

    private void setFavourite(MediaItem item, boolean isFavourite) {
        if (isFavourite) {
            RecordStore.addRecord(this, item);
        } else {
            // Removal matches on type and path, so only a record added with the same pair is
            // removed.
            RecordStore.removeRecordByPath(this, item.type, item.path);
        }
        // notify the user
        String text = getResources().getString(isFavourite ? R.string.resource_added_to_favourites : R.string.resource_removed_from_favourites, item.displayName);
        ToastHelper.show(this, text);
    }

    @Override
    public void addFileToPlaylist(byte type, FileEntry fileObject) {
        MediaItem operationItem = buildMediaItem(type, fileObject);
        app.setSelectedVideo(operationItem);

        // show the playlist chooser for the item, or refresh it if already shown
        if (getContentMode() != 4) {
            setContentMode((byte) 4, true);
        } else {
            refreshPanel();
        }
    }

    public static final class UsbName implements Serializable {
        public String name;
    }

    public static final class UsbDevice implements Serializable {
        public String name;
        public String path;
        public UsbName[] names;
    }

    public static final class UsbListing implements Serializable {
        public String[] dirNames;
        public String[] fileNames;
        public String path;
    }
}
