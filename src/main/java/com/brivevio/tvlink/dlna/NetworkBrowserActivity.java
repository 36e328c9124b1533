/*
 * Lists UPnP media servers and browses their folders, then hands chosen songs, images and videos
 * to the player activities. onResume binds AndroidUpnpServiceImpl. When the service connects, the
 * devices the binder already holds are added and registryListener is registered for later arrivals
 * and departures. addDevice and removeDevice keep the devices list, and publishDevices turns it
 * into Device rows for the base browser. Browse requests run as action callbacks whose XML results
 * are parsed into FileEntry arrays and posted to the UI thread, while a five-second timer shows a
 * no-devices notice if the list stays empty.
 */
package com.brivevio.tvlink.dlna;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.messages.ToastHelper;
import com.brivevio.tvlink.data.MediaItem;
import com.brivevio.tvlink.files.BaseFileBrowser;
import com.brivevio.tvlink.gallery.GalleryLoader;
import com.brivevio.tvlink.music.list.AudioItemViews;
import com.brivevio.tvlink.music.list.MediaQuery;
import com.brivevio.tvlink.favorites.RecordStore;
import com.brivevio.tvlink.util.AspectRatio;
import com.brivevio.tvlink.util.LayoutUtils;
import com.brivevio.tvlink.util.ViewHelper;
import com.brivevio.tvlink.images.RemoteImageViewerActivity;
import com.brivevio.tvlink.music.MusicPlayerActivity;
import com.brivevio.tvlink.ui.Animations;
import com.brivevio.tvlink.videos.VideoMapper;
import com.brivevio.tvlink.videos.VideoQuery;
import com.brivevio.tvlink.videos.player.VideoPlayerActivity;

import java.util.ArrayList;

import org.fourthline.cling.android.AndroidUpnpServiceImpl;
import org.fourthline.cling.c.c.j;
import org.fourthline.cling.c.d.l;
import org.fourthline.cling.c.d.m;

/**
 * Browser implementation for listing digital AV devices
 */
@SuppressWarnings("rawtypes")
public class NetworkBrowserActivity extends BaseFileBrowser
{
    /**
     * Index in devices of the device being browsed. openDeviceAt sets it, removeDevice shifts it
     * and the bundle saves it. openFileOrFolder and showMusicList read devices.get(rootIndex).
     */
    private int rootIndex;
    /**
     * Path taken from the "dlna:openhost" extra. publishDevices opens the first device whose path
     * matches, then clears it so the open happens once.
     */
    private String openHost;
    /**
     * Null until the service connects, and again after a disconnect or onDestroy. openDeviceAt
     * does nothing while it is null.
     */
    private org.fourthline.cling.android.c upnpBinder;
    /**
     * Folder last requested in openFileOrFolder. showFolderResults pairs results with it, and it
     * survives recreation through SavedState.
     */
    private BaseFileBrowser.FileEntry currentFolder;
    /**
     * Holds only devices that pass the type-2 check in addDevice, with no duplicates. Its order
     * defines the indexes that rootIndex refers to, and onCreate may replace it with a restored
     * list.
     */
    private ArrayList<l> devices = new ArrayList<>();
    /**
     * Keeps the notice from sliding in twice or sliding out when it is not showing.
     */
    private boolean noDevicesShown = false;
    /**
     * Non-null while a delayed check is pending, so at most one check is queued at a time.
     */
    private Runnable noDevicesRunnable;
    /**
     * Set on both the refresh button and the notice itself by showNoDevicesNotice.
     */
    private final View.OnClickListener refreshListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            ProgressBar progress = (ProgressBar)findViewById(R.id.file_browser_loading);

            if (progress != null)
                progress.setVisibility(View.VISIBLE);

            // hide the notice and schedule another check
            hideNoDevicesNotice();
            // If an earlier check is still pending, this call queues nothing and that earlier
            // check decides whether the notice returns.
            scheduleNoDevicesCheck();
        }
    };


    /**
     * Both callbacks post to the UI thread, where the list and views are changed. a adds the
     * device and b removes it.
     */
    private final org.fourthline.cling.e.a_2 registryListener = new org.fourthline.cling.e.a_2()
    {
        @Override
        public void a(org.fourthline.cling.e.d registry, final l device)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    addDevice(device);
                }
            });
        }

        @Override
        public void b(org.fourthline.cling.e.d registry, final l device)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {   removeDevice(device);
                }
            });
        }
    };

    /** Defines callbacks for service binding, passed to bindService() */
    private final ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Of the binder, a() serves the device list and listener registration below, and b()
            // runs actions.
            upnpBinder = (org.fourthline.cling.android.c) service;

            // Devices found before this bind are added at once, so the list is not empty until the
            // next listener event.
            for (l device : upnpBinder.a().c())
                addDevice(device);

            // The listener is registered after the initial loop. onDestroy removes it with
            // a().b(registryListener).
            upnpBinder.a().a(registryListener);

            // search again, just to update device availability
            upnpBinder.b().b();
            // Starts the no-devices timer and shows the loading state.
            refreshView();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            // Only the reference is cleared here. The listener is removed only in onDestroy.
            upnpBinder = null;
        }
    };

    // -------------------------------------------------------------------------------------- //

    /**
     * Schedules a delayed check for an empty device list.
     */
    private void scheduleNoDevicesCheck()
    {
        // While a check is pending, repeated calls from refresh taps, refreshView or loadDevices
        // are no-ops.
        if (noDevicesRunnable == null)
        {
            noDevicesRunnable = new Runnable()
            {
                @SuppressWarnings("ConstantConditions")
                @Override
                public void run()
                {
                    showNoDevicesIfEmpty();
                }
            };

            // A Handler built with no arguments binds to the calling thread's Looper, so the check
            // runs on that thread 5000 ms later.
            Handler handler = new Handler();
            handler.postDelayed(noDevicesRunnable, 5000);
        }
    }

    /**
     * Shows the no devices screen if no device has been found.
     */
    @SuppressWarnings("unchecked")
    private void showNoDevicesIfEmpty()
    {
        // The list is checked when the timer fires, so any device added during the wait suppresses
        // the notice.
        if (devices != null && devices.size() == 0)
            showNoDevicesNotice();

        // Clearing the field lets the next call to scheduleNoDevicesCheck schedule a fresh
        // check.
        noDevicesRunnable = null;
    }

    /**
     * Shows the no devices screen.
     */
    private void showNoDevicesNotice()
    {
        if (!noDevicesShown)
        {
            ImageView buttonRefresh = (ImageView)findViewById(R.id.file_browser_refresh);
            RelativeLayout networkDown = (RelativeLayout)findViewById(R.id.file_browser_no_devices_notice);
            TextView textView = (TextView)findViewById(R.id.file_browser_no_devices_text);
            ProgressBar progress = (ProgressBar)findViewById(R.id.file_browser_loading);

            // If any view is missing, nothing is shown and noDevicesShown stays false, so a later
            // check can try again.
            if (buttonRefresh != null && networkDown != null && textView != null && progress != null)
            {
                // show the device count
                textView.setText(getResources().getString(R.string.count_devices_available, Integer.toString(0)));

                // tapping the notice triggers a refresh
                buttonRefresh.setOnClickListener(refreshListener);
                networkDown.setOnClickListener(refreshListener);
                progress.setVisibility(View.GONE);

                // The refresh button fades from transparent to opaque.
                Animations.alpha(buttonRefresh, 0f, 1f, null, uiTheme.shortAnimTime, uiTheme);

                // screenD[1] is used as the screen height, both as the notice's start position and
                // in the centre calculation.
                int[] screenD = LayoutUtils.getScreenSize(this, getWindowManager());
                int y = LayoutUtils.dpToPx(this, 78);
                // The division is integer, so Math.floor changes nothing. For example, with a
                // height of 1920 px and dpToPx giving 234 px, (1920 - 234) / 2 = 843, and the
                // notice slides from y 1920 to y 843.
                float centerY = (float)Math.floor((screenD[1] - y) / 2);

                Animations.y(networkDown, screenD[1], centerY, null, uiTheme.shortAnimTime, uiTheme);
                noDevicesShown = true;
            }
        }
    }

    /**
     * Hides the no devices screen.
     */
    private void hideNoDevicesNotice()
    {
        if (noDevicesShown)
        {
            ImageView buttonRefresh = (ImageView)findViewById(R.id.file_browser_refresh);
            RelativeLayout networkDown = (RelativeLayout)findViewById(R.id.file_browser_no_devices_notice);

            // The flag is reset only when both views are found, just as it is set only when
            // showing succeeds.
            if (buttonRefresh != null && networkDown != null)
            {
                Animations.alpha(buttonRefresh, 1f, 0f, null, uiTheme.shortAnimTime, uiTheme);

                // Slides from the current y back down to the screen height, reversing
                // showNoDevicesNotice.
                float y = networkDown.getY();
                int[] screenD = LayoutUtils.getScreenSize(this, getWindowManager());

                if (screenD != null)
                    Animations.y(networkDown, y, screenD[1], null, uiTheme.shortAnimTime, uiTheme);

                noDevicesShown = false;
            }
        }
    }

    @Override
    public void onCreate(Bundle state)
    {
        super.onCreate(state);

        // mediaType 1 is later copied into collection.kind in showMusicList.
        preferencePrefix = "net";
        mediaType = 1;

        // This branch runs only on recreation. rootIndex comes from the bundle, and the folder and
        // device list come from the app object filled by onSaveInstanceState. Without a saved
        // state, devices stays the new empty list.
        if (state != null)
        {
            rootIndex = state.getInt("root_index");

            SavedState saved = app.getSavedBrowseState();

            if (saved != null)
            {
                currentFolder = saved.folder;
                devices = saved.devices;
            }
        }

        Intent i = getIntent();

        // Removing the extra means later reads of getIntent() in this instance no longer see it.
        // publishDevices consumes openHost.
        if (i != null && i.hasExtra("dlna:openhost"))
        {
            openHost = i.getStringExtra("dlna:openhost");
            i.removeExtra("dlna:openhost");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);

        // save the root index
        bundle.putInt("root_index", rootIndex);

        // The state is kept on the app object, not in the bundle. saved.devices refers to the same
        // list object, not a copy.
        SavedState saved = new SavedState();
        saved.devices = devices;
        saved.folder = currentFolder;
        app.saveBrowseState(saved);
    }

    @Override
    public void onResume()
    {
        // The service is bound only while upnpBinder is null. BIND_AUTO_CREATE starts the service
        // if it is not running.
        super.onResume();

        // bind the media server
        if (upnpBinder == null)
            bindService (new Intent(this, AndroidUpnpServiceImpl.class), serviceConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy()
    {
        // The listener is removed before unbinding. Any exception, such as unbindService on a
        // connection that was never bound, is swallowed so super.onDestroy still runs.
        try
        {
            if (upnpBinder != null)
                upnpBinder.a().b(registryListener);

            unbindService(serviceConnection);
            upnpBinder = null;
        }
        catch (Exception ex)
        {
            // do nothing
        }

        super.onDestroy();
    }

    /**
     * Refreshes the view.
     */
    private void refreshView()
    {
        BaseFileBrowser.LoadOptions options;
        // The timer is armed before the loading state is applied. If a check is already pending,
        // it is reused.
        scheduleNoDevicesCheck();

        options = new BaseFileBrowser.LoadOptions();
        options.loading = true;
        applyLoadOptions(options);
    }

    /**
     * Adds a device to the list.
     * @param device UPnP device
     */
    @SuppressWarnings("unchecked")
    private void addDevice(l device)
    {
        if (device != null && devices != null)
        {
            // Only type 2 is kept. Devices of any other type are ignored, with no effect on the
            // app or the list.
            int deviceType = DlnaBrowseHelper.DeviceCallback.detectDeviceType(device);

            if (deviceType == 2)
            {
                // register the device with the app
                if (app != null)
                {
                    // The app registration runs for every type-2 arrival, even one already listed.
                    // The local list stays duplicate-free through the contains check.
                    DlnaBrowseHelper.DeviceInfo deviceInfo = DlnaBrowseHelper.toDeviceInfo(device);

                    if (deviceInfo != null)
                        app.addDlnaItem(deviceInfo);
                }

                if (!devices.contains(device))
                {
                    devices.add(device);
                    publishDevices();
                }
            }
        }
    }

    /**
     * Removes a device from the list.
     * @param device UPnP device
     */
    @SuppressWarnings("unchecked")
    private void removeDevice(l device)
    {
        if (device != null && devices != null)
        {
            int deviceType = DlnaBrowseHelper.DeviceCallback.detectDeviceType(device);

            if (deviceType == 2)
            {
                // unregister the device from the app
                if (app != null)
                {
                    DlnaBrowseHelper.DeviceInfo deviceInfo = DlnaBrowseHelper.toDeviceInfo(device);

                    if (deviceInfo != null)
                        app.removeDlnaItem(deviceInfo);
                }

                if (devices.contains(device))
                {
                    // Example: with devices [A, B, C] and rootIndex 2 (C), removing A at index 0
                    // makes rootIndex 1, which still points at C. Removing C itself leaves
                    // rootIndex unchanged.
                    int removedIndex = devices.indexOf(device);
                    devices.remove(device);

                    // keep the browsed device index pointing at the same device
                    if (removedIndex < rootIndex)
                        rootIndex--;
                    publishDevices();
                }
            }
        }
    }

    /**
     * Refreshes the list.
     */
    private void publishDevices()
    {
        hideNoDevicesNotice();
        // The array is rebuilt from the full list on every call, so each change republishes all
        // rows.
        BaseFileBrowser.Device[] deviceArray = new BaseFileBrowser.Device[devices.size()];
        BaseFileBrowser.Device target = null;

        // build an entry for every known device
        for (int i = 0; i < deviceArray.length; i++)
        {
            l device = devices.get(i);
            org.fourthline.cling.c.d.f[] icons;

            deviceArray[i] = new BaseFileBrowser.Device();
            // This string is the device key. openDeviceAt finds a device by comparing it with
            // entry.a().a().toString().
            deviceArray[i].path = ((m)device.a()).a().toString();
            deviceArray[i].name = device.d().b();
            // Every row gets the network drawable, and an imageUrl only when the device has icons,
            // in which case the first icon is used.
            deviceArray[i].iconRes = R.drawable.network;

            // determine if there is a thumbnail
            icons = device.e();

            if (icons != null && icons.length > 0)
                deviceArray[i].imageUrl = device.a(icons[0].e()).toString();

            // trigger an open operation on the target
            if (openHost != null && deviceArray[i].path != null && openHost.equals(deviceArray[i].path))
            {
                // Clearing openHost makes the automatic open fire for the first matching row only.
                openHost = null;
                target = deviceArray[i];
            }
        }

        // Final copies for the runnable. This local devices hides the list field of the same name.
        final Device[] devices = deviceArray;
        final Device matched = target;

        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // matched is null unless this pass found the openHost device.
                setDevices(devices, matched);
            }
        });
    }

    /**
     * Opens a device server at the specified index.
     * @param device The device to open
     */
    @SuppressWarnings("unchecked")
    @Override
    public void openDeviceAt(Device device, final int positionY, final boolean replace)
    {
        // Nothing happens while unbound or when no listed device has device.path. positionY is not
        // read.
        if (upnpBinder != null)
        {
            // locate the device entry
            int keyIndex = -1;
            int count = devices.size();
            l entry;

            // Linear search in which the first device whose key equals device.path wins.
            for (int i = 0; i < count; i++)
            {
                entry = devices.get(i);

                if (entry.a().a().toString().equals(device.path))
                {
                    keyIndex = i;
                    break;
                }
            }

            // browse the root container of the device
            if (keyIndex >= 0)
            {
                // rootIndex is set before the request, so the result callback and later
                // openFileOrFolder calls use this device.
                rootIndex = keyIndex;
                // Browses object id "0" with filter "*". openFileOrFolder instead passes the entry
                // key and an empty filter.
                org.fourthline.cling.c.a.e request = DlnaBrowseHelper.createBrowseAction(devices.get(rootIndex), "0", "BrowseDirectChildren", "*");

                org.fourthline.cling.b.a_2 actionCallback = new org.fourthline.cling.b.a_2(request)
                {
                    // The one-argument a reads the "Result" value as XML. An exception while
                    // reading it, or a null from parseItems, counts as a failure.
                    @Override
                    public void a(org.fourthline.cling.c.a.e invocation)
                    {
                        String xml = null;
                        boolean error = false;

                        try
                        {
                            xml = invocation.a("Result").b().toString();
                        }
                        catch (Exception ex)
                        {
                            error = true;
                        }

                        if (!error && xml != null)
                        {
                            FileEntry[] entries = DlnaBrowseHelper.parseItems(xml);

                            if (entries != null)
                                showBrowseResults(entries, replace);
                            else
                                error = true;
                        }

                        // On any failure the view falls back via onDeviceLoadFailed on the UI
                        // thread.
                        if (error)
                            postDeviceLoadFailed();
                    }

                    // The three-argument a ignores the error details and default message and only
                    // reports the failure.
                    @Override
                    public void a(org.fourthline.cling.c.a.e invocation, j error, String defaultMsg)
                    {
                        postDeviceLoadFailed();
                    }
                };

                // The callback is handed to the binder's b().a, and its a methods above receive
                // the outcome.
                upnpBinder.b().a(actionCallback);
            }
        }
    }

    /*
        Called when the device browsing completes from the openDeviceAt() method.
     */
    private void showBrowseResults(final FileEntry[] entries, final boolean replace)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // rootIndex is read when the runnable runs, not when the request was sent.
                showDeviceEntries(entries, rootIndex, replace);
            }
        });
    }

    /*
        Called when the device browsing fails from the openDeviceAt() method.
     */
    private void postDeviceLoadFailed()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                onDeviceLoadFailed();
            }
        });
    }

    /**
     * Called to open a file or folder.
     * @param entry Entry to open.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void openFileOrFolder(final FileEntry entry, final boolean replace)
    {
        // Set before the request, because showFolderResults reads this field when its runnable
        // runs, not when the request was sent.
        currentFolder = entry;

        // The device used is devices.get(rootIndex), which is the one opened last through
        // openDeviceAt.
        org.fourthline.cling.c.a.e request = DlnaBrowseHelper.createBrowseAction(devices.get(rootIndex), entry.key, "BrowseDirectChildren", "");
        org.fourthline.cling.b.a_2 actionCallback = new org.fourthline.cling.b.a_2(request)
        {
            @Override
            public void a(org.fourthline.cling.c.a.e invocation)
            {
                String xml = null;
                boolean error = false;

                try
                {
                    xml = invocation.a("Result").b().toString();
                }
                catch (Exception ex)
                {
                    error = true;
                }

                if (!error && xml != null)
                {
                    FileEntry[] entries = DlnaBrowseHelper.parseItems(xml);

                    if (entries != null)
                        showFolderResults(entries, replace);
                    else
                        error = true;
                }

                // Folder failures go to onFolderLoadFailed, unlike device failures, which go to
                // onDeviceLoadFailed.
                if (error)
                    postFolderLoadFailed();
            }

            @Override
            public void a(org.fourthline.cling.c.a.e invocation, j error, String defaultMsg)
            {
                postFolderLoadFailed();
            }
        };

        upnpBinder.b().a(actionCallback);
    }

    /*
        Called when the folder browsing completes from the openFileOrFolder() method.
     */
    private void showFolderResults(final FileEntry[] entries, final boolean replace)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // If another folder was opened before this runs, these entries are shown under
                // that newer currentFolder.
                showSubfolder(entries, currentFolder, replace);
            }
        });
    }

    /*
        Called when the folder browsing fails from the openFileOrFolder() method.
     */
    private void postFolderLoadFailed()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                onFolderLoadFailed();
            }
        });
    }

    @Override
    public void onLogoutRequested()
    {
        // do nothing
    }

    @Override
    protected BaseFileBrowser.DeviceIcon getCustomDeviceIcon()
    {
        // do nothing
        return null;
    }

    @Override
    protected boolean isLocked()
    {
        return false;
    }

    /**
     * With devices known, rows are published at once. Otherwise only the no-devices timer is
     * armed.
     */
    @Override
    public void loadDevices()
    {
        if (devices != null && devices.size() > 0)
            publishDevices();
        else
            scheduleNoDevicesCheck();
    }

    @Override
    public void restoreBreadcrumbs(BaseFileBrowser.BreadcrumbItem[] restore)
    {
        // do nothing
    }

    @Override
    public boolean handleSearchModeChange(byte operation)
    {
        return false;
    }

    @Override
    public void showMusicList(MediaQuery.MediaItem[] songItems, int index)
    {
        // Out-of-range indexes and a null list start nothing.
        if (songItems != null && index >= 0 && index < songItems.length)
        {
            int mediaCount = songItems.length;
            MediaQuery.Collection collection = new MediaQuery.Collection();
            l deviceDetails;
            org.fourthline.cling.c.d.f[] icons;
            Intent intent;

            // Marks every song with source type 1 before the collection is built.
            for (int i = 0; i < mediaCount; i++)
                songItems[i].sourceType = 1;

            intent = new Intent(this, MusicPlayerActivity.class);
            collection.items = songItems;
            collection.currentIndex = index;
            collection.kind = mediaType;

            // use the device name and icon for the collection
            deviceDetails = devices.get(rootIndex);
            // The title is the device name shown in publishDevices, taken through the same d().b()
            // chain.
            collection.title = deviceDetails.d().b();
            icons = deviceDetails.e();

            // subtitle is set to the first icon's URL only when the device has icons.
            if (icons != null && icons.length > 0)
                collection.subtitle = deviceDetails.a(icons[0].e()).toString();

            // All player state goes onto the app object before startActivity. The intent carries
            // only the "operation" byte 1.
            app.setMusicMode((byte) 0);

            // save the audio state
            app.setMusicCollection(collection);
            app.setMusicLayout(AudioItemViews.createLayoutSpec(getResources(), songItems[index], songItems));
            app.setTransitionRunning(false);
            intent.putExtra("operation", (byte) 1);
            startActivity(intent);
        }
    }

    @Override
    public void showGalleryList(GalleryLoader.ImageItem[] imageItems, int index)
    {
        // The index is stored on the app and also passed as the "imageviewer:showimage" extra.
        Intent intent = new Intent(this, RemoteImageViewerActivity.class);
        app.setGalleryItems(imageItems);
        app.setGalleryLoadMode((byte) 1);
        app.setGalleryIndex(index);
        intent.putExtra("imageviewer:showimage", index);
        startActivity(intent);
    }

    @Override
    public void showVideoList(VideoQuery.VideoItem[] videoItems, int index)
    {
        // For a null array len is 0, so the loop is skipped.
        int len = videoItems != null ? videoItems.length : 0;
        Intent intent;

        for (int i = 0; i < len; i++)
            videoItems[i].mediaType = 1;

        intent = new Intent(this, VideoPlayerActivity.class);
        app.setPlaybackIndex(index);
        app.setVideoMode((byte) 0);
        app.setMediaItems(VideoMapper.convert(videoItems));
        // The playback index and list are set, and playVideoAt called, before the player activity
        // starts.
        app.playVideoAt(index, true);
        intent.putExtra("operation", (byte) 1);
        startActivity(intent);
    }

    /**
     * Builds a record with source type 1 and the current time. Example: setFileFavourite(item,
     * true) passes type 22 and operation 0, so neither the type 2 branch nor the type 0 branch
     * runs, the thumbnail is resolved, and addRecord stores the record.
     */
    private void recordFolderEntry(byte mediaType, FileEntry entry, byte operation)
    {
        MediaItem record = new MediaItem();
        PendingAction pendingAction = new PendingAction();

        record.sourceType = 1;
        record.timestamp = System.currentTimeMillis();
        record.displayName = entry.name;
        record.type = mediaType;
        record.path = entry.location;
        record.thumb = entry.imageUrl;

        // For type 2, entry.size becomes the duration string, entry.album fills artist and
        // entry.extra fills album. Type 0 gets only the duration.
        if (mediaType == 2)
        {
            record.duration = Integer.toString(entry.size);
            record.artist = entry.album;
            record.album = entry.extra;
        }
        else if (mediaType == 0)
            record.duration = Integer.toString(entry.size);

        // resolve the thumbnail on a background thread unless the item is removed
        pendingAction.operation = operation;
        pendingAction.entry = record;

        // Operation 1 runs at once on the calling thread. All other operations pass through
        // ResolvePathTask first.
        if (operation != 1)
            new ResolvePathTask().execute(pendingAction);
        else
            handlePendingAction(pendingAction);
    }

    /**
     * Same as recordFolderEntry but for a device row: path comes from the device key, and no
     * duration or artist is set.
     */
    private void recordDeviceEntry(byte mediaType, Device entry, byte operation)
    {
        MediaItem record = new MediaItem();
        PendingAction pendingAction = new PendingAction();

        record.sourceType = 1;
        record.timestamp = System.currentTimeMillis();
        record.displayName = entry.name;
        record.type = mediaType;
        record.path = entry.path;
        record.thumb = entry.imageUrl;

        pendingAction.operation = operation;
        pendingAction.entry = record;

        if (operation != 1)
            new ResolvePathTask().execute(pendingAction);
        else
            handlePendingAction(pendingAction);
    }

    @Override
    public void setDeviceFavourite(Device device, boolean add)
    {
        // add true maps to operation 0 (add to favourites) and false to operation 1 (remove),
        // with record type 23.
        recordDeviceEntry((byte) 23, device, add ? (byte) 0 : (byte) 1);
    }

    @Override
    public void setFileFavourite(FileEntry item, boolean add)
    {
        // Type 22 matches getFileRecordType.
        recordFolderEntry((byte) 22, item, add ? (byte) 0 : (byte) 1);
    }

    @Override
    public void openParentFolder(BaseFileBrowser.FileEntry file)
    {
        // do nothing
    }

    @Override
    public void addFileToQueue(byte type, FileEntry entry)
    {
        // Operation 2 adds the record to the queue.
        recordFolderEntry(type, entry, (byte) 2);
    }

    @Override
    public void addFileToPlaylist(byte type, FileEntry entry)
    {
        // Operation 3 adds the record to a playlist.
        recordFolderEntry(type, entry, (byte) 3);
    }

    private void handlePendingAction(PendingAction pendingAction)
    {
        String msg = null;

        // Codes: 0 adds a favourite and 1 removes one, both with a toast. 2 adds to the queue and 3
        // to a playlist, without a toast. Any other value does nothing.
        if (pendingAction.operation == 0)
        {
            msg = getResources().getString(R.string.resource_added_to_favourites, pendingAction.entry.displayName);
            // The whole record is stored. Removal below matches only by type and path.
            RecordStore.addRecord(this, pendingAction.entry);
        }
        else if (pendingAction.operation == 1)
        {
            msg = getResources().getString(R.string.resource_removed_from_favourites, pendingAction.entry.displayName);
            RecordStore.removeRecordByPath(this, pendingAction.entry.type, pendingAction.entry.path);
        }
        else if (pendingAction.operation == 3)
        {
            // Operation 3 stores the record through setSelectedVideo whatever its media type, then
            // shows content mode 4 or refreshes it.
            app.setSelectedVideo(pendingAction.entry);

            // switch to the playlist chooser or update
            if (getContentMode() != 4)
                setContentMode((byte) 4, true);
            else
                refreshPanel();
        }
        else if (pendingAction.operation == 2)
        {
            app.addToQueue(pendingAction.entry);

            // Content mode 5 is set unless the current mode is 2, in which case only the panel is
            // refreshed.
            if (getContentMode() != 2)
                setContentMode((byte) 5, true);
            else
                refreshPanel();
        }

        // Only operations 0 and 1 set msg, so only they show a toast.
        if (msg != null)
            ToastHelper.show(this, msg);
    }

    /**
     * The background step rewrites the record's thumb in place. onPostExecute runs on the UI
     * thread, as AsyncTask defines, and applies the action there.
     */
    private final class ResolvePathTask extends AsyncTask<PendingAction, Void, PendingAction>
    {
        @Override
        protected PendingAction doInBackground(PendingAction... inputs)
        {
            // Only the first input is used, matching the single argument passed to execute.
            PendingAction resolved = inputs[0];
            String path = AspectRatio.resolveThumbnail(NetworkBrowserActivity.this, resolved.entry.thumb);

            // keep the original path if it could not be resolved
            if (path != null)
                resolved.entry.thumb = path;

            return resolved;
        }

        @Override
        public void onPostExecute(PendingAction result)
        {
            deliverResult(result);
        }

        /**
         * onPostExecute forwards here unchanged, and this in turn calls handlePendingAction.
         */
        public void deliverResult(PendingAction result)
        {
            handlePendingAction(result);
        }
    }

    /**
     * Pairs a built record with its operation code (0 to 3) across the thread hop.
     */
    private static final class PendingAction
    {
        public MediaItem entry;
        public byte operation;
    }

    /**
     * Not static, so each instance holds a reference to the activity that created it.
     */
    public class SavedState
    {
        BaseFileBrowser.FileEntry folder;
        ArrayList<l> devices;
    }

    @Override
    public boolean hasPlaylist()
    {
        return true;
    }

    @Override
    public String getScreenTitle()
    {
        return getResources().getString(R.string.home_item_dlna);
    }

    @Override
    public int getIconRes()
    {
        return R.drawable.network;
    }

    @Override
    public boolean isDirectBackNavigation()
    {
        return false;
    }

    @Override
    protected boolean hasTransitions()
    {
        return false;
    }

    @Override
    protected boolean hasDrawer()
    {
        return true;
    }

    @Override
    protected boolean hasItemActions()
    {
        return true;
    }

    @Override
    protected byte getSectionId()
    {
        // Section id 7 identifies this browser to the base class.
        return 7;
    }

    @Override
    public byte getFileRecordType()
    {
        return 22;
    }

    /**
     * 23 matches the type that setDeviceFavourite passes for device records.
     */
    @Override
    public byte getDeviceRecordType()
    {
        return 23;
    }

    @Override
    public int getHeaderColorRes()
    {
        return R.color.primary_grey;
    }

    @Override
    public int getPrimaryColor()
    {
        return ViewHelper.getColorCompat(getResources(), R.color.status_grey);
    }

    @Override
    protected int getNavColor()
    {
        return ViewHelper.getColorCompat(getResources(), R.color.positive_grey);
    }

    @Override
    public boolean hasTransparentBars()
    {
        return false;
    }

    @Override
    public boolean isActivityReady()
    {
        // Always reports false for this browser.
        return false;
    }

    @Override
    public int getDefaultDeviceIcon()
    {
        return R.drawable.network;
    }

    @Override
    public int getHeaderTextRes()
    {
        return R.string.home_item_dlna;
    }

    @Override
    public boolean restoresBreadcrumbsItself()
    {
        return false;
    }
}
