package com.brivevio.tvlink.base;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.support.multidex.MultiDex;
import android.support.v4.content.CursorLoader;

import com.android.vending.billing.IInAppBillingService;
import com.brivevio.tvlink.R;
import com.brivevio.tvlink.camera.CameraHelper;
import com.brivevio.tvlink.connection.protocol.ControlSender;
import com.brivevio.tvlink.connection.protocol.NetworkUtils;
import com.brivevio.tvlink.data.MediaItem;
import com.brivevio.tvlink.favorites.PlaylistStore;
import com.brivevio.tvlink.gallery.GalleryLoader;
import com.brivevio.tvlink.guide.GuideData;
import com.brivevio.tvlink.hqcp.model.JsonMapper;
import com.brivevio.tvlink.http.UploadListener;
import com.brivevio.tvlink.music.MusicPlayerActivity;
import com.brivevio.tvlink.music.list.MediaQuery;
import com.brivevio.tvlink.music.list.PlaybackJson;
import com.brivevio.tvlink.slideshow.SlideshowData;
import com.brivevio.tvlink.usb.USBBrowserActivity;
import com.brivevio.tvlink.util.PreferenceStore;
import com.brivevio.tvlink.videos.VideoMapper;
import com.brivevio.tvlink.videos.VideoQuery;
import com.brivevio.tvlink.videos.player.VideoPlayerActivity;
import com.brivevio.tvlink.vimeo.player.VimeoPlayerActivity;
import com.brivevio.tvlink.youtube.player.YouTubePlayerActivity;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;

import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extended Application class for storing shared state data of the application.<br/>
 * <ul>Supports multidex for environments supporting lower SDK APIs.</ul>
 * <p/>
 * Media type codes: 2 - video, 3 - music, 4 - photos, 6 - YouTube, 7 - Vimeo.
 */
@SuppressLint("deprecation")
public class ExtendedApp extends AppSectionsState {

    private boolean licensed = false;
    private ArrayList<String> randomQueue = new ArrayList<String>();
    private String lastFinishedTrack = null;

    /*
    the active media queue and the position of the playing entry
     */
    private final ArrayList<MediaItem> queue = new ArrayList<>();
    private int queueIndex;
    // when set, the queue builders return the last played item instead of the queue contents
    private boolean bypassQueue = false;
    // listeners notified of queue modifications
    private ArrayList<QueueListener> listeners;
    // lock shared by every access to the listeners list
    private final ReentrantLock listenerLock = new ReentrantLock();
    // registry of the connected devices
    private ConnectionRegistry connectionRegistry;
    /*
    last played items preserved when the queue is cleared
     */
    private MediaItem previousVideoItem;
    private MediaQuery.Collection previousMusicItem;
    private JsonMapper.VideoItem previousVimeoItem;
    private JsonMapper.VideoItem previousYouTubeItem;

    /**
     * interface providing listener functionality for queue handling and synchronization
     */
    public interface QueueListener {
        /*
        forces content changed callback from media queue
        */
        void onQueueChanged();
    }

    /**
     * Simple class for holding animation timing values for a multitude of purposes.<br/>
     * <br/>
     * shortAnimTime:   Represents the standard for short animations.<br/>
     * mediumAnimTime:  Represents the standard for medium animations.<br/>
     * longAnimTime:    Represents the standard for long animations.<br/>
     */
    public static final class AnimationConfig {
        public int shortAnimTime;
        public int mediumAnimTime;
        public int longAnimTime;
        public boolean animateSimple;
        public boolean animateComplex;
    }

    /**
     * Storage class for product purchase information retrieved from the Google Play Service.<br/>
     * <br/>
     * purchaseData: The purchase data returned by the billing service.<br/>
     * purchaseSignature: The signature of the purchase data.<br/>
     */
    public static final class PurchaseInfo {
        public String purchaseData;
        public String purchaseSignature;
    }

    /**
     * A class for storing stateful data regarding the billing service purchase process
     */
    private static final class LicenseResult {
        public boolean licensed = false;
        public PurchaseInfo purchase = null;
    }

    /**
     * Interface for processing license responses
     */
    private interface LicenseCallback {
        void onLicenseResult(LicenseResult result);
    }

    /**
     * Class for retrieving purchase results from Google Play via billing API
     */
    private static final class LicenseChecker implements Runnable {
        private final IInAppBillingService billingService;
        private final Handler handler;
        private final LicenseCallback callback;
        private final String packageName;
        private final String licenseSku;

        public LicenseChecker(
                IInAppBillingService billingService, Handler handler,
                LicenseCallback callback, String packageName, String sku) {
            this.billingService = billingService;
            this.handler = handler;
            this.callback = callback;
            this.packageName = packageName;
            this.licenseSku = sku;
        }

        @Override
        public void run() {
            // reports an empty result unless a matching purchase is found
            boolean failed = true;
            try {
                Bundle ownedItems = billingService.getPurchases(3, packageName, "inapp", null);
                int response = ownedItems.getInt("RESPONSE_CODE");
                if (response == 0) {
                    ArrayList<String> responseList = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                    ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                    if (purchaseDataList != null && responseList != null && signatureList != null) {
                        LicenseResult result = null;
                        for (int i = 0; i < purchaseDataList.size(); ++i) {
                            if (responseList.get(i).equals(licenseSku)) {
                                String data = purchaseDataList.get(i);
                                String signature = signatureList.get(i);

                                if (data != null && signature != null) {
                                    result = new LicenseResult();
                                    result.licensed = true;
                                    result.purchase = new PurchaseInfo();
                                    result.purchase.purchaseData = data;
                                    result.purchase.purchaseSignature = signature;
                                    break;
                                }
                            }
                        }
                        if (result != null) {
                            failed = false;
                            if (this.handler != null) {
                                final LicenseResult finalResult = result;
                                this.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (LicenseChecker.this.callback != null) {
                                            LicenseChecker.this.callback.onLicenseResult(finalResult);
                                        }

                                    }
                                });
                            }
                        }
                    }
                }
            } catch (RemoteException ignore) {
            }
            if (failed && this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (LicenseChecker.this.callback != null) {
                            LicenseChecker.this.callback.onLicenseResult(null);
                        }

                    }
                });
            }
        }
    }


    /*****************************************************************************
     ***   Constants
     *****************************************************************************/

    /**
     * Defines the broadcast identifier for IPC event broadcasting
     */
    private static final String INTENT_WEB_ACTION = "com.brivevio.tvlink.webserver.HANDLE_EVENT";

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // enable support for multi dex
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // preference manager for storing app properties
        PreferenceStore prefs = new PreferenceStore(this);
        // retrieve application identifier
        String ident = prefs.getString("app_uuid", "");
        char[] chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".toCharArray();
        // create an application identifier if it does not exist
        if (ident.equals("")) {
            Random randomNum = new SecureRandom();
            int charLen = chars.length;
            for (int i = 0; i < 8; i++) {
                char c = chars[randomNum.nextInt(charLen)];
                ident += c;
            }
            // persist the identifier on the device
            prefs.putString("app_uuid", ident);
        }
        appUuid = ident;
        // create a new session identifier
        sessionId = "";
        Random randomNum = new SecureRandom();
        int charLen = chars.length;
        for (int i = 0; i < 8; i++) {
            char c = chars[randomNum.nextInt(charLen)];
            sessionId += c;
        }
        // register network connectivity change listeners
        registerReceiver(new ConnectivityReceiver(), new IntentFilter(
                "android.net.conn.CONNECTIVITY_CHANGE"));
        // retrieve and store network info
        refreshNetworkInfo();
        // connection manager must be initialized before starting the server process
        connectionRegistry = new ConnectionRegistry();
        // determine if camera hardware is present
        hasCamera = getPackageManager().hasSystemFeature("android.hardware.camera");
        // sentinel value for whether the app needs to check licensed status with the google service
        boolean checked = true;
        // determine if local application has already been registered as purchased
        if (prefs.contains("indicate_is_licensed")) {
            if (prefs.getBoolean("indicate_is_licensed", false)) {
                if (prefs.contains("app_is_licensed")) {
                    if (prefs.getBoolean("app_is_licensed", false)) {
                        if (prefs.contains("app_purchase_data")) {
                            if (prefs.contains("app_purchase_signature")) {
                                String data = prefs.getString("app_purchase_data", "");
                                String signature = prefs.getString("app_purchase_signature", "");

                                if (data != null && data.length() > 0 && signature != null && signature.length() > 0) {
                                    checked = false;
                                    licensed = true;
                                    purchase = new PurchaseInfo();
                                    purchase.purchaseData = data;
                                    purchase.purchaseSignature = signature;
                                }
                            }
                        }
                    }
                }
            } else {
                checked = false;
            }
        }
        if (checked) {
            // start binding to billing service
            bindBillingService();
        } else {
            startServer();
        }
    }

    /**
     * Provides static access to the product identifier of the full license.
     *
     * @return The license product identifier
     */
    public static String markUrlDirty() {
        return "tvlink_full_license";
    }

    /*****************************************************************************
     ***   Server Management
     *****************************************************************************/
    /*
    whether or not the device has a camera
     */
    private boolean hasCamera;

    /**
     * Handles application level events.
     *
     * @param context Context to use for resource retrieval
     * @param event   1 re-initializes the screen configuration, 2 is forwarded as event 2001
     */
    public void handleEvent(Context context, int event) {
        switch (event) {
            case 1:
                initScreenConfig(context);
                dispatchEvent(2002, null);
                break;
            case 2:
                dispatchEvent(2001, null);
                break;
            default:
                break;
        }
    }

    /**
     * ExtendedApp can use a static animation timing config object, saving processing
     * overhead of regenerating the animation timings.
     */
    private AnimationConfig screenConfig;

    /**
     * Retrieves the animation timing config object. If the timing hasn't been generated
     * it will be initialized using the context param.
     *
     * @param context Context to use for resource retrieval
     * @return The generated animation timing config object
     */
    public AnimationConfig getScreenConfig(Context context) {
        return loadScreenConfig(context, false);
    }

    /**
     * Retrieves the animation timing config object. If the timing hasn't been generated
     * it will be initialized using the context param. Useful if the screen config
     * changes while the app is running.
     *
     * @param context     Context to use for resource retrieval
     * @param forceUpdate Flag indicating whether the updates should be forced
     * @return The generated animation timing config object
     */
    public AnimationConfig loadScreenConfig(Context context, boolean forceUpdate) {
        if (screenConfig == null || forceUpdate) {
            initScreenConfig(context);
        }
        return screenConfig;
    }

    /**
     * Initializes the screen configuration settings object
     *
     * @param context Context to use for resource retrieval
     */
    private void initScreenConfig(Context context) {
        // force creation of the configuration object
        Resources rsrcs = context.getResources();
        screenConfig = new ExtendedApp.AnimationConfig();
        // assign timing config values
        screenConfig.shortAnimTime = rsrcs.getInteger(android.R.integer.config_shortAnimTime);
        screenConfig.mediumAnimTime = rsrcs.getInteger(android.R.integer.config_mediumAnimTime);
        screenConfig.longAnimTime = rsrcs.getInteger(android.R.integer.config_longAnimTime);
        // assign feature support flags
        screenConfig.animateSimple = isEnabled(102);
        screenConfig.animateComplex = isEnabled(103);
    }

    /**
     * Listener that receives events from the server controller and dispatches them
     * to broadcast receivers
     */
    private final UploadListener webEventListener = new UploadListener() {

        @Override
        public void onState(int status) {
            dispatchEvent(status, null);
        }

        @Override
        public void onResult(int event, Object param) {
            dispatchEvent(event, param);
        }

        @Override
        public void onMessage(int event, String param) {
            handleRemoteEvent(event, param);
        }

        @Override
        public void onIntent(Intent intent) {
            handleIntent(intent);
        }
    };

    /**
     * starts the remote communication objects
     */
    private void startServer() {
        // create the manager object using current orientation
        webServer = new ServerController(this, webEventListener, isTablet(), hasCamera, appUuid, getCachePath(), ipAddress);
        // start the pairing binding services
        webServer.startComm(licensed);
        // start the file transfer and streaming services
        webServer.startMedia();
        // aggregate and apply album art collections for local media
        webServer.sendMusicLabels(getAlbumArts());
        // revalidate the network information just to be safe
        refreshNetworkInfo();
        stampLastTimestamp();
    }

    /**
     * forwards a command string to the server controller
     *
     * @param command The command to forward
     */
    public void sendCommand(String command) {
        if (webServer != null) {
            webServer.queueCommand(command);
        }
    }

    /*
    network interface information
     */
    private String ipAddress;
    private String macAddress;
    private String ssid;

    /**
     * retrieves and formats local network information
     *
     * @return An array of networking information at runtime
     */
    public String[] refreshNetworkInfo() {
        try {
            WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            // determine the networking address
            int ip = wifiInfo.getIpAddress();
            ipAddress = Integer.toString((ip & 0xFF)) + "." +
                    Integer.toString((ip >> 8 & 0xFF)) + "." +
                    Integer.toString((ip >> 16 & 0xFF)) + "." +
                    Integer.toString((ip >> 24 & 0xFF));
            // update the server address
            updateServerAddress(ipAddress);
            // retrieve the current mac address and ssid
            macAddress = wifiInfo.getMacAddress();
            ssid = wifiInfo.getSSID();
            // return the information to the caller
            return new String[]{ipAddress, macAddress, ssid};
        } catch (Exception ignore) {
            // return empty
            return new String[0];
        }
    }

    /*****************************************************************************
     ***   State Management
     *****************************************************************************/
    /*
    purchase state flags
     */
    public boolean isLicensed() {
        return licensed;
    }

    /*
    current orientation of the app
     */
    public boolean isTablet() {
        return getResources().getBoolean(R.bool.isTablet);
    }

    /**
     * sets the currently displays media type used for casting purposes
     *
     * @param type The media type to associate with the app
     */
    public void setMediaType(byte type) {
        mediaType = type;
    }

    /**
     * gets the currently displays media type used for casting purposes
     *
     * @return The media type of the currently open player activity
     */
    public byte getMediaType() {
        return mediaType;
    }

    /**
     * evaluates the currently loaded media type for playback compatibility
     *
     * @return whether the current media type is compatible with the player device
     */

    public boolean isPlayableMedia() {
        return mediaType == 2 ||
                mediaType == 3 ||
                mediaType == 4 ||
                mediaType == 6 ||
                mediaType == 7;
    }

    /**
     * Returns the current session identifier
     *
     * @return The current session identifier
     */
    public String getSessionId() {
        return sessionId;
    }

    /**
     * retrieves the external application cache directory
     *
     * @return The application cache directory or an empty string if unable to determine
     */
    private String getCachePath() {
        try {
            Context context = getApplicationContext();

            if (context != null) {
                File cache = context.getExternalCacheDir();
                // prevent null pointers
                if (cache != null) {
                    return cache.getAbsolutePath();
                }
            }
        } catch (Exception ignore) {
        }
        // could not retrieve cache
        return "";
    }

    /**
     * suspends the remote web service controller object
     */
    public void pauseServer() {
        if (webServer != null) {
            webServer.pauseComm();
        }
    }

    /**
     * resumes the remote web service controller object
     */
    public void resumeServer() {
        if (webServer != null) {
            webServer.resumeComm();
        }
    }

    /**
     * sets the state a TV host receives on STATUS_CHECK
     *
     * @param host The host ip
     * @param state  A JSON object to send
     */
    public void setHostState(String host, JSONObject state) {
        if (webServer != null) {
            webServer.updateHostState(host, state);
        }
    }

    /**
     * broadcasts the ip address to generate the server url
     *
     * @param ipaddress The ip address to broadcast
     */
    public void updateServerAddress(String ipaddress) {
        if (webServer != null) {
            webServer.setHostIp(ipaddress);
        }
    }

    /*****************************************************************************
     ***   Font Management
     *****************************************************************************/
    private Typeface lightTypeface;
    private Typeface boldTypeface;

    /**
     * Method to centralize font asset loading so they can be shared throughout the app
     *
     * @param context The context to use during the asset loading process
     * @return The loaded light typeface asset
     */
    public Typeface loadLightTypeface(Context context) {
        // only create the light font object once
        if (lightTypeface == null && context != null) {
            lightTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");
        }
        return lightTypeface;
    }

    /**
     * Method to centralize font asset loading so they can be shared throughout the app
     *
     * @param context The context to use during the asset loading process
     * @return The loaded bold typeface asset
     */
    public Typeface loadBoldTypeface(Context context) {
        // only create the bold font object once
        if (boldTypeface == null && context != null) {
            boldTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Bold.ttf");
        }
        return boldTypeface;
    }

    /*****************************************************************************
     ***   Queue Management
     *****************************************************************************/

    /**
     * evaluates the queue of the current media type to determine if it contains items
     * the user can navigate
     *
     * @return Whether the active queue contains enough items to navigate
     */
    public boolean hasQueueItems() {
        switch (mediaType) {
            case 2:
                return hasVideoQueue();
            case 3:
                return hasMusicQueue();
            case 4:
                return hasPhotoQueue();
            case 6:
                return hasYouTubeQueue();
            case 7:
                return hasVimeoQueue();
        }
        return false;
    }

    /**
     * A simple reference to the active media server connections
     */
    private ServerController webServer;
    /**
     * A randomly generated identifier of the app installation.
     */
    private String appUuid;

    /*****************************************************************************
     ***   Connection Management
     *****************************************************************************/

    /**
     * registers a connected device
     *
     * @return Whether the device was added to the registry
     */
    public boolean connectDevice(String host, String title, String extra, String firmware, String model,
                                 String vendor, int commVersion) {
        boolean added = false;
        if (connectionRegistry != null && host != null) {
            NetworkUtils.DeviceProfile profile = new NetworkUtils.DeviceProfile();
            refreshNetworkInfo();
            profile.address = ipAddress;
            profile.macAddress = macAddress;
            profile.uuid = appUuid;
            profile.ssid = ssid;
            profile.reference = host;
            profile.detail = title;
            profile.vendor = vendor;
            profile.version = firmware;
            profile.model = model;
            profile.selected = false;
            profile.commVersion = commVersion;
            // models tagged with [BD] are flagged as blu-ray devices
            if (profile.model != null && profile.model.contains("[BD]")) {
                profile.bluRay = true;
            }
            profile.label = "rcr";
            added = connectionRegistry.addConnection(profile);
            if (added && webServer != null) {
                webServer.addHost(host);
            }
        }
        return added;
    }

    /**
     * removes a device from the registry
     *
     * @param id The device identifier
     */
    public void removeConnection(String id) {
        if (connectionRegistry != null && id != null) {
            connectionRegistry.removeConnection(id);
        }
    }

    public NetworkUtils.DeviceProfile[] getConnections() {
        return connectionRegistry != null ? connectionRegistry.getConnections() : null;
    }

    public int getConnectionCount() {
        return connectionRegistry != null ? connectionRegistry.getCount() : 0;
    }

    public NetworkUtils.DeviceProfile getConnection(String id) {
        return connectionRegistry != null ? connectionRegistry.findConnection(id) : null;
    }

    /**
     * forwards a camera capture to the server controller
     *
     * @param capture The capture to forward
     * @return The result of the server controller or 0 if it isn't running
     */
    public int sendCapture(CameraHelper.SceneHolder capture) {
        return webServer != null ? webServer.sendScene(capture) : 0;
    }

    /**
     * retrieves the album art mappings, loading them when none are stored
     *
     * @return The album art mappings
     */
    public MediaQuery.CountLabel[] getAlbumArts() {
        // aggregate the existing collection to apply for faster write times
        MediaQuery.CountLabel[] active = getCachedAlbumArts();
        if (active == null) {
            active = loadAlbumArts();
        }
        return active;
    }

    /**
     * bulk loads album art mappings from the media store
     *
     * @return The created collection of album art mappings
     */
    public MediaQuery.CountLabel[] loadAlbumArts() {
        MediaQuery.CountLabel[] albumArt;
        try {
            // create collection for temporary storage
            ArrayList<MediaQuery.CountLabel> baseList = new ArrayList<>();
            // define the fields to return
            String[] projection = new String[]{
                    "_id",
                    "album_art"
            };
            // build the query and interrogate the provider for results
            CursorLoader loader = new CursorLoader(this,
                    MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                    projection,
                    null,
                    null,
                    null);
            // load and process results in the background
            Cursor cursor = loader.loadInBackground();
            boolean faulted = false;
            // cycle the results and apply the album art mapping
            try {
                if (cursor.moveToFirst()) {
                    do {
                        // retrieve the base column indexes
                        int artIndex = cursor.getColumnIndex("album_art");
                        int id = cursor.getInt(cursor.getColumnIndex("_id"));
                        String artPath = cursor.getString(artIndex);
                        if (artPath == null) {
                            artPath = "";
                        }
                        MediaQuery.CountLabel item = new MediaQuery.CountLabel();
                        item.count = id;
                        item.label = artPath;
                        // add the item to the collection
                        baseList.add(item);
                        // process until there are no more items
                    } while (cursor.moveToNext());
                }
            } catch (Exception ignored) {
                faulted = true;
            } finally {
                // always close the resource
                cursor.close();
            }
            int count = baseList.size();
            // apply results to the collection if no faults exist
            if (!faulted && count > 0) {
                albumArt = new MediaQuery.CountLabel[count];
                for (int i = 0; i < count; i++) {
                    albumArt[i] = baseList.get(i);
                }
            } else {
                albumArt = null;
            }
            // set the collection to the local store
            setCachedAlbumArts(albumArt);
        } catch (Throwable ignored) {
            albumArt = null;
        }
        return albumArt;
    }

    /**
     * adds and applies the active music collection to the device
     *
     * @param data   Data to apply to the server
     * @param update Whether the server should be updated
     */
    public void setMusicItems(MediaQuery.MediaItem[] data, boolean update) {
        // assign or clear the collection
        setMusicList(data);
        // update the media server
        if (webServer != null && update) {
            webServer.sendMusicTracks(data);
        }
    }

    /*****************************************************************************
     ***   Photo Management
     *****************************************************************************/

    /**
     * updates the gallery items collection
     */
    @Override
    public void setGalleryItems(GalleryLoader.ImageItem[] items) {
        // update the local collection
        super.setGalleryItems(items);
        // update the server connection
        if (webServer != null) {
            webServer.sendGalleryImages(items);
        }
    }

    /*****************************************************************************
     ***   Messaging
     *****************************************************************************/

    /**
     * Passes the currently played video path to the server controller
     */
    private void sendMediaPath(String path) {
        if (webServer != null) {
            webServer.sendMediaPath(path);
        }
    }

    /**
     * Accesses the webservice to send a "now playing" command
     */
    public void sendNowPlaying(String image) {
        if (webServer != null) {
            webServer.sendNowPlaying(image);
        }
    }

    /**
     * Sends the current collection of keypairs to the web service object
     *
     * @param data The collection of keypairs to store
     */
    public void sendStoredValues(HashMap<String, String> data) {
        if (webServer != null) {
            webServer.sendMediaMap(data);
        }
    }

    /**
     * Sets the active dropbox session reference to the server controller
     *
     * @param session The active session
     */
    public void setDropboxSession(DropboxAPI<AndroidAuthSession> session) {
        if (webServer != null) {
            webServer.sendDropboxSession(session);
        }
    }

    /**
     * Program to return source album art paths to the application via public access.
     *
     * @param albumId The media album identifier value
     * @return The associated album art path
     */
    public String getAlbumArtPath(long albumId) {
        return findAlbumArt((int) albumId);
    }

    /**
     * Program to return source album art paths to the application via public access.
     *
     * @param albumId The media album identifier value
     * @return The associated album art path
     */
    public String findAlbumArt(int albumId) {
        MediaQuery.CountLabel[] albums = getCachedAlbumArts();
        // load the collection if the collection is null
        if (albums == null) {
            albums = loadAlbumArts();
        }
        if (albums != null) {
            for (MediaQuery.CountLabel item : albums) {
                // if the albumid matches return the value
                if (item.count == albumId) {
                    if (item.label != null && item.label.length() > 0) {
                        return item.label;
                    }
                }
            }
        }
        // could not load from source
        return null;
    }

    /*****************************************************************************
     ***   Billing Service Implementation
     *****************************************************************************/
    private byte mediaType;
    private String sessionId;
    /*
    billing service object
     */
    private IInAppBillingService billingService;
    private PurchaseInfo purchase;

    /**
     * stores the application purchase information
     *
     * @param info The purchase results
     */
    public void setPurchase(PurchaseInfo info) {
        // assign active purchase
        licensed = true;
        purchase = info;
        // store the license flag
        PreferenceStore prefs = new PreferenceStore(this);
        prefs.putBoolean("app_is_licensed", licensed);
        prefs.putBoolean("indicate_is_licensed", licensed);
        // store the purchase data if saved
        if (licensed && info != null) {
            if (info.purchaseData != null && info.purchaseData.length() > 0
                    && info.purchaseSignature != null && info.purchaseSignature.length() > 0) {
                prefs.putString("app_purchase_data", purchase.purchaseData);
                prefs.putString("app_purchase_signature", purchase.purchaseSignature);
            }
        }
    }

    /**
     * Connection to the billing service
     */
    private final ServiceConnection billingConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            billingService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {

            billingService = IInAppBillingService.Stub.asInterface(service);
            // start the license check on the billing service connection
            startLicenseCheck();
        }

    };

    /**
     * binds to the billing service provider
     */
    private void bindBillingService() {
        try {
            Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            serviceIntent.setPackage("com.android.vending");
            bindService(serviceIntent, billingConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception ignore) {
        }
    }

    /**
     * Starts the thread to initiate license check
     */
    private void startLicenseCheck() {
        LicenseChecker checker = new LicenseChecker(billingService, new Handler(), new LicenseCallback() {
            @Override
            public void onLicenseResult(LicenseResult result) {
                handleLicenseResult(result);
            }
        }, getPackageName(), markUrlDirty());
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(checker);
    }

    /**
     * Handles processing the results of the license check
     *
     * @param result The results object generated by the check thread
     */
    private void handleLicenseResult(LicenseResult result) {
        boolean startServer = false;
        PreferenceStore prefs = new PreferenceStore(this);
        if (result != null) {
            licensed = result.licensed;
            // determine if the user can be validated
            if (licensed) {
                prefs.putBoolean("indicate_is_licensed", true);
                // store purchase information for later comparison
                if (result.purchase != null) {
                    purchase = result.purchase;
                    saveAndStart();
                } else {
                    startServer = true;
                }
            } else {
                prefs.putBoolean("indicate_is_licensed", false);
                startServer = true;
            }
        } else {
            startServer = true;
        }
        try {
            if (billingService != null && billingConnection != null) {
                // remove the service connection
                unbindService(billingConnection);
            }
        } catch (Exception ignore) {
        }
        // start the required services
        if (startServer) {
            startServer();
        }
    }

    /**
     * Saves purchase information and starts the necessary services
     */
    private void saveAndStart() {
        PreferenceStore prefs = new PreferenceStore(this);
        licensed = true;
        prefs.putBoolean("indicate_is_licensed", true);
        prefs.putBoolean("app_is_licensed", true);
        // save the serialized purchase data for later comparison
        prefs.putString("app_purchase_data", purchase.purchaseData);
        prefs.putString("app_purchase_signature", purchase.purchaseSignature);
        // start the server to initiate remote duties
        startServer();
    }

    /*****************************************************************************
     ***   Network Utility
     *****************************************************************************/

    /**
     * routines to perform on network connectivity changes
     */
    private class ConnectivityReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager manager = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifiInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            boolean connected = false;
            if (wifiInfo.isConnected() && wifiInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                connected = true;
            }
            // 1040 - wifi connected, 1041 - wifi disconnected
            Intent upload = new Intent(INTENT_WEB_ACTION);
            if (connected) {
                upload.putExtra("event", 1040);
            } else {
                upload.putExtra("event", 1041);
            }
            refreshNetworkInfo();
            handleIntent(upload);
        }
    }

    /**
     * sends events out to interested receivers and handles those that need action before broadcast
     *
     * @param event The event code for the action
     * @param param Object
     */
    private void dispatchEvent(int event, Object param) {
        Intent sendIntent = new Intent(INTENT_WEB_ACTION);
        sendIntent.putExtra("event", event);
        if (event == 1001) {
            applyDeviceInfo((NetworkUtils.DeviceInfo) param);
            // broadcast the event
            broadcastServerReady();
        } else {
            if (event == 1002) {
                // forward the events data
                sendIntent.putExtra("data", (USBBrowserActivity.UsbListing) param);
            } else if (event == 1003) {
                setVideoPlaying(true);
                setVideoPaused(false);
                int seconds = (int) Math.floor(((VideoQuery.Resolution) param).width / 1000);
                setVideoDuration(seconds);
                setNowPlayingDuration(seconds);
            } else if (event == 1034) {
                if (mediaType == 2) {
                    setVideoPlaying(true);
                    setVideoPaused(false);
                } else if (mediaType == 6) {
                    setYouTubeActive(true);
                    setYouTubePaused(false);
                }
            } else if (event == 1035) {
                if (mediaType == 2) {
                    setVideoPaused(true);
                } else if (mediaType == 6) {
                    setYouTubePaused(true);
                }
            } else if (event == 1036) {
                if (mediaType == 2) {
                    setVideoPlaying(false);
                    setVideoPaused(false);
                } else if (mediaType == 6) {
                    setYouTubeActive(false);
                    setYouTubePaused(false);
                }
            } else if (event == 1004) {
                setNowPlayingPosition(((VideoQuery.Resolution) param).height);
                // forward the events data
                sendIntent.putExtra("data", (VideoQuery.Resolution) param);
            } else if (event == 1010) {
                sendIntent.putExtra("data", (String) param);
            } else if (event == 1017) {
                sendIntent.putExtra("data", (String) param);
            } else if (event == 1018) {
                sendIntent.putExtra("data", (String) param);
            } else if (event == 1024) {
                // format and persist usb device list
                parseUsbDevices((String) param);
                sendIntent.putExtra("data", (String) param);
            } else if (event == 1027) {
                sendIntent.putExtra("data", (String) param);
            } else if (event == 1049) {
                setSlideshowPrepared(true);
                setSlideshowPaused(false);
            } else if (event == 1046) {
                setSlideshowPaused(true);
            } else if (event == 1047) {
                setSlideshowPaused(false);
            } else if (event == 1045) {
                setSlideshowPrepared(false);
                setSlideshowPaused(false);
            }
            sendBroadcast(sendIntent);
        }
    }

    /**
     * broadcasts a notification that the media server is ready to receive device connections
     */
    private void broadcastServerReady() {
        Intent sendIntent = new Intent(INTENT_WEB_ACTION);
        sendIntent.putExtra("event", 1001);
        sendBroadcast(sendIntent);
    }

    /**
     * Handles Intent broadcasts from managed services
     *
     * @param intent The host intent
     */
    private void handleIntent(Intent intent) {
        int event = intent.getIntExtra("event", 0);

        if (event == 1039) {
            String schedule = intent.getStringExtra("schedule");
            intent.removeExtra("schedule");
            // generates guide entries from the passed JSON string
            applySchedule(schedule);
        } else if (event == 1012) {
            playMusicTrack(Integer.parseInt(intent.getStringExtra("index")), intent.getStringExtra("totalTime"));
        }
        // rebroadcast to any activities that may need it
        sendBroadcast(intent);
    }

    /**
     * Processes remote events and re-broadcasts them
     *
     * @param event The event code
     * @param param The event parameter
     */
    private void handleRemoteEvent(int event, String param) {
        Intent sendIntent = new Intent(INTENT_WEB_ACTION);
        if (mediaType == 4 && event == 1043) {
            // set the selected slide
            try {
                playSlide(Integer.parseInt(param));
            } catch (Exception ignore) {
            }
        }
        int index;
        if (event == 1055) {
            try {
                JSONObject seek = new JSONObject(param);
                if (seek.has("duration")) {
                    long duration = seek.getLong("duration");
                    setYouTubeDuration((int) duration);
                    setNowPlayingDuration((int) duration);
                }
            } catch (JSONException ignore) {
            }
        } else if (event == 1081) {
            setVimeoBusy(true);
            try {
                JSONObject seek = new JSONObject(param);
                if (seek.has("duration")) {
                    long duration = seek.getLong("duration");
                    // position reports are only applied after the ui timeout has passed
                    if (System.currentTimeMillis() > uiTimeout) {
                        setVimeoDuration((int) duration);
                        setNowPlayingDuration((int) duration);
                    }
                }
            } catch (JSONException ignore) {
            }
        } else if (event == 1013 || event == 1059 || event == 1085) {
            try {
                index = Integer.parseInt(param);
                if (event != 1085 || System.currentTimeMillis() >= uiTimeout) {
                    if (isUiTimeoutActive()) {
                        if (index < 6) {
                            clearUiTimeout();
                            setNowPlayingPosition(index);
                        }
                    } else {
                        setNowPlayingPosition(index);
                    }
                }
            } catch (Exception ignore) {
            }
        } else if (event == 1058) {
            int id = playNextYouTubeEntry(param);
            if (id >= 0) {
                byte state = getYouTubeMode();
                if (state == 2) {
                    prepareQueueItem(id, true);
                } else if (state == 1) {
                    playSourceItem(this, id, true, true);
                }
            }
        } else if (event == 1084) {
            int id = playNextVimeoEntry(param);
            if (id >= 0) {
                byte state = getVimeoMode();
                if (state == 2) {
                    prepareQueueItem(id, true);
                } else if (state == 1) {
                    playSourceItem(this, id, true, true);
                }
            }
        } else if (event == 1091) {
            index = playNextMusicTrack(param);
            if (index >= 0) {
                byte state = getMusicMode();
                if (state == 2) {
                    prepareQueueItem(index, true);
                } else if (state == 1) {
                    playSourceItem(this, index, true, true);
                }
            }
        } else if (event == 1007) {
            index = playNextVideo(param);
            if (index >= 0) {
                byte state = getVideoMode();
                if (state == 2) {
                    prepareQueueItem(index, true);
                } else if (state == 1) {
                    playSourceItem(this, index, true, true);
                }
            }
        }
        sendIntent.putExtra("event", event);
        sendIntent.putExtra("param", param);
        // rebroadcast events back to listeners
        sendBroadcast(sendIntent);
    }

    /*****************************************************************************
     ***   Media Management
     *****************************************************************************/
    /*
    key value store; existing keys are never overwritten
     */
    private final HashMap<String, String> storedValues = new HashMap<>();

    /**
     * sets the slideshow collection
     *
     * @param data The slideshow collection to process
     */
    @Override
    public void setSlideshow(SlideshowData data) {
        // set the active photo collection
        super.setSlideshow(data);
        // update the current photo collection
        if (webServer != null) {
            webServer.sendGalleryImages(data.images);
        }
    }

    /**
     * presents the photo at the collection array index
     *
     * @param index The index of the photo to present
     */
    public void playSlide(int index) {
        SlideshowData active = getSlideshow();
        // ensure the index exists in the source array
        if (active != null && active.images != null) {
            if (index >= 0 && index < active.images.length) {
                setMediaType((byte) 4);

                if (active.images[index].path != null && active.images[index].path.length() > 0) {
                    setNowPlayingImage(active.images[index].path);
                    // set the title to the name of the file
                    setNowPlayingTitle(new File(active.images[index].path).getName());
                    setNowPlayingSubtitle(null);
                }
            }
        }
    }

    /**
     * Applies the current video item of the media collection.
     */
    private void playCurrentMedia() {
        MediaItem[] current = getMediaItems();
        int index = getPlaybackIndex();
        // ensure the index exists in the array
        if (current != null && current.length > 0) {
            if (index >= 0 && index < current.length) {
                playMediaItem(current[index]);
            }
        }
    }

    /**
     * applies the artwork and titles of a video item
     *
     * @param item The queue item to be loaded for playback operations
     */
    public void playMediaItem(MediaItem item) {
        setMediaType((byte) 2);
        // set the artwork based on thumb url
        if (item.thumb != null && item.thumb.length() > 0) {
            setNowPlayingImage(item.thumb);
        } else {
            setNowPlayingImage(null);
        }
        // resolve null name values
        String queueName = "";
        if (item.displayName != null && item.displayName.length() > 0) {
            queueName = item.displayName;
        }
        // reset paging settings
        setNowPlayingPosition(0);
        setNowPlayingDuration(0);
        setNowPlayingTitle(queueName);
        setNowPlayingSubtitle(item.secondary);
    }

    /**
     * plays the next music track after the named track has finished
     *
     * @param trackPath The path of the finished track
     * @return The index in the collection of items
     */
    private int playNextMusicTrack(String trackPath) {
        if (trackPath != null) {
            // determine if the item changed
            boolean unchanged = lastFinishedTrack != null && lastFinishedTrack.equals(trackPath);
            if (!unchanged) {
                // track the item for later comparison
                lastFinishedTrack = trackPath;
                byte mode = getMusicMode();
                if (mode != 0) {
                    int track = -1;
                    boolean spawned = false;
                    MediaQuery.Collection active = getMusicCollection();
                    // only process the queue if in queue mode
                    if (mode == 2) {
                        MediaItem item = removeItemByName(trackPath);
                        if (item != null) {
                            setFinishedQueueItem(item);
                        }

                        if (this.advanceOnAdd) {
                            if (active != null && active.items != null) {
                                int offset = this.queueIndex;
                                if (offset >= active.items.length) {
                                    offset = (active.items.length - 1);
                                }
                                track = offset;
                                spawned = true;
                                this.advanceOnAdd = false;
                            }
                        }
                    }
                    // calculates the track index to invoke
                    if (track < 0) {
                        int idx = getMusicIndex();
                        int count = (getMusicOffset() + idx);
                        track = (mode == 2 ? count : (count + 1));
                    }
                    if (active != null && active.items != null) {
                        if (track >= 0 && track < active.items.length) {
                            if (active.items[track].sectionKey != null) {
                                int position = -1;
                                if (mode == 2) {
                                    position = indexOfItem(
                                            active.items[track].kind,
                                            active.items[track].sectionKey);
                                } else if (mode == 1) {
                                    position = indexOfSourceItem(
                                            active.items[track].kind,
                                            active.items[track].sectionKey);
                                }
                                if (position >= 0) {
                                    handleRemoteEvent(
                                            (mode == 2 ? 1089 : 1090),
                                            Integer.toString(position));
                                    return position;
                                }
                            } else {
                                if (spawned) {
                                    JSONObject playlistJson = PlaybackJson.buildDlnaPlaylistJson(this,
                                            getMusicCollection(),
                                            isMusicShuffle(),
                                            isMusicRepeat());
                                    ControlSender sender = new ControlSender("AUDIO", this);
                                    sender.sendCommandWithParams("PROCESS_PLAYLIST", playlistJson);
                                }
                                dispatchEvent(1092, null);
                            }
                        }
                    }
                }
            }
        }
        // could not play
        return -1;
    }

    /**
     * processes the next item in the video collection
     *
     * @param finishedPath The path of the finished item
     * @return The played index or -1
     */
    private int playNextVideo(String finishedPath) {
        byte profile = getVideoMode();
        if (profile == 2) {
            removeItemByName(finishedPath);
        }
        int next;
        if (isVideoShuffle()) {
            next = playVideoAt(getPlaybackIndex(), false);
        } else if (isVideoRepeat()) {
            next = playVideoAt(getPlaybackIndex(), false);
        } else {
            MediaItem[] mediaItems = getMediaItems();
            if (mediaItems != null) {
                int len = mediaItems.length;
                int current = ((profile == 2 ? 0 : 1) + getPlaybackIndex());
                if (current <= (len - 1)) {
                    return playVideoAt(current, false);
                }
            }
            next = -1;
        }
        return next;
    }

    /**
     * plays the next item in the youtube collection
     *
     * @param finishedPath The path of the finished item
     * @return The played index or -1
     */
    private int playNextYouTubeEntry(String finishedPath) {
        int index = -1;
        boolean skip = false;
        byte profile = getYouTubeMode();
        if (profile == 2) {
            removeItemByName(finishedPath);
            // the queue is empty once the last item was removed
            if (queue != null) {
                synchronized (queue) {
                    if (queue.size() == 0) {
                        skip = true;
                    }
                }
            } else {
                skip = true;
            }
        }
        if (!skip) {
            JsonMapper.VideoItem[] list = getYouTubeItems();
            if (list != null && list.length > 0) {
                int current = ((profile != 2 ? 1 : 0) + getYouTubeIndex());
                if (current >= 0 && current < list.length) {
                    if (list[current].extra != null) {
                        int position;
                        if (profile == 2) {
                            position = indexOfItem(
                                    list[current].state,
                                    list[current].extra);
                        } else if (profile == 1) {
                            position = indexOfSourceItem(
                                    list[current].state,
                                    list[current].extra);
                        } else {
                            position = -1;
                        }
                        if (position >= 0) {
                            handleRemoteEvent(
                                    (profile == 2 ? 1089 : 1090),
                                    Integer.toString(position));
                            index = position;
                        }
                    } else {
                        setYouTubeIndex(current);
                        playYouTubeEntry(list[current]);
                        dispatchEvent(1092, null);
                    }
                }
            }
        } else {
            clearQueue();
            notifyListeners();
        }
        return index;
    }

    /**
     * plays the next item in the vimeo collection
     *
     * @param finishedPath The path of the finished item
     * @return The played index or -1
     */
    private int playNextVimeoEntry(String finishedPath) {
        int index = -1;
        boolean skip = false;
        byte profile = getVimeoMode();
        if (profile == 2) {
            removeItemByName(finishedPath);
            // the queue is empty once the last item was removed
            if (queue != null) {
                synchronized (queue) {
                    if (queue.size() == 0) {
                        skip = true;
                    }
                }
            } else {
                skip = true;
            }
        }
        if (!skip) {
            JsonMapper.VideoItem[] list = getVimeoItems();
            if (list != null && list.length > 0) {
                int current = ((profile != 2 ? 1 : 0) + getVimeoIndex());
                if (current >= 0 && current < list.length) {
                    if (list[current].extra != null) {
                        int position;
                        if (profile == 2) {
                            position = indexOfItem(
                                    list[current].state,
                                    list[current].extra);
                        } else if (profile == 1) {
                            position = indexOfSourceItem(
                                    list[current].state,
                                    list[current].extra);
                        } else {
                            position = -1;
                        }
                        if (position >= 0) {
                            handleRemoteEvent(
                                    (profile == 2 ? 1089 : 1090),
                                    Integer.toString(position));
                            index = position;
                        }
                    } else {
                        setVimeoIndex(current);
                        playVimeoEntry(list[current]);
                        dispatchEvent(1092, null);
                    }
                }
            }
        } else {
            clearQueue();
            notifyListeners();
        }
        return index;
    }

    /**
     * plays the current music collection using the passed track number
     *
     * @param mediaIndex The index of the media to play
     * @param totalTime  The total time that has elapsed at this position
     */
    private void playMusicTrack(int mediaIndex, String totalTime) {
        int count = 0;
        try {
            count = Integer.parseInt(totalTime);
        } catch (Exception ignore) {
        }
        MediaQuery.MediaItem[] browseCollection = getMusicList();
        if (getMusicMode() != 2) {
            setMusicIndex(mediaIndex);
        } else if (!isMusicBrowsing()) {
            // map the selected item to its position in the queue
            int track = 0;
            MediaQuery.MediaItem[] albums = getMusicList();
            MediaQuery.Collection queueCollection = getMusicQueue();
            if (albums != null && queueCollection != null && queueCollection.items != null) {
                if (mediaIndex >= 0 && mediaIndex < albums.length) {
                    MediaQuery.MediaItem position = albums[mediaIndex];
                    if (position != null && position.path != null) {
                        int size = queueCollection.items.length;
                        while (true) {
                            if (track < size) {
                                MediaQuery.MediaItem current = queueCollection.items[track];
                                if (current == null || current.path == null || !current.path.equals(position.path)) {
                                    track++;
                                    continue;
                                }
                            } else {
                                track = -1;
                            }
                            if (track >= 0) {
                                // counted from the track at which the list sent to the TV starts
                                setMusicIndex(track - getMusicOffset());
                            }
                            break;
                        }
                    }
                }
            }
        }
        setMusicDuration(count);
        if (browseCollection != null && mediaIndex >= 0 && mediaIndex < browseCollection.length) {
            setMediaType((byte) 3);
            setNowPlayingImage(Long.toString(browseCollection[mediaIndex].albumId));
            setNowPlayingTitle(browseCollection[mediaIndex].title);
            setNowPlayingSubtitle(browseCollection[mediaIndex].artistName);
            setNowPlayingDuration(getMusicDuration());
        }
    }

    /**
     * applies a youtube video and requests its playback
     *
     * @param item The video to play
     */
    private void playYouTubeEntry(JsonMapper.VideoItem item) {
        if (item != null) {
            setYouTubeReady(false);
            setNowPlayingPosition(0);
            setNowPlayingDuration(0);
            setYouTubeActive(true);
            setMediaType((byte) 6);
            setNowPlayingImage(item.defaultThumb);
            setNowPlayingTitle(item.title);
            setNowPlayingSubtitle(item.description != null ? item.description : item.channelName);
            JSONObject request = new JSONObject();
            try {
                request.put("id", item.videoId);
                request.put("title", item.title);
            } catch (JSONException ignore) {
            }
            new ControlSender("YOUTUBE", this).sendCommandWithParams("PROCESS_VIDEO", request);
        }
    }

    public void playYouTubeIndex(int index) {
        JsonMapper.VideoItem[] items = getYouTubeItems();
        if (items != null && index >= 0 && index < items.length) {
            playYouTubeEntry(items[index]);
        }
    }

    public void playVimeoIndex(int index) {
        JsonMapper.VideoItem[] items = getVimeoItems();
        if (items != null && index >= 0 && index < items.length) {
            playVimeoEntry(items[index]);
        }
    }

    /**
     * applies a vimeo video and requests its playback
     *
     * @param item The video to play
     */
    private void playVimeoEntry(JsonMapper.VideoItem item) {
        if (item != null) {
            String thumbnail = item.defaultThumb;
            resetVimeoState();
            setNowPlayingPosition(0);
            setNowPlayingDuration(0);
            setMediaType((byte) 7);
            setNowPlayingImage(thumbnail);
            setNowPlayingTitle(item.title);
            setNowPlayingSubtitle(item.userName != null ? item.userName : item.description);
            JSONObject request = new JSONObject();
            // the video id is the last segment of the item id
            String id = "";
            if (item.videoId != null && item.videoId.length() > 0) {
                String[] parts = item.videoId.split("/");
                id = parts[parts.length - 1];
            }
            try {
                request.put("id", id);
                request.put("title", item.title);
            } catch (JSONException ignore) {
            }
            new ControlSender("VIMEO", this).sendCommandWithParams("PROCESS_VIDEO", request);
        }
    }

    /**
     * message generator to assist with device list processing
     *
     * @param validate Device information to parse
     */
    private void applyDeviceInfo(NetworkUtils.DeviceInfo validate) {
        if (validate != null) {
            // parse the available usb devices from the info object
            ArrayList<USBBrowserActivity.UsbDevice> usbList = new ArrayList<>();
            GuideData.ChannelId[] chanList = new GuideData.ChannelId[0];
            try {
                if (validate.usbDevices != null) {
                    // create the local USB devices array
                    JSONArray device = new JSONArray(validate.usbDevices);
                    if (device.length() > 0) {
                        for (int i = 0; i < device.length(); i++) {
                            USBBrowserActivity.UsbDevice browser = new USBBrowserActivity.UsbDevice();
                            JSONObject dev = device.getJSONObject(i);
                            browser.name = dev.getString("id");
                            browser.path = dev.getString("model");
                            // load the partitions for the current device
                            ArrayList<USBBrowserActivity.UsbName> nodeParts = new ArrayList<>();
                            JSONArray partitions = dev.getJSONArray("partitions");
                            for (int x = 0; x < partitions.length(); x++) {
                                USBBrowserActivity.UsbName name = new USBBrowserActivity.UsbName();
                                name.name = partitions.getJSONObject(x).getString("path");
                                // only keep partitions with a path
                                if (name.name != null && name.name.length() > 0) {
                                    // ensures the path has a trailing slash
                                    if (name.name.charAt(name.name.length() - 1) != '/') {
                                        name.name = name.name + "/";
                                    }
                                    nodeParts.add(name);
                                }
                            }
                            int partCount = nodeParts.size();
                            browser.names = new USBBrowserActivity.UsbName[partCount];
                            for (int i1 = 0; i1 < partCount; i1++) {
                                browser.names[i1] = nodeParts.get(i1);
                            }
                            usbList.add(browser);
                        }
                    }
                }
                // parse the channel list
                if (validate.sources != null) {
                    JSONArray server = new JSONArray(validate.sources);
                    int length = server.length();
                    if (length > 0) {
                        chanList = new GuideData.ChannelId[length];
                        for (int i = 0; i < length; i++) {
                            JSONObject object = server.getJSONObject(i);
                            chanList[i] = new GuideData.ChannelId();
                            chanList[i].first = object.getString("id");
                            chanList[i].second = object.getString("name");
                        }
                    } else {
                        chanList = new GuideData.ChannelId[0];
                    }
                } else {
                    chanList = new GuideData.ChannelId[0];
                }
            } catch (JSONException exception) {
                // unable to parse the result
            }
            // update the connection object
            NetworkUtils.DeviceProfile profile = getConnectionInfo();
            if (profile != null) {
                profile.browserEntries = new USBBrowserActivity.UsbDevice[usbList.size()];
                for (int i = 0; i < usbList.size(); i++) {
                    profile.browserEntries[i] = usbList.get(i);
                }
                profile.name = validate.apiLevel;
                profile.vendor = validate.tvVersion;
                profile.channelCount = validate.channelCount;
                setHomeItem(profile);
            }
            setDeviceInfo(validate);
            setVolume(validate.volume);
            markRecentRequest(validate.reference);
            setInputSources(chanList);
            if (validate.bluRay) {
                setGuideAvailable(validate.channelCount > 0);
            } else {
                setGuideAvailable(true);
            }
            setBluRay(validate.bluRay);
        }
    }

    /**
     * Applies tv schedule guide data to the application
     *
     * @param json Schedule guide json string
     */
    private void applySchedule(String json) {
        ArrayList<GuideData.ScheduleEntry> programs = new ArrayList<>();
        if (json != null) {
            try {
                if (json.length() > 2) {
                    JSONArray schedule = new JSONArray(json);
                    int length = schedule.length();
                    if (length > 0) {
                        for (int i = 0; i < length; i++) {
                            GuideData.ScheduleEntry entry = new GuideData.ScheduleEntry();
                            JSONObject object = schedule.getJSONObject(i);
                            entry.major = object.getString("major");
                            entry.minor = object.getString("minor");
                            entry.channel = object.getString("channel");
                            entry.start = Integer.parseInt(object.getString("start"));
                            entry.show = object.getString("show");
                            programs.add(entry);
                        }
                    }
                }
            } catch (JSONException exception) {
                // unable to parse the result
            }
        }
        int count = programs.size();
        GuideData.ScheduleEntry[] cast = new GuideData.ScheduleEntry[count];
        for (int i = 0; i < count; i++) {
            cast[i] = programs.get(i);
        }
        setSchedule(cast);
    }

    /**
     * evaluates and returns whether the key exists in the store
     *
     * @param key The key to evaluate
     * @return Whether the store contains the entry
     */
    public boolean hasStoredValue(String key) {
        if (key != null && storedValues != null) {
            return storedValues.containsKey(key);
        }
        return false;
    }

    /**
     * retrieves the value presented by the key parameter
     *
     * @param key The key to evaluate
     * @return The value corresponding the the key or null if the key cannot be found
     */
    public String getStoredValue(String key) {
        if (hasStoredValue(key)) {
            return storedValues.get(key);
        }
        return null;
    }

    /**
     * adds the keypair to the store
     *
     * @param key   The key to set
     * @param value The associated value
     */
    public void putStoredValue(String key, String value) {
        // do not allow keys to be overwritten
        if (key != null && value != null) {
            if (storedValues != null) {
                if (!hasStoredValue(key)) {
                    storedValues.put(key, value);
                }
            }
        }
    }

    /**
     * removes the keypair from the store
     *
     * @param key The key to remove
     */
    public void removeStoredValue(String key) {
        if (key != null && storedValues != null) {
            storedValues.remove(key);
        }
    }

    /**
     * processes a json parsable usb collection and stores it
     *
     * @param json Server response listing the usb devices
     */
    private void parseUsbDevices(String json) {
        ArrayList<USBBrowserActivity.UsbDevice> usbList = new ArrayList<>();

        try {
            JSONArray device = new JSONArray(json);
            if (device.length() > 0) {
                for (int i = 0; i < device.length(); i++) {
                    USBBrowserActivity.UsbDevice browser = new USBBrowserActivity.UsbDevice();
                    JSONObject dev = device.getJSONObject(i);
                    browser.name = dev.getString("id");
                    browser.path = dev.getString("model");
                    ArrayList<USBBrowserActivity.UsbName> nodeParts = new ArrayList<>();
                    JSONArray partitions = dev.getJSONArray("partitions");
                    for (int x = 0; x < partitions.length(); x++) {
                        USBBrowserActivity.UsbName name = new USBBrowserActivity.UsbName();
                        JSONObject partition = partitions.getJSONObject(x);
                        name.name = partition.getString("path");
                        // only keep partitions with a path
                        if (name.name != null && name.name.length() > 0) {
                            // ensures the path has a trailing slash
                            if (name.name.charAt(name.name.length() - 1) != '/') {
                                name.name = name.name + "/";
                            }
                            nodeParts.add(name);
                        }
                    }
                    browser.names = new USBBrowserActivity.UsbName[nodeParts.size()];
                    for (int i1 = 0; i1 < nodeParts.size(); i1++) {
                        browser.names[i1] = nodeParts.get(i1);
                    }
                    usbList.add(browser);
                }
            }
        } catch (JSONException exception) {
            // could not parse the result
        }
        USBBrowserActivity.UsbDevice[] converted = new USBBrowserActivity.UsbDevice[usbList.size()];
        for (int i = 0; i < usbList.size(); i++) {
            converted[i] = usbList.get(i);
        }
        NetworkUtils.DeviceProfile profile = getConnectionInfo();
        if (profile != null) {
            profile.browserEntries = converted;
            setHomeItem(profile);
        }
    }

    /**
     * Represents the currently selected video item.
     */
    private MediaItem selectedVideo;

    public void setSelectedVideo(MediaItem item) {
        selectedVideo = item;
    }

    public MediaItem getSelectedVideo() {
        return selectedVideo;
    }

    private MediaItem finishedQueueItem;

    /**
     * Sets the item removed from the queue when its playback finished
     *
     * @param item The tracked item
     */
    public void setFinishedQueueItem(MediaItem item) {
        finishedQueueItem = item;
    }

    /**
     * Gets and resets the pending item
     *
     * @return The last set item
     */
    public MediaItem takeFinishedQueueItem() {
        // retrieve the value and clear the local item simultaneously
        MediaItem result = finishedQueueItem;
        finishedQueueItem = null;
        return result;
    }

    private byte resumeMode;
    private byte repeatMode;

    public byte getResumeMode() {
        return resumeMode;
    }

    public void setResumeMode(byte resume) {
        resumeMode = resume;
    }

    public void setRepeatMode(byte mode) {
        repeatMode = mode;
    }

    public byte getRepeatMode() {
        return repeatMode;
    }

    /**
     * copies the active queue to an ArrayList
     *
     * @return A copy of the active list of queue items
     */
    public ArrayList<MediaItem> copyQueue() {
        ArrayList<MediaItem> outerGroup = null;
        if (queue != null) {
            synchronized (queue) {
                int size = queue.size();
                outerGroup = new ArrayList<>(size);
                for (int i = 0; i < size; i++) {
                    outerGroup.add(queue.get(i));
                }
            }
        }
        return outerGroup;
    }

    /**
     * adds a listener for queue modification events
     *
     * @param listener The QueueListener to add
     * @return A copy of the queue
     */
    public ArrayList<MediaItem> addListener(QueueListener listener) {
        if (listener != null) {
            if (listeners == null) {
                listeners = new ArrayList<>();
                listeners.add(listener);
            } else {
                ReentrantLock sentinel = listenerLock;
                sentinel.lock();
                try {
                    // only allow a listener to be added once
                    if (!listeners.contains(listener)) {
                        listeners.add(listener);
                    }
                } catch (Throwable ignored) {
                } finally {
                    sentinel.unlock();
                }
            }
        }
        return copyQueue();
    }

    /**
     * removes a queue listener
     *
     * @param listener The QueueListener to remove
     */
    public void removeListener(QueueListener listener) {
        if (listener != null) {
            if (listeners != null) {
                ReentrantLock sentinel = listenerLock;
                sentinel.lock();
                try {
                    if (listeners.contains(listener)) {
                        listeners.remove(listener);
                    }
                } catch (Throwable ignored) {
                } finally {
                    sentinel.unlock();
                }
            }
        }
    }

    /**
     * notifies listeners bound to this object of queue modification
     */
    private void notifyListeners() {
        if (listeners != null) {
            ReentrantLock sentinel = listenerLock;
            sentinel.lock();
            try {
                int size = listeners.size();
                for (int i = 0; i < size; i++) {
                    QueueListener listener = listeners.get(i);
                    if (listener != null) {
                        listener.onQueueChanged();
                    }
                }
            } catch (Throwable ignored) {
            } finally {
                sentinel.unlock();
            }
        }
    }

    /**
     * evaluates the queue to determine if the items may be resumed
     *
     * @return Whether the queue may be resumed
     */
    public boolean isResumable() {
        boolean resumable = false;
        if (queue != null) {
            synchronized (queue) {
                if (queue.size() > 0 && resumeMode > 0) {
                    resumable = true;
                }
            }
        }
        return resumable;
    }

    /**
     * Clears the current media queue, preserving the last played item
     */
    public void clearQueue() {
        if (queue != null) {
            synchronized (queue) {
                if (queueIndex >= 0 && queueIndex < queue.size()) {
                    MediaItem current = queue.get(queueIndex);
                    if (current.type == 3 || current.type == 4 || current.type == 6
                            || current.type == 5 || current.type == 2) {
                        // music items
                        if (getMediaType() == 3) {
                            new ControlSender("AUDIO", this).sendCommand("QUEUE_CLEARED");
                        }
                        MediaQuery.Collection previous = getMusicCollection();
                        if (previous != null && previous.items != null
                                && previous.currentIndex >= 0 && previous.currentIndex < previous.items.length) {
                            previousMusicItem = previous.copy();
                            previousMusicItem.items = new MediaQuery.MediaItem[1];
                            previousMusicItem.items[0] = previous.items[previous.currentIndex];
                        }
                    } else if (current.type == 0 || current.type == 1) {
                        // video items
                        MediaItem[] items = getMediaItems();
                        int index = getPlaybackIndex();
                        if (items != null && index >= 0 && index < items.length) {
                            previousVideoItem = items[index];
                        }
                    } else if (current.type == 12) {
                        // vimeo items
                        JsonMapper.VideoItem[] items = getVimeoItems();
                        int index = getVimeoIndex();
                        if (items != null && index >= 0 && index < items.length) {
                            previousVimeoItem = items[index];
                        }
                    } else if (current.type == 8 || current.type == 7) {
                        // youtube items
                        JsonMapper.VideoItem[] items = getYouTubeItems();
                        int index = getYouTubeIndex();
                        if (items != null && index >= 0 && index < items.length) {
                            previousYouTubeItem = items[index];
                        }
                    }
                }
                requestReload();
                bypassQueue = true;
                queue.clear();
                advanceOnAdd = false;
                repeatMode = 0;
                resumeMode = 0;
            }
        }
    }

    /**
     * adds a new item to the queue
     *
     * @param item The MediaItem to add
     */
    public void addToQueue(MediaItem item) {
        if (queue != null) {
            synchronized (queue) {
                queue.add(item);
                if (repeatMode == 1) {
                    advanceOnAdd = true;
                }
                bypassQueue = false;
                requestReload();
            }
        }
    }

    /**
     * removes an item from the queue
     *
     * @param idx       The index to remove from the queue
     * @param autoPlace Whether listeners should be notified
     * @return The queue
     */
    public ArrayList<MediaItem> removeFromQueue(int idx, boolean autoPlace) {
        if (queue != null) {
            synchronized (queue) {
                if (idx >= 0 && idx < queue.size()) {
                    queue.remove(idx);
                } else {
                    clearQueue();
                }
                if (repeatMode == 1) {
                    advanceOnAdd = true;
                }
                requestReload();
            }
            if (autoPlace) {
                notifyListeners();
            }
        } else {
            clearQueue();
        }
        return queue;
    }

    /**
     * swaps two items in the queue
     *
     * @param firstIndex  The first index to swap
     * @param secondIndex The second index to swap
     * @return The modified queue
     */
    public ArrayList<MediaItem> swapQueueItems(int firstIndex, int secondIndex) {
        if (queue != null) {
            synchronized (queue) {
                Collections.swap(queue, firstIndex, secondIndex);
                requestReload();
            }
        }
        return queue;
    }

    /**
     * resolves the player activity of a queue item and optionally starts its playback
     *
     * @param index  The index within the queue
     * @param action True if the playback should be started
     * @return The resolved record or null if the index is out of range
     */
    public AppSectionsState.ItemRecord prepareQueueItem(int index, boolean action) {
        if (queue != null) {
            synchronized (queue) {
                queueIndex = index;
                if (index >= 0 && index < queue.size()) {
                    MediaItem item = queue.get(index);
                    byte type = queue.get(index).type;
                    int actionCode;
                    Class activity;
                    if (type == 3 || type == 4 || type == 6 || type == 5 || type == 2) {
                        activity = MusicPlayerActivity.class;
                        setMusicMode((byte) 2);
                        if (action) {
                            getMusicQueue();
                        }
                        actionCode = 1;
                    } else if (type == 0 || type == 1) {
                        activity = VideoPlayerActivity.class;
                        setVideoMode((byte) 2);
                        if (action) {
                            getVideoQueue();
                            playVideoAt(getPlaybackIndex(), false);
                        }
                        actionCode = 1;
                    } else if (type == 12) {
                        activity = VimeoPlayerActivity.class;
                        setVimeoMode((byte) 2);
                        if (action) {
                            refreshVimeoQueue();
                            playVimeoIndex(getVimeoIndex());
                        }
                        actionCode = 1;
                    } else if (type == 7 || type == 8) {
                        activity = YouTubePlayerActivity.class;
                        setYouTubeMode((byte) 2);
                        setYouTubeItem(null);
                        if (action) {
                            refreshYouTubeQueue();
                            playYouTubeIndex(getYouTubeIndex());
                        }
                        actionCode = 1;
                    } else {
                        activity = null;
                        actionCode = 0;
                    }

                    AppSectionsState.ItemRecord response = new AppSectionsState.ItemRecord();
                    response.type = activity;
                    response.flags = (byte) actionCode;
                    response.item = item;
                    return response;
                }
            }
        }
        return null;
    }

    /**
     * builds the video collection from the queue
     *
     * @return The video collection
     */
    public MediaItem[] getVideoQueue() {
        MediaItem[] result;
        if (!bypassQueue && this.queue != null) {
            synchronized (this.queue) {
                int size = this.queue.size();
                ArrayList<MediaItem> videos = new ArrayList<>();
                boolean found = false;
                int media_index = 0;
                for (int i = 0; i < size; i++) {
                    MediaItem media = this.queue.get(i);
                    if (i == queueIndex && !found) {
                        setPlaybackIndex(media_index);
                        found = true;
                    }

                    if (media.type == 1) {
                        if (media.members != null) {
                            int count = media.members.length;
                            for (int m = 0; m < count; m++) {
                                videos.add(media.members[m]);
                                media_index++;
                            }
                        }
                    } else if (media.type == 0) {
                        videos.add(media);
                        media_index++;
                    } else {
                        // other items keep their type and queue reference for later lookup
                        media.flags = media.type;
                        media.link = getItemName(i);
                        videos.add(media);
                        media_index++;
                    }
                }
                int count_queue = videos.size();
                result = new MediaItem[count_queue];
                for (int y = 0; y < count_queue; y++) {
                    result[y] = videos.get(y);
                }
                setMediaItems(result);
            }
        } else {
            result = previousVideoItem != null ? new MediaItem[]{previousVideoItem} : null;
        }
        return result;
    }

    // whether the next track change should continue at the queue position
    private boolean advanceOnAdd = false;

    /**
     * builds the music collection from the queue
     *
     * @return The music collection
     */
    public MediaQuery.Collection getMusicQueue() {
        MediaQuery.Collection result;
        if (!bypassQueue && this.queue != null) {
            synchronized (this.queue) {
                result = new MediaQuery.Collection();
                int size = this.queue.size();
                ArrayList<MediaQuery.MediaItem> items = new ArrayList<>();
                boolean found = false;
                int media_index = 0;
                for (int i = 0; i < size; i++) {
                    MediaItem media = this.queue.get(i);
                    if (i == queueIndex && !found) {
                        found = true;
                        result.currentIndex = media_index;
                    }

                    if (media.type == 2) {
                        items.add(MediaItem.toMusicItem(media));
                        media_index++;
                    } else if (media.type != 4 && media.type != 3
                            && media.type != 6 && media.type != 5) {
                        MediaQuery.MediaItem item = new MediaQuery.MediaItem();
                        item.kind = media.type;
                        item.title = media.displayName;
                        item.subtitle = media.secondary;
                        item.duration = media.duration;
                        item.sectionKey = getItemName(i);
                        item.artwork = media.thumb;
                        item.id = media.id;
                        items.add(item);
                        media_index++;
                    } else if (media.members != null) {
                        int count = media.members.length;
                        for (int m = 0; m < count; m++) {
                            items.add(MediaItem.toMusicItem(media.members[m]));
                            media_index++;
                        }
                    }
                }
                int count_queue = items.size();
                result.items = new MediaQuery.MediaItem[count_queue];
                for (int y = 0; y < count_queue; y++) {
                    result.items[y] = items.get(y);
                }
                setMusicCollection(result);
            }
        } else {
            result = previousMusicItem;
        }
        return result;
    }

    /* youtube collection built from the queue */
    private JsonMapper.VideoItem[] youTubeQueue;

    public JsonMapper.VideoItem[] getYouTubeQueue() {
        return youTubeQueue;
    }

    private void refreshYouTubeQueue() {
        youTubeQueue = buildYouTubeQueue();
    }

    /**
     * builds the youtube collection from the queue
     *
     * @return The youtube collection
     */
    private JsonMapper.VideoItem[] buildYouTubeQueue() {
        JsonMapper.VideoItem[] result;
        if (!bypassQueue && this.queue != null) {
            synchronized (this.queue) {
                int size = this.queue.size();
                ArrayList<JsonMapper.VideoItem> items = new ArrayList<>();
                boolean found = false;
                int media_index = 0;
                for (int i = 0; i < size; i++) {
                    MediaItem media = this.queue.get(i);
                    JsonMapper.VideoItem item = MediaItem.toHqcpItem(media);
                    if (i == queueIndex && !found) {
                        setYouTubeIndex(media_index);
                        found = true;
                    }
                    if (media.type != 7 && media.type != 8) {
                        // other items keep their type and queue reference for later lookup
                        item.state = media.type;
                        item.extra = getItemName(i);
                        items.add(item);
                        media_index++;
                    } else {
                        items.add(item);
                        media_index++;
                    }
                }
                int count_queue = items.size();
                result = new JsonMapper.VideoItem[count_queue];
                for (int y = 0; y < count_queue; y++) {
                    result[y] = items.get(y);
                }
                setYouTubeItems(result);
            }
        } else {
            result = new JsonMapper.VideoItem[]{previousYouTubeItem};
        }
        return result;
    }

    /* vimeo collection built from the queue */
    private JsonMapper.VideoItem[] vimeoQueue;

    public JsonMapper.VideoItem[] getVimeoQueue() {
        return vimeoQueue;
    }

    private void refreshVimeoQueue() {
        vimeoQueue = buildVimeoQueue();
    }

    /**
     * builds the vimeo collection from the queue
     *
     * @return The vimeo collection
     */
    private JsonMapper.VideoItem[] buildVimeoQueue() {
        JsonMapper.VideoItem[] result;
        if (!bypassQueue && this.queue != null) {
            synchronized (this.queue) {
                int size = this.queue.size();
                ArrayList<JsonMapper.VideoItem> items = new ArrayList<>();
                boolean found = false;
                int media_index = 0;
                for (int i = 0; i < size; i++) {
                    MediaItem media = this.queue.get(i);
                    JsonMapper.VideoItem item = MediaItem.toHqcpItem(media);
                    if (i == queueIndex && !found) {
                        setVimeoIndex(media_index);
                        found = true;
                    }

                    if (media.type == 12) {
                        items.add(item);
                        media_index++;
                    } else {
                        // other items keep their type and queue reference for later lookup
                        item.state = media.type;
                        item.extra = getItemName(i);
                        items.add(item);
                        media_index++;
                    }
                }
                int count_queue = items.size();
                result = new JsonMapper.VideoItem[count_queue];
                for (int y = 0; y < count_queue; y++) {
                    result[y] = items.get(y);
                }
                setVimeoItems(result);
            }
        } else {
            result = new JsonMapper.VideoItem[]{previousVimeoItem};
        }
        return result;
    }

    /**
     * finds the queue index of an item
     *
     * @param type The item type to search for
     * @param item The path, or the id for music collections
     * @return The index of the item in the queue or -1
     */
    public int indexOfItem(byte type, String item) {
        if (queue != null) {
            synchronized (queue) {
                int size = queue.size();
                if (type != 4 && type != 6 && type != 3 && type != 5) {
                    for (int i = 0; i < size; i++) {
                        MediaItem mediaItem = queue.get(i);
                        if (mediaItem != null && mediaItem.type == type && mediaItem.path != null
                                && mediaItem.path.equals(item)) {
                            return i;
                        }
                    }
                } else {
                    // music collections are matched by their id
                    try {
                        for (int i = 0; i < size; i++) {
                            MediaItem media = queue.get(i);
                            if (media != null && media.type == type && media.id == Long.parseLong(item)) {
                                return i;
                            }
                        }
                    } catch (Exception ignore) {
                    }
                }
            }
        }
        return -1;
    }

    /**
     * retrieves the reference of a queue item: its path, or its id for music collections
     *
     * @param index The index of the queue item
     * @return The reference or null
     */
    private String getItemName(int index) {
        if (queue != null) {
            synchronized (queue) {
                if (index >= 0 && index < queue.size()) {
                    MediaItem item = queue.get(index);
                    switch (item.type) {
                        case 0:
                        case 1:
                        case 2:
                        case 7:
                        case 8:
                        case 12:
                        case 17:
                        case 18:
                        case 21:
                        case 22:
                        case 25:
                        case 26:
                        case 27:
                            return item.path;
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                            return Long.toString(item.id);
                        default:
                            break;
                    }
                }
            }
        }
        return null;
    }

    /**
     * removes a finished item from the queue
     *
     * @param itemName The path of the finished item
     * @return The removed item or null
     */
    private MediaItem removeItemByName(String itemName) {
        if (queue != null) {
            synchronized (queue) {
                int size = queue.size();
                int idx = -1;
                // find the item by its path in the collection
                for (int i = 0; i < size; i++) {
                    MediaItem item = queue.get(i);
                    if (item != null && item.path != null && itemName != null && item.path.equals(itemName)) {
                        idx = i;
                        break;
                    }
                }
                // fall back to the playing queue position
                if (idx == -1) {
                    idx = queueIndex;
                }
                if (idx >= 0 && idx < queue.size()) {
                    MediaItem item = queue.get(idx);
                    byte type = item.type;
                    boolean indicate_process;

                    if (type == 3 || type == 4 || type == 6 || type == 5) {
                        // music collections are finished when all of their tracks were played
                        MediaQuery.Collection collection = getMusicCollection();
                        if (collection != null && collection.currentIndex >= 0 && collection.currentIndex < collection.items.length) {
                            String path = collection.items[collection.currentIndex].path;
                            int members = item.members.length;
                            for (int m = 0; m < members; m++) {
                                if (item.members[m].path.equals(path)) {
                                    item.members[m].checked = true;
                                    break;
                                }
                            }
                            boolean atEnd = true;
                            for (int m = 0; m < members; m++) {
                                if (!item.members[m].checked) {
                                    atEnd = false;
                                    break;
                                }
                            }
                            indicate_process = atEnd;
                        } else {
                            indicate_process = false;
                        }
                    } else if (type == 2) {
                        indicate_process = true;
                    } else if (type == 0) {
                        indicate_process = true;
                    } else if (type == 1) {
                        // video collections are finished when all of their videos were played
                        MediaItem[] collection = getMediaItems();
                        int index = getPlaybackIndex();
                        if (collection != null && index >= 0 && index < collection.length) {
                            String path = collection[index].path;
                            int members = item.members.length;
                            for (int m = 0; m < members; m++) {
                                if (item.members[m].path.equals(path)) {
                                    item.members[m].checked = true;
                                }
                            }
                            boolean atEnd = true;
                            for (int m = 0; m < members; m++) {
                                if (!item.members[m].checked) {
                                    atEnd = false;
                                    break;
                                }
                            }
                            indicate_process = atEnd;
                        } else {
                            indicate_process = false;
                        }
                    } else {
                        indicate_process = false;
                    }
                    if (type == 12) {
                        indicate_process = true;
                    } else if (type == 8) {
                        indicate_process = true;
                    } else if (type == 7) {
                        indicate_process = true;
                    }
                    if (indicate_process) {
                        requestReload();
                        MediaItem removed = queue.remove(idx);
                        boolean emptied = false;
                        if (idx >= 0 && idx < queue.size()) {
                            queueIndex = idx;
                        } else if (idx >= 0 && queue.size() > 0) {
                            queueIndex = 0;
                        } else {
                            emptied = true;
                        }
                        if (!emptied) {
                            // rebuild the collection of the removed item type
                            if (type == 3 || type == 4 || type == 6 || type == 5 || type == 2) {
                                getMusicQueue();
                            } else if (type == 0 || type == 1) {
                                getVideoQueue();
                            } else if (type == 12) {
                                refreshVimeoQueue();
                            } else if (type == 8 || type == 7) {
                                refreshYouTubeQueue();
                            }
                            notifyListeners();
                        }
                        return removed;
                    }
                }
            }
        }
        return null;
    }

    /**
     * retrieves an item of the queue
     *
     * @param idx The index of the item
     * @return The MediaItem at the specified index
     */
    public MediaItem getQueueItem(int idx) {
        if (queue != null) {
            synchronized (queue) {
                if (queue.size() > 0) {
                    if (idx >= 0 && idx < queue.size()) {
                        return queue.get(idx);
                    }
                }
            }
        }
        return null;
    }

    /* youtube collection built from the source list */
    private JsonMapper.VideoItem[] youTubeSource;

    public JsonMapper.VideoItem[] getYouTubeSource() {
        return youTubeSource;
    }

    private void refreshYouTubeSource() {
        youTubeSource = buildYouTubeSource();
    }

    /**
     * builds the youtube collection from the source list
     *
     * @return The youtube collection
     */
    private JsonMapper.VideoItem[] buildYouTubeSource() {
        if (mediaSource != null) {
            ReentrantLock sentinel = new ReentrantLock();
            sentinel.lock();
            JsonMapper.VideoItem[] source;
            try {
                int size = mediaSource.entries.length;
                ArrayList<JsonMapper.VideoItem> items = new ArrayList<>();
                boolean found = false;
                int media_index = 0;
                for (int i = 0; i < size; i++) {
                    if (mediaSource.entries[i] != null) {
                        MediaItem media = mediaSource.entries[i];
                        JsonMapper.VideoItem item = MediaItem.toHqcpItem(media);
                        if (i == sourceIndex && !found) {
                            found = true;
                            setYouTubeIndex(media_index);
                        }
                        if (media.type != 7 && media.type != 8) {
                            // other items keep their type and source reference for later lookup
                            item.state = media.type;
                            item.extra = getSourceItemName(i);
                            items.add(item);
                            media_index++;
                        } else {
                            items.add(item);
                            media_index++;
                        }
                    }
                }
                int count_queue = items.size();
                source = new JsonMapper.VideoItem[count_queue];
                for (int y = 0; y < count_queue; y++) {
                    source[y] = items.get(y);
                }
                setYouTubeItems(source);
            } catch (Exception ignored) {
                return null;
            } finally {
                sentinel.unlock();
            }
            return source;
        }
        return null;
    }

    /* vimeo collection built from the source list */
    private JsonMapper.VideoItem[] vimeoSource;

    public JsonMapper.VideoItem[] getVimeoSource() {
        return vimeoSource;
    }

    private void refreshVimeoSource() {
        vimeoSource = buildVimeoSource();
    }

    /**
     * builds the vimeo collection from the source list
     *
     * @return The vimeo collection
     */
    private JsonMapper.VideoItem[] buildVimeoSource() {
        if (mediaSource != null) {
            ReentrantLock sentinel = new ReentrantLock();
            sentinel.lock();
            JsonMapper.VideoItem[] source;
            try {
                int size = mediaSource.entries.length;
                ArrayList<JsonMapper.VideoItem> items = new ArrayList<>();
                boolean found = false;
                int media_index = 0;
                for (int i = 0; i < size; i++) {
                    if (mediaSource.entries[i] != null) {
                        MediaItem media = mediaSource.entries[i];
                        JsonMapper.VideoItem item = MediaItem.toHqcpItem(media);
                        if (i == sourceIndex && !found) {
                            found = true;
                            setVimeoIndex(media_index);
                        }
                        if (media.type == 12) {
                            items.add(item);
                            media_index++;
                        } else {
                            // other items keep their type and source reference for later lookup
                            item.state = media.type;
                            item.extra = getSourceItemName(i);
                            items.add(item);
                            media_index++;
                        }
                    }
                }
                int count_queue = items.size();
                source = new JsonMapper.VideoItem[count_queue];
                for (int y = 0; y < count_queue; y++) {
                    source[y] = items.get(y);
                }
                setVimeoItems(source);
            } catch (Exception ignored) {
                return null;
            } finally {
                sentinel.unlock();
            }
            return source;
        }
        return null;
    }

    /**
     * starts video playback at the index of the video collection
     *
     * @param idx        The index to play
     * @param resumeMode Whether shuffling should be skipped
     * @return The position of a queue or source item that was played instead, or -1
     */
    public int playVideoAt(int idx, boolean resumeMode) {
        MediaItem[] items = getMediaItems();
        if (items != null) {
            if (isVideoShuffle() && !resumeMode) {
                // create a random queue if one does not already exist
                if (randomQueue == null) {
                    buildRandomQueue();
                } else if (randomQueue.size() <= 1) {
                    buildRandomQueue();
                }
                if (randomQueue != null && randomQueue.size() > 0) {
                    String path = "";
                    if (idx >= 0 && idx < items.length) {
                        path = items[idx].path;
                    }
                    // find the item in the random queue items
                    int index = -1;
                    for (int i = 0, size = randomQueue.size(); i < size; i++) {
                        if (randomQueue.get(i).equals(path)) {
                            index = i;
                            break;
                        }
                    }
                    // remove the current item from the queue
                    if (index >= 0) {
                        randomQueue.remove(index);
                    }
                    int size = randomQueue.size();
                    if (size > 0) {
                        // select a random item from the remaining ones
                        Random randomQueueItem = new Random();
                        int random = randomQueueItem.nextInt(size);
                        String pathItem = randomQueue.get(random);
                        for (int i = 0, length = items.length; i < length; i++) {
                            if (items[i].path != null && items[i].path.equals(pathItem)) {
                                setPlaybackIndex(i);
                                break;
                            }
                        }
                    }
                }
            } else {
                setPlaybackIndex(idx);
            }
            int play_index = getPlaybackIndex();
            if (play_index >= 0 && play_index < items.length) {
                // items that reference another queue or source entry are played from there
                if (items[play_index].link != null) {
                    byte profile = getVideoMode();
                    int position;
                    if (profile == 2) {
                        position = indexOfItem(
                                items[play_index].flags,
                                items[play_index].link);
                    } else if (profile == 1) {
                        position = indexOfSourceItem(
                                items[play_index].flags,
                                items[play_index].link);
                    } else {
                        position = -1;
                    }
                    if (position >= 0) {
                        handleRemoteEvent(
                                (profile == 2 ? 1089 : 1090),
                                Integer.toString(position));
                        return position;
                    }
                }
                playCurrentMedia();
                try {
                    ControlSender sender = new ControlSender("VIDEO", this);
                    JSONObject request = new JSONObject();
                    String command;
                    if (items[play_index].sourceType == 2) {
                        // usb video
                        command = "PLAY_USB_VIDEO";
                        request.put("path", items[play_index].subtitle + items[play_index].path);
                    } else if (items[play_index].sourceType == 3) {
                        // proxied video
                        command = "PLAY_PROXY_VIDEO";
                        request.put("current", items[play_index].path);
                        request.put("name", items[play_index].displayName);
                        request.put("specific_proxy", items[play_index].subtitle);
                    } else if (items[play_index].sourceType == 1) {
                        // dlna video
                        command = "PLAY_DLNA_VIDEO";
                        request.put("current", items[play_index].path);
                        request.put("name", items[play_index].displayName);
                    } else {
                        // local video
                        command = "PLAY_CURRENT_VIDEO";
                        sendMediaPath(items[play_index].path);
                        request.put("name", items[play_index].displayName);
                    }
                    sender.sendCommandWithParams(command, request);
                    dispatchEvent(1092, null);
                } catch (JSONException ignore) {
                }
            }
        }
        return -1;
    }

    /**
     * creates the list of video paths used for shuffled playback
     */
    private void buildRandomQueue() {
        randomQueue = new ArrayList<>();
        MediaItem[] items = getMediaItems();
        if (items != null) {
            for (MediaItem item : items) {
                randomQueue.add(item.path);
            }
        }
    }

    /**
     * holds the active source list
     */
    private PlaylistStore.Playlist mediaSource;
    /**
     * tracks the current index of the source
     */
    private int sourceIndex;

    /**
     * sets the active source list
     *
     * @param source The content source of the list
     */
    public void setSourceList(PlaylistStore.Playlist source) {
        mediaSource = source;
    }

    /**
     * resolves the player activity of a source item and optionally starts its playback
     *
     * @param context The current execution context
     * @param index   The index of the media item in the list
     * @param prepare Whether the playback should be started
     * @param refresh Passed on when loading music collections
     * @return The resolved record or null
     */
    public AppSectionsState.ItemRecord playSourceItem(
            Context context,
            int index,
            boolean prepare,
            boolean refresh) {
        if (mediaSource != null) {
            ReentrantLock sentinel = new ReentrantLock();
            sentinel.lock();
            try {
                sourceIndex = index;
                if (index >= 0 && index < mediaSource.entries.length) {
                    MediaItem item = mediaSource.entries[index];
                    byte type = mediaSource.entries[index].type;
                    int action;
                    Class activity;
                    if (type == 3 || type == 4 || type == 6 || type == 5 || type == 2) {
                        activity = MusicPlayerActivity.class;
                        setMusicMode((byte) 1);
                        if (prepare) {
                            buildMusicSource(context, refresh);
                        }
                        action = 1;
                    } else if (type == 0 || type == 1) {
                        activity = VideoPlayerActivity.class;
                        setVideoMode((byte) 1);
                        if (prepare) {
                            buildVideoSource(context);
                            playVideoAt(getPlaybackIndex(), false);
                        }
                        action = 1;
                    } else if (type == 12) {
                        activity = VimeoPlayerActivity.class;
                        setVimeoMode((byte) 1);
                        if (prepare) {
                            refreshVimeoSource();
                            playVimeoIndex(getVimeoIndex());
                        }
                        action = 1;
                    } else if (type == 7 || type == 8) {
                        activity = YouTubePlayerActivity.class;
                        setYouTubeMode((byte) 1);
                        setYouTubeItem(null);
                        if (prepare) {
                            refreshYouTubeSource();
                            playYouTubeIndex(getYouTubeIndex());
                        }
                        action = 1;
                    } else {
                        activity = null;
                        action = 0;
                    }
                    AppSectionsState.ItemRecord record = new AppSectionsState.ItemRecord();
                    record.type = activity;
                    record.flags = (byte) action;
                    record.item = item;
                    return record;
                }
            } catch (Exception ignore) {

            } finally {
                sentinel.unlock();
            }
        }
        return null;
    }

    /**
     * Retrieves the source collection item by its index
     *
     * @param itemIdx The index of the item to find
     * @return The requested media item or null if it cannot be found
     */
    public MediaItem getSourceItem(int itemIdx) {
        if (mediaSource != null) {
            ReentrantLock sentinel = new ReentrantLock();
            sentinel.lock();
            try {
                if (mediaSource.entries != null) {
                    if (mediaSource.entries.length > 0) {
                        if (itemIdx >= 0 && itemIdx < mediaSource.entries.length) {
                            return mediaSource.entries[itemIdx];
                        }
                    }
                }
            } finally {
                sentinel.unlock();
            }
        }
        return null;
    }

    /**
     * finds the source index of an item
     *
     * @param type The item type
     * @param item The item path
     * @return The index of the item in the source list or -1
     */
    public int indexOfSourceItem(byte type, String item) {
        if (mediaSource != null) {
            ReentrantLock sentinel = new ReentrantLock();
            sentinel.lock();
            try {
                if (mediaSource.entries != null) {
                    for (int i = 0, length = mediaSource.entries.length; i < length; i++) {
                        if (mediaSource.entries[i].type == type && mediaSource.entries[i].path != null
                                && mediaSource.entries[i].path.equals(item)) {
                            return i;
                        }
                    }
                }
            } catch (Exception e) {
                return -1;
            } finally {
                sentinel.unlock();
            }
        }
        return -1;
    }

    /**
     * retrieves the reference of a source item: its path, or its id for music collections
     *
     * @param itemIdx The index of the media item
     * @return The reference or null
     */
    private String getSourceItemName(int itemIdx) {
        if (mediaSource != null) {
            ReentrantLock sentinel = new ReentrantLock();
            sentinel.lock();
            try {
                if (mediaSource.entries != null && itemIdx >= 0 && itemIdx < mediaSource.entries.length) {
                    MediaItem item = mediaSource.entries[itemIdx];
                    switch (item.type) {
                        case 0:
                        case 1:
                        case 2:
                        case 7:
                        case 8:
                        case 12:
                        case 17:
                        case 18:
                        case 21:
                        case 22:
                        case 25:
                        case 26:
                        case 27:
                            return item.path;
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                            return Long.toString(item.id);
                        default:
                            break;
                    }
                }
            } catch (Exception ignore) {
                return null;
            } finally {
                sentinel.unlock();
            }
        }
        return null;
    }

    /**
     * builds the video collection from the source list. Video buckets are expanded to
     * their videos; items of other types keep their type and path for later lookup.
     *
     * @return The aggregated list of video items
     */
    public MediaItem[] buildVideoSource(Context context) {
        if (mediaSource != null) {
            ReentrantLock sentinel = new ReentrantLock();
            sentinel.lock();
            MediaItem[] result;
            try {
                int size = mediaSource.entries.length;
                ArrayList<MediaItem> videos = new ArrayList<>();
                boolean found = false;
                int media_index = 0;
                for (int i = 0; i < size; i++) {
                    if (mediaSource.entries[i] != null) {
                        if (i == sourceIndex && !found) {
                            setPlaybackIndex(media_index);
                            found = true;
                        }
                        if (mediaSource.entries[i].type == 1) {
                            // expand the bucket to its videos
                            VideoQuery.VideoItem[] collection = VideoQuery.getBucketVideos(
                                    context, mediaSource.entries[i].altId, true);

                            if (collection != null) {
                                MediaItem[] collectionConversion = VideoMapper.convert(collection);
                                if (collectionConversion != null) {
                                    int count = collectionConversion.length;
                                    for (int m = 0; m < count; m++) {
                                        videos.add(collectionConversion[m]);
                                        media_index++;
                                    }
                                }
                            }
                        } else if (mediaSource.entries[i].type == 0) {
                            videos.add(mediaSource.entries[i]);
                            media_index++;
                        } else {
                            MediaItem item = new MediaItem();
                            item.id = mediaSource.entries[i].id;
                            item.type = mediaSource.entries[i].type;
                            item.displayName = mediaSource.entries[i].displayName;
                            item.secondary = mediaSource.entries[i].secondary;
                            item.thumb = mediaSource.entries[i].thumb;
                            item.thumbHD = mediaSource.entries[i].thumbHD;
                            item.flags = mediaSource.entries[i].type;
                            item.link = mediaSource.entries[i].path;
                            videos.add(item);
                            media_index++;
                        }
                    }
                }
                int count_queue = videos.size();
                result = new MediaItem[count_queue];
                for (int y = 0; y < count_queue; y++) {
                    result[y] = videos.get(y);
                }
                setMediaItems(result);
            } catch (Exception ignore) {
                return null;
            } finally {
                sentinel.unlock();
            }
            return result;
        }
        return null;
    }

    /**
     * builds the music collection from the source list
     *
     * @param context The context used to query the music collections
     * @param refresh Passed on when loading music collections
     * @return The built music collection
     */
    public MediaQuery.Collection buildMusicSource(Context context, boolean refresh) {
        if (mediaSource != null) {
            ReentrantLock sentinel = new ReentrantLock();
            sentinel.lock();
            MediaQuery.Collection resume;
            try {
                resume = new MediaQuery.Collection();
                boolean found = false;
                int size = mediaSource.entries.length;
                ArrayList<MediaQuery.MediaItem> items = new ArrayList<>();
                int media_index = 0;
                for (int i = 0; i < size; i++) {
                    if (i == sourceIndex && !found) {
                        found = true;
                        resume.currentIndex = media_index;
                    }

                    if (mediaSource.entries[i].type == 2) {
                        items.add(MediaItem.toMusicItem(mediaSource.entries[i]));
                        media_index++;
                    } else if (mediaSource.entries[i].type == 4) {
                        // expand each album of the entry to its tracks
                        MediaQuery.MediaItem[] albums = MediaQuery.loadItems(
                                context,
                                (byte) 5,
                                mediaSource.entries[i].id,
                                refresh);
                        if (albums != null) {
                            for (MediaQuery.MediaItem album : albums) {
                                for (MediaQuery.MediaItem track : MediaQuery.loadItems(context,
                                        (byte) 6, album.id, refresh)) {
                                    track.kind = 2;
                                    items.add(track);
                                    media_index++;
                                }
                            }
                        }
                    } else if (mediaSource.entries[i].type != 3 && mediaSource.entries[i].type != 6
                            && mediaSource.entries[i].type != 5) {
                        MediaQuery.MediaItem item = new MediaQuery.MediaItem();
                        item.kind = mediaSource.entries[i].type;
                        item.title = mediaSource.entries[i].displayName;
                        item.subtitle = mediaSource.entries[i].secondary;
                        item.sectionKey = getSourceItemName(i);
                        items.add(item);
                        media_index++;
                    } else {
                        int type = 6;
                        if (mediaSource.entries[i].type == 6) {
                            type = 7;
                        } else if (mediaSource.entries[i].type == 5) {
                            type = 8;
                        }
                        MediaQuery.MediaItem[] playlist = MediaQuery.loadItems(
                                context,
                                (byte) type,
                                mediaSource.entries[i].id,
                                refresh);
                        if (playlist != null) {
                            for (MediaQuery.MediaItem playlistItem : playlist) {
                                playlistItem.kind = 2;
                                items.add(playlistItem);
                                media_index++;
                            }
                        }
                    }
                }
                int count_queue = items.size();
                resume.items = new MediaQuery.MediaItem[count_queue];
                for (int y = 0; y < count_queue; y++) {
                    resume.items[y] = items.get(y);
                }
                setMusicCollection(resume);
            } catch (Exception ignore) {
                return null;
            } finally {
                sentinel.unlock();
            }
            return resume;
        }
        return null;
    }
}
