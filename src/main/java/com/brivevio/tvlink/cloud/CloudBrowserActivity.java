package com.brivevio.tvlink.cloud;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.a.a.d.h;
import com.a.a.d.j;
import com.a.a.d.u;
import com.brivevio.tvlink.R;
import com.brivevio.tvlink.data.MediaItem;
import com.brivevio.tvlink.favorites.RecordStore;
import com.brivevio.tvlink.files.BaseFileBrowser;
import com.brivevio.tvlink.gallery.GalleryLoader;
import com.brivevio.tvlink.images.RemoteImageViewerActivity;
import com.brivevio.tvlink.messages.ToastHelper;
import com.brivevio.tvlink.music.MusicPlayerActivity;
import com.brivevio.tvlink.music.list.AudioItemViews;
import com.brivevio.tvlink.music.list.MediaQuery;
import com.brivevio.tvlink.ui.Animations;
import com.brivevio.tvlink.util.AspectRatio;
import com.brivevio.tvlink.util.PreferenceStore;
import com.brivevio.tvlink.util.ViewHelper;
import com.brivevio.tvlink.videos.VideoMapper;
import com.brivevio.tvlink.videos.VideoQuery;
import com.brivevio.tvlink.videos.player.VideoPlayerActivity;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class CloudBrowserActivity extends BaseFileBrowser {

    // <editor-fold desc="FINAL FIELDS">

    private static final String[] SCOPES = {
        "onedrive.readwrite"
    };

    // </editor-fold>

    // <editor-fold desc="FIELDS">

    // provider codes: 0 dropbox, 2 onedrive, 10 none
    private byte openProvider = 10;
    private boolean logoutVisible = false;
    private byte provider = 10;
    /**
     * pendingDevice and pendingDeviceIndex keep the device whose opening was interrupted by the
     * OneDrive login, so onAuthenticated can reopen it.
     */
    private int pendingDeviceIndex;
    private Device pendingDevice;
    private FileEntry pendingEntry;

    // one drive elements
    private j oneDriveClient;
    // used to hold the logout dont ask again checkbox
    private CheckBox dontAskBox;

    // </editor-fold>

    // <editor-fold desc="EVENTS">

    @Override
    public void onCreate(final Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // associate with this class
        preferencePrefix = "cld";
        mediaType = 3;

        if (savedInstanceState != null){
            // Restored so the title, icon and categories match the provider after recreation. A
            // launch extra below still takes precedence.
            provider = savedInstanceState.getByte("explorer_mode");
        }

        Intent intent = getIntent();

        // Removing the extra means a later read of the same intent does not open the provider
        // again.
        if (intent != null && intent.hasExtra("cloud:openprovider")){
            openProvider = intent.getByteExtra("cloud:openprovider", (byte) 10);
            provider = openProvider;
            intent.removeExtra("cloud:openprovider");
        }

        startProviderFlow();
    }

    @Override
    public void onResume(){

        super.onResume();

        // Only the Dropbox login sets this flag, just before it starts in openDeviceAt. It is
        // cleared first so a later resume does not handle the same return twice.
        if (app.isAuthPending()){

            // returning from the dropbox oauth flow
            app.setAuthPending(false);
            DropboxAPI<AndroidAuthSession> client = app.getDropboxApi();

            if (client != null){

                // On success the key and secret are stored under the names openDeviceAt reads, so
                // the next link can use the stored token instead of the login screen.
                if (client.getSession().authenticationSuccessful()){

                    // store dropbox token sot hat it can be used in the future
                    try {

                        client.getSession().finishAuthentication();
                        AccessTokenPair token = client.getSession().getAccessTokenPair();
                        PreferenceStore store = new PreferenceStore(this);

                        store.putString("dropbox_token_key", token.key);
                        store.putString("dropbox_token_sec", token.secret);

                        app.setDropboxApi(client);
                        app.setDropboxLinked(true);
                        int index = -1;
                        // The Dropbox device is found by its path as built in loadDevices, not by
                        // index. If it or the list is missing, the device panel is rebuilt
                        // instead.
                        Device[] devices = getDevices();

                        if (devices != null){

                            int count = devices.length;
                            for (int i = 0; i < count; i++){
                                if (devices[i].path.equals("dropbox")){
                                    index = i;
                                    break;
                                }
                            }

                            if (index >= 0){
                                openDeviceAt(devices[index], index, false);
                            } else {
                                loadDevices();
                            }

                        } else {
                            loadDevices();
                        }

                    } catch (IllegalStateException ise){
                        showAuthError();
                    }

                } else if (app.isUsingStoredDropboxToken()){

                    // clear out the token information
                    clearDropboxTokens();
                    app.setUsingStoredDropboxToken(false);
                    int index = -1;

                    // dropbox authentication failed
                    Device[] devices = getDevices();

                    if (devices != null){

                        int count = devices.length;
                        for (int i = 0; i < count; i++){
                            if (devices[i].path.equals("dropbox")){
                                index = i;
                                break;
                            }
                        }

                        if (index >= 0){
                            openDeviceAt(devices[index], index, false);
                        } else {
                            loadDevices();
                        }

                    } else {
                        loadDevices();
                    }

                    return;

                }

            }

        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        // Saved under the key that onCreate reads back.
        outState.putByte("explorer_mode", provider);
    }

    // </editor-fold>

    // <editor-fold desc="ONEDRIVE">

    /**
     * Callback listener for when one drive authentication is complete or failed.
     */
    private final com.a.a.b.c<j> authListener = new com.a.a.b.c<j>(){
        @Override
        public void a(j o){
           onAuthenticated(o);
        }
        @Override
        public void a(com.a.a.c.b ol){
            showAuthError();
        }
    };

    /**
     * An error has occurred with the one drive authentication process.
     */
    private void showAuthError(){

        // inform the user that the operation failed
        Resources res = getResources();
        String errorStr = res.getString(R.string.cloud_auth_error);
        Toast.makeText(CloudBrowserActivity.this, errorStr, Toast.LENGTH_LONG).show();
        // Rebuilding the device list resets openProvider and hides logout. This is also used when
        // storing the Dropbox token fails.
        loadDevices();

    }

    /**
     * If one drive authentication was successful callback to here to inform activity.
     * @param client OneDrive REST api client.
     */
    private void onAuthenticated(j client){

        // set Microsoft client
        oneDriveClient = client;

        // provider is set again so later calls route to OneDrive even if it changed while the
        // login was showing.
        provider = 2;
        app.setOneDriveLinked(true);
        app.setOneDriveClient(oneDriveClient);
        app.setAuthPending(false);

        // resume opening the device that needed authentication
        openDeviceAt(pendingDevice, pendingDeviceIndex, false);

    }

    /**
     * Starts the OneDrive authentication flow.
     */
    private void startOneDriveAuth(){

        // Set before the async login so that the callbacks and the following calls use the
        // OneDrive branches.
        provider = 2;

        // authentication configuration holding the client id and the requested scopes
        com.a.a.c.e callback = com.a.a.c.c.a(new com.a.a.a.f(){
            @Override
            public String a(){
                return "YOUR_ONEDRIVE_CLIENT_ID";
            }
            @Override
            public String[] b(){
                return SCOPES;
            }
        });

        u.a_2 builder = new u.a_2();
        builder.a(callback).a(this, authListener);

    }

    // </editor-fold>

    // <editor-fold desc="DROPBOX">

    private class DownloadThumbnailsTask extends AsyncTask<ThumbnailRequest, ThumbnailInfo, Void> {

        @Override
        protected Void doInBackground(ThumbnailRequest... thumbnailRequests){

            // loop all the paths and see if any of the thumbnails have not been stored
            int count = thumbnailRequests[0].paths.length;

            // Only the first request is read. handleListing always passes exactly one.
            for (int i = 0; i < count; i++){

                try {

                    File dir = getExternalFilesDir(null);
                    DropboxAPI.DropboxInputStream in = thumbnailRequests[0].client.getThumbnailStream(thumbnailRequests[0].paths[i],
                            DropboxAPI.ThumbSize.ICON_256x256, DropboxAPI.ThumbFormat.JPEG);
                    // The local name is derived from the remote path's hash code, so the same path
                    // always reuses one file. For "/a" the hash is 47 * 31 + 97 = 1554, giving
                    // "dbi_1554.dat". Negative hashes keep their minus sign, and two paths with
                    // equal hashes share one file.
                    String fileName = "dbi_" + Integer.toString(thumbnailRequests[0].paths[i].hashCode()) + ".dat";
                    File tempFile = new File(dir, fileName);
                    boolean continueTransfer = true;

                    // An existing copy is deleted and downloaded again. If the delete fails, that
                    // path is skipped and no thumbnail is published for it.
                    if (tempFile.exists()){
                        continueTransfer = tempFile.delete();
                    }

                    if (!continueTransfer){
                        in.close();
                    }

                    if (continueTransfer){

                        // download and theb add to the map
                        FileOutputStream out = null;
                        byte[] data = new byte[1024];
                        int readCount;

                        try {
                            out = new FileOutputStream(tempFile);
                            while (true) {
                                readCount = in.read(data);
                                if (!(readCount != -1)) break;
                                out.write(data, 0, readCount);
                            }
                        } finally {
                            try {
                                if (out != null){
                                    out.close();
                                }
                            } finally {
                                in.close();
                            }
                        }

                        // send to the UI hread
                        ThumbnailInfo info = new ThumbnailInfo();
                        info.remotePath = thumbnailRequests[0].paths[i];
                        info.localPath = tempFile.getAbsolutePath();
                        // Each thumbnail goes to the UI thread as soon as it is written, so they
                        // appear one by one rather than after the whole batch.
                        publishProgress(info);

                    }

                } catch (Exception e){
                    // skip thumbnails that could not be downloaded
                }

            }

            return null;

        }

        @Override
        protected void onProgressUpdate(ThumbnailInfo... values){
            applyThumbnail(values[0]);
        }

    }

    /**
     * Apply a thumbnail onto the list.
     * @param thumbnailInfo Data used to apply thumbnail.
     */
    private void applyThumbnail(ThumbnailInfo thumbnailInfo){
        updateEntryImage(thumbnailInfo.remotePath, thumbnailInfo.localPath);
    }

    private class MetadataTask extends AsyncTask<DropboxFileMapper.ListingPage, Void, DropboxFileMapper.ListingPage> {

        @Override
        protected DropboxFileMapper.ListingPage doInBackground(DropboxFileMapper.ListingPage... params){

            DropboxFileMapper.ListingPage result;

            try {
                DropboxAPI.Entry metadata = params[0].client.metadata(params[0].cursor, 0, null, true, null);
                // The input page is returned as the result, keeping cursor and addToHistory for
                // handleListing. On the caught exception, files is null, which handleListing
                // reports as a failed listing.
                result = params[0];
                result.files = DropboxFileMapper.toFileItems(metadata.contents);
            } catch (DropboxException ex1) {
                result = params[0];
                result.files = null;
            }

            return result;

        }

        @Override
        protected void onPostExecute(DropboxFileMapper.ListingPage file){
            handleListing(file);
        }

    }

    private class ThumbnailInfo {
        String remotePath;
        String localPath;
    }

    private class ThumbnailRequest {
        DropboxAPI<AndroidAuthSession> client;
        String[] paths;
    }

    /**
     * Shows a finished dropbox listing and starts downloading its thumbnails.
     * @param listing Listing returned by the metadata request.
     */
    private void handleListing(DropboxFileMapper.ListingPage listing){

        if (listing != null){

            // openDeviceAt uses an empty cursor for the root listing. That is what decides between
            // the device panel and the subfolder panel here.
            boolean deviceListing = listing.cursor.equals("");

            // paths of the files whose thumbnails should be downloaded
            ArrayList<String> files = new ArrayList<String>();

            if (listing.files != null){

                // collect the files flagged as having a thumbnail
                int count = listing.files.length;
                for (int i = 0; i < count; i++){
                    // The marker is cleared before the entries are shown, so the list never treats
                    // it as an image path. Thumbnails arrive later through applyThumbnail.
                    if (listing.files[i].imageUrl != null && listing.files[i].imageUrl.equals("1")){
                        files.add(listing.files[i].key);
                        listing.files[i].imageUrl = null;
                    }
                }

                if (deviceListing){
                    // we are working on a drive listing
                    postDeviceEntries(listing.files, 0, false);
                } else {
                    // add files to the right panel and display
                    showSubfolderOnUi(listing.files, listing.addToHistory);
                }

                count = files.size();

                if (count > 0){

                    ThumbnailRequest request = new ThumbnailRequest();
                    // The thumbnails use the application's current client.
                    request.client = app.getDropboxApi();
                    request.paths = new String[count];

                    for (int i = 0; i < count; i++){
                        request.paths[i] = files.get(i);
                    }

                    new DownloadThumbnailsTask().execute(request);

                }

            } else {

                // report the failed listing
                if (deviceListing){
                    postDeviceLoadFailed();
                } else {
                    postFolderLoadFailed();
                }

            }

        }

    }

    // </editor-fold>

    // <editor-fold desc="SHARED">

    @Override
    public void openFileOrFolder(FileEntry fileEntry, boolean ascendPage){

        // Stored before the request so showSubfolderOnUi attaches the results to this entry. It is
        // read when the result arrives, so a newer click changes which entry receives an older
        // result.
        pendingEntry = fileEntry;

        if (provider == 2){

            // open folder
            if (oneDriveClient == null){
                // Fetched from the application when this activity has no client yet.
                oneDriveClient = app.getOneDriveClient();
            }

            if (oneDriveClient != null && fileEntry != null){

                // list the children of the entry
                oneDriveClient.b().a(fileEntry.key).a().a()
                        .a(new com.a.a.b.c<com.a.a.d.f>(){
                            @Override
                            public void a(com.a.a.d.f pl){

                                // A null result counts as a failure. A non-empty one goes through
                                // loadPage so later pages are followed, and an empty one shows an
                                // empty subfolder.
                                if (pl == null){
                                    postFolderLoadFailed();
                                } else if (pl.b() != null && !pl.b().isEmpty()){
                                    loadPage(pl, null, 0, false, false,ascendPage);
                                } else {
                                    showSubfolderOnUi(new FileEntry[0], ascendPage);
                                }

                            }

                            @Override
                            public void a(com.a.a.c.b ol){
                                postFolderLoadFailed();
                            }
                        });

            }

        } else if (provider == 0){

            // get dropbox to open the folder
            MetadataTask task = new MetadataTask();
            DropboxFileMapper.ListingPage params = new DropboxFileMapper.ListingPage();

            params.cursor = fileEntry.key;
            // addToHistory is only used to carry ascendPage through MetadataTask to handleListing.
            params.addToHistory = ascendPage;
            params.client = app.getDropboxApi();

            task.execute(params);

        }

    }

    /**
     * We need to make sure that the UI changes are done on the UI thread.
     * @param fileItems File items to display in the UI.
     */
    private void showSubfolderOnUi(final FileEntry[] fileItems, final boolean ascendPage){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showSubfolder(fileItems, pendingEntry, ascendPage);
            }
        });
    }

    /**
     * Runs onFolderLoadFailed on the UI thread.
     */
    private void postFolderLoadFailed(){
        runOnUiThread(new Runnable() {
            @Override
            public void run(){
                onFolderLoadFailed();
            }
        });
    }

    private void postDeviceEntries(final FileEntry[] entries, final int selectedPos, final boolean pad){
        runOnUiThread(new Runnable() {
            @Override
            public void run(){
                showDeviceEntries(entries, selectedPos, pad);
            }
        });
    }

    private void postDeviceLoadFailed(){
        runOnUiThread(new Runnable() {
            @Override
            public void run(){
                onDeviceLoadFailed();
            }
        });
    }

    /**
     * Gets the code of the current provider.
     * @return 3 letter code representing provider.
     */
    private String getProviderCode(){

        // Providers with no case, including the "none" value 10, get an empty code.
        String code = "";

        switch (provider){
            case 0:
                code = "dpb";
                // This has a side effect: each call while on Dropbox copies the current client to
                // the playback client. The queue and playback paths call it before handing items
                // on.
                app.setDropboxSession(app.getDropboxApi());
                break;
            case 1:
                code = "gdr";
                break;
            case 2:
                code = "sky";
                break;
            case 3:
                code = "sgs";
                break;
            case 4:
                code = "box";
                break;
        }

        return code;

    }

    @Override
    protected void loadDevices() {

        Resources res = getResources();
        // Dropbox is index 0 and OneDrive index 1. onResume finds Dropbox by path, not by this
        // index.
        Device[] devices = new Device[2];

        // create user devices
        devices[0] = new Device();
        devices[0].iconRes = R.drawable.dropbox_white;
        devices[0].path = "dropbox";
        devices[0].name = res.getString(R.string.dropbox);

        devices[1] = new Device();
        devices[1].iconRes = R.drawable.onedrive_white;
        devices[1].path = "onedrive";
        devices[1].name = res.getString(R.string.skydrive);

        Device pending = null;

        if (openProvider == 0){
            pending = devices[0];
        } else if (openProvider == 2){
            pending = devices[1];
        }

        // reset all elements
        openProvider = 10;
        // Hidden on every rebuild, including after logout and auth errors.
        setLogoutVisible(false);

        setDevices(devices, pending);

    }

    @Override
    public int getHeaderColorRes(){
        return R.color.primary_light_blue;
    }

    @Override
    public int getHeaderTextRes(){
        return R.string.home_item_cloud;
    }

    /**
     * Applies the initial load options.
     */
    private void startProviderFlow(){

        LoadOptions options = new LoadOptions();
        options.loading = true;
        options.showLogout = true;

        applyLoadOptions(options);

    }

    /**
     * A provider device has been opened.
     * @param device Provider.
     * @param devicePosition Position of the device in main device list.
     * @param goLeft Should the page slide left or right when changes.
     */
    @Override
    protected void openDeviceAt(Device device, int devicePosition, boolean goLeft){

        boolean authenticate = false;

        // The device path sets provider. An unknown path leaves provider as it was and lists
        // whatever provider was already current.
        if (device.path.equals("dropbox")){

            // check that the user has connected with dropbox
            provider = 0;

            if (!app.isDropboxLinked()){
                authenticate = true;
            }

        } else if (device.path.equals("onedrive")){

            provider = 2;

            if (!app.isOneDriveLinked()){
                authenticate = true;
            }

            // The client is taken from the application only once the account is linked.
            if (!authenticate && oneDriveClient == null){
                oneDriveClient = app.getOneDriveClient();
            }

        }

        if (authenticate){

            // pending parameters
            pendingDeviceIndex = devicePosition;
            pendingDevice = device;

            if (provider == 0){

                // set the flag so that the browser knows to handle the login
                app.setAuthPending(true);

                AndroidAuthSession req = null;
                final String appKey = "YOUR_DROPBOX_APP_KEY";
                final String appSecret = "YOUR_DROPBOX_APP_SECRET";
                final Session.AccessType aType = Session.AccessType.DROPBOX;
                final AppKeyPair appKeys = new AppKeyPair(appKey, appSecret);
                boolean authFlow = true;

                PreferenceStore store = new PreferenceStore(this);
                if (store.contains("dropbox_token_key")){

                    // get the token key and secret
                    String tokenKey = store.getString("dropbox_token_key", "");
                    String tokenSecret = store.getString("dropbox_token_sec", "");

                    // The stored token is used only when both key and secret are non-empty and the
                    // session builds without throwing. Otherwise the full login flow runs.
                    if (tokenKey != null && tokenKey.length() > 0 && tokenSecret != null && tokenSecret.length() > 0){

                        try {

                            AccessTokenPair access = new AccessTokenPair(tokenKey, tokenSecret);
                            req = new AndroidAuthSession(appKeys, aType, access);

                            // This tells onResume that a failed check should wipe the stored keys.
                            app.setUsingStoredDropboxToken(true);
                            authFlow = false;

                        } catch (Exception ex){
                            app.setUsingStoredDropboxToken(false);
                            req = null;
                        }

                    }

                }

                if (authFlow){
                    req = new AndroidAuthSession(appKeys, aType);
                }

                DropboxAPI<AndroidAuthSession> session = new DropboxAPI<AndroidAuthSession>(req);

                // Kept on the application before the login starts, so onResume can read the same
                // session back through getDropboxApi.
                app.setDropboxApi(session);
                AndroidAuthSession auth = (AndroidAuthSession) session.getSession();
                auth.startAuthentication(this);
            } else {
                // one drive authentication flow happening
                startOneDriveAuth();
            }

        } else {

            // The logout icon appears only when a provider opens without needing a login.
            setLogoutVisible(true);

            // open as regular flow
            if (provider == 2){

                if (oneDriveClient == null){
                    oneDriveClient = app.getOneDriveClient();
                }

                if (oneDriveClient != null ){

                    oneDriveClient.b().a().a().a()
                            .a(new com.a.a.b.c<com.a.a.d.f>() {
                                @Override
                                public void a(com.a.a.d.f d) {

                                    if (d != null){

                                        if (d.b() != null && !d.b().isEmpty()){
                                            // deviceListing is true here, so the combined pages
                                            // fill the device panel. An empty root shows an empty
                                            // device list.
                                            loadPage(d, null, devicePosition, goLeft, true, false);
                                        } else {
                                            postDeviceEntries(new FileEntry[0], devicePosition, goLeft);
                                        }

                                    } else {
                                        postDeviceLoadFailed();
                                    }

                                }
                                @Override
                                public void a(com.a.a.c.b ol){
                                    postDeviceLoadFailed();
                                }
                            });

                }

            } else if (provider == 0){

                // list the dropbox root
                MetadataTask task = new MetadataTask();
                DropboxFileMapper.ListingPage params = new DropboxFileMapper.ListingPage();

                // The empty cursor marks this as the root listing for handleListing.
                params.cursor = "";
                params.addToHistory = false;
                params.client = app.getDropboxApi();

                task.execute(params);

            }

        }

    }

    /**
     * Loads a page from a provider.
     * @param listing Listing instance to fetch more items from.
     * @param list Current item list.
     * @param selectedPos Selected Device position.
     * @param goLeft Slide left or right.
     * @param deviceListing Apply the operation to current device or subfolder.
     * @param ascendPage Passed on when showing a subfolder.
     */
    private void loadPage(com.a.a.d.f listing, FileEntry[] list, int selectedPos, boolean goLeft, boolean deviceListing, boolean ascendPage){

        // collect the entries loaded so far
        final ArrayList<FileEntry> files = new ArrayList<FileEntry>();

        if (list != null && list.length > 0) {
            Collections.addAll(files, list);
        }

        // Callers only pass non-empty pages. An empty or null page would show nothing and end the
        // listing silently.
        if (listing != null && listing.b() != null && !listing.b().isEmpty()){

            // add each file from the listing to the array
            for (com.a.a.d.p item : (List<com.a.a.d.p>) listing.b()){
                // Null items and entries the mapper turns into null are dropped, so the shown
                // count can be lower than the page size.
                if (item != null){
                    FileEntry entry = DropboxFileMapper.fromOneDriveItem(item);
                    if (entry != null){
                        files.add(entry);
                    }
                }
            }

            // create and populate the array
            final int size = files.size();
            final FileEntry[] fileArray = new FileEntry[size];

            for (int i = 0; i < size; i++){
                fileArray[i] = files.get(i);
            }

            final int page = selectedPos;
            final boolean direction = goLeft;
            boolean paged = false;

            // check if there are more items to display
            if (listing.a() != null){

                final boolean folder = deviceListing;
                final boolean subfolderAction = ascendPage;

                com.a.a.b.c<com.a.a.d.f> callback = new com.a.a.b.c<com.a.a.d.f>() {

                    @Override
                    public void a(com.a.a.d.f d) {
                        if (d != null && d.b() != null && !d.b().isEmpty()){
                            loadPage(d, fileArray, page, direction, folder, subfolderAction);
                        } else {
                            // there is no more data and now we can show the results of the request
                            if (folder){
                                postDeviceEntries(fileArray, page, direction);
                            } else {
                                showSubfolderOnUi(fileArray, subfolderAction);
                            }
                        }
                    }

                    // A failure on any later page drops every page already collected and is
                    // reported the same way as a failure on the first page.
                    @Override
                    public void a(com.a.a.c.b ol) {
                        if (folder){
                            postDeviceLoadFailed();
                        } else {
                            postFolderLoadFailed();
                        }
                    }
                };

                paged = true;
                h next = (h) listing.a();
                next.a().a(callback);

            }

            // When a further page was requested, only its callback shows the results, so nothing
            // is shown here.
            if (!paged){
                // there is no more data and now we can show the results of the request
                if (deviceListing){
                    postDeviceEntries(fileArray, selectedPos, goLeft);
                } else {
                    showSubfolderOnUi(fileArray, ascendPage);
                }
            }

        }

    }

    /**
     * Action codes: 0 adds a favourite, 1 removes one, 2 adds to the queue, 3 adds to a
     * playlist.
     */
    private static final class FavouriteRequest {
        public byte action;
        public MediaItem item;
    }

    /**
     * Builds a media item for a file entry and handles the request.
     * @param fileType File type for the media item.
     * @param entry Entry to use.
     * @param queueType 0 add favourite, 1 remove favourite, 2 and 3 add to the lists.
     */
    private void requestFileAction(byte fileType, FileEntry entry, byte queueType){

        MediaItem item = new MediaItem();
        String providerCode = getProviderCode();

        // sourceType 3 matches mediaType set in onCreate. The caption carries the provider code.
        item.sourceType = 3;
        item.subtitle = item.caption = providerCode;
        item.timestamp = System.currentTimeMillis();
        item.displayName = entry.name;
        item.type = fileType;
        item.path = entry.location;
        item.thumb = entry.imageUrl;

        FavouriteRequest request = new FavouriteRequest();
        request.action = queueType;
        request.item = item;

        // Every action except removal resolves the thumbnail in the background first. Removal only
        // needs the type and path.
        if (queueType != 1){
            new PathResolveTask().execute(request);
        } else {
            handleEntryRequest(request);
        }

    }

    private final class PathResolveTask extends AsyncTask<FavouriteRequest, Void, FavouriteRequest> {

        @Override
        protected FavouriteRequest doInBackground(FavouriteRequest... items){
           return resolvePath(items);
        }

        protected FavouriteRequest resolvePath(FavouriteRequest... items){

            FavouriteRequest request = items[0];
            String result = AspectRatio.resolveThumbnail(CloudBrowserActivity.this, request.item.thumb);

            // A null result keeps the original thumbnail value.
            if (result != null){
                request.item.thumb = result;
            }

            return request;

        }

        @Override
        public void onPostExecute(FavouriteRequest result){
            onPathResolved(result);
        }

        public void onPathResolved(FavouriteRequest result){
            handleEntryRequest(result);
        }

    }

    /**
     * Builds a media item for a device and handles the request.
     * @param item Device to use.
     * @param queueType 0 add favourite, 1 remove favourite.
     */
    private void requestDeviceFavourite(Device item, byte queueType){

        MediaItem mediaItem = new MediaItem();
        String providerCode = getProviderCode();

        mediaItem.sourceType = 3;
        mediaItem.caption = providerCode;
        mediaItem.timestamp = System.currentTimeMillis();
        mediaItem.displayName = item.name;
        // 24 is the same device category returned by getDeviceRecordType.
        mediaItem.type = 24;
        mediaItem.path = item.path;
        mediaItem.thumb = item.imageUrl;

        FavouriteRequest request = new FavouriteRequest();
        request.action = queueType;
        request.item = mediaItem;

        if (queueType != 1){
            new PathResolveTask().execute(request);
        } else {
            handleEntryRequest(request);
        }

    }

    private void handleEntryRequest(FavouriteRequest request){

        String message = null;

        if (request.action == 0){

            Resources res = getResources();
            message = res.getString(R.string.resource_added_to_favourites, request.item.displayName);

            // add media item to favourites
            RecordStore.addRecord(this, request.item);

        } else if (request.action == 1){

            Resources res = getResources();
            message = res.getString(R.string.resource_removed_from_favourites, request.item.displayName);

            // remove media item from favourites
            RecordStore.removeRecordByPath(this, request.item.type, request.item.path);

        } else if (request.action == 3){

            app.setSelectedVideo(request.item);
            // Shows the playlist chooser for the item, or only refreshes when it is already showing.
            if (getContentMode() != 4){
                setContentMode((byte) 4, true);
            } else {
                refreshPanel();
            }

        } else if (request.action == 2){

            app.addToQueue(request.item);
            if (getContentMode() != 2){
                setContentMode((byte) 5, true);
            } else {
                refreshPanel();
            }

        }

        // Only favourite changes produce a toast. Queue and playlist additions don't.
        if (message != null){
            ToastHelper.show(this, message);
        }

    }

    @Override
    public void setFileFavourite(FileEntry entry, boolean add){
        // 26 for Dropbox and 25 otherwise, the same split as getFileRecordType. add true adds a
        // favourite and false removes it.
        byte fileType = 0 == this.provider ? (byte) 26 : (byte) 25;
        requestFileAction(fileType, entry, add ? (byte) 0 : (byte) 1);
    }

    @Override
    public void addFileToQueue(byte fileType, FileEntry fileEntry){
        // The byte argument is used as the file type. Action 2 adds the entry to the queue.
        requestFileAction(fileType, fileEntry, (byte) 2);
    }

    @Override
    public void addFileToPlaylist(byte fileType, FileEntry entry){
        requestFileAction(fileType, entry, (byte) 3);
    }

    @Override
    public void openParentFolder(FileEntry entry){

    }

    @Override
    public void setDeviceFavourite(Device item, boolean add){
        requestDeviceFavourite(item, add ? (byte) 0 : (byte) 1);
    }

    // </editor-fold>

    // <editor-fold desc="MULTIMEDIA">

    @Override
    public void showVideoList(final VideoQuery.VideoItem[] items, final int position){

        String provider = getProviderCode();
        HashMap<String, String> table = null;
        int count = items != null ? items.length : 0;

        // For OneDrive each path is replaced by the title, and the real path is kept in the stored
        // values that the media server serves, keyed by title. A title "clip" with path "X" maps
        // clip to X and sets the item path to "clip". Equal titles keep the last path. The label
        // then carries the provider code, which the player hands to the TV as the proxy.
        if (this.provider == 2){

            // remember the original paths keyed by title
            table = new HashMap<String, String>();

            for (int i = 0; i < count; i++){

                VideoQuery.VideoItem next = items[i];

                if (next != null){
                    table.put(next.label, next.path);
                }

            }

        }

        if (table != null){
            app.sendStoredValues(table);
        }

        for (int i = 0; i < count; i++){
            items[i].mediaType = 3;
            if (this.provider == 2){
                items[i].path = items[i].label;
            }
            items[i].label = provider;
        }

        // All video state is set on the application before the player starts.
        app.setVideoMode((byte) 0);
        app.setMediaItems(VideoMapper.convert(items));
        app.setPlaybackIndex(position);
        app.playVideoAt(position, true);

        Intent playerIntent = new Intent(this, VideoPlayerActivity.class);
        playerIntent.putExtra("operation", (byte) 1);
        startActivity(playerIntent);

    }

    @Override
    public void showGalleryList(GalleryLoader.ImageItem[] items, int position){

        if (items != null && position >= 0 && position < items.length){

            Intent intent = new Intent(this, RemoteImageViewerActivity.class);
            String extra = null;

            // Other providers pass a null image source.
            if (provider == 0){
                extra = "dfi";
            } else if (provider == 2){
                extra = "ofi";
            }

            app.setGalleryItems(items);
            app.setGalleryLoadMode((byte) 2);
            app.setGalleryIndex(position);
            app.setGalleryProxy(extra);

            intent.putExtra("imageviewer:showimage", position);
            startActivity(intent);

        }

    }

    @Override
    public void showMusicList(MediaQuery.MediaItem[] items, int position){

        if (items != null && position >= 0 && position < items.length){

            String provider = getProviderCode();
            int count;

            // The same title swap as for videos, keyed by label.
            if (this.provider == 2){
                // remember the original paths keyed by label
                HashMap<String, String> table = new HashMap<String, String>();
                count = items.length;

                for (int i = 0; i < count; i++){
                    MediaQuery.MediaItem item = items[i];
                    if (item != null){
                        table.put(item.label, item.path);
                    }
                }

                app.sendStoredValues(table);
            }

            for (MediaQuery.MediaItem item : items){
                item.sourceType = 3;
                item.subtitle = provider;
                if (this.provider == 2){
                    item.path = item.label;
                }
            }

            // create the intent and send to the music player
            Intent intent = new Intent(this, MusicPlayerActivity.class);
            MediaQuery.Collection set = new MediaQuery.Collection();
            set.items = items;
            set.currentIndex = position;
            set.kind = mediaType;
            set.path = provider;

            Resources res = getResources();
            // The layout is computed from the selected track.
            AudioItemViews.LayoutSpec layout = AudioItemViews.createLayoutSpec(res, items[position], items);

            app.setMusicLayout(layout);
            app.setTransitionRunning(false);
            app.setMusicMode((byte) 0);
            app.setMusicCollection(set);

            intent.putExtra("operation", (byte) 1);
            startActivity(intent);

        }

    }

    @Override
    public boolean handleSearchModeChange(byte media){
        return false;
    }

    // </editor-fold>

    // <editor-fold desc="ABSTRACT">

    @Override
    public void restoreBreadcrumbs(BreadcrumbItem[] crumbs){

    }

    @Override
    protected boolean hasItemActions(){
        return true;
    }

    @Override
    public boolean isDirectBackNavigation(){
        return false;
    }

    @Override
    public boolean restoresBreadcrumbsItself(){
        return false;
    }

    @Override
    protected DeviceIcon getCustomDeviceIcon(){

        DeviceIcon panelIcon = new DeviceIcon();
        // Any provider other than OneDrive, including none, shows the Dropbox icon.
        boolean oneDrive = provider == 2;

        panelIcon.iconRes = oneDrive ? R.drawable.onedrive_white : R.drawable.dropbox_white;
        panelIcon.label = getResources().getString(oneDrive ? R.string.skydrive : R.string.dropbox);

        return panelIcon;

    }

    @Override
    public void onLogoutRequested(){

        // get if the user wants the dialog displayed by default
        PreferenceStore store = new PreferenceStore(this);
        // Once "true" has been saved, logout happens without the dialog. Nothing shown here clears
        // the preference.
        String dontAsk = store.getString("cloud_browser_logout_dont_ask", "");

        if (dontAsk != null && dontAsk.equals("true")) {
            logout();
        } else {

            Resources res = getResources();
            // nullstr is used when the provider is neither Dropbox nor OneDrive.
            int resId = R.string.nullstr;

            if (provider == 2){
                resId = R.string.skydrive;
            } else if (provider == 0){
                resId = R.string.dropbox;
            }

            final String logout_provider = res.getString(R.string.logout_of_provider, res.getString(resId));

            LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
            // The root only supplies layout parameters. The view is not attached, because the
            // dialog takes it.
            View viewGroup = inflater.inflate(R.layout.dont_ask_again, (RelativeLayout) findViewById(R.id.activity_root), false);

            dontAskBox = (CheckBox) viewGroup.findViewById(R.id.generic_dont_ask);

            new AlertDialog.Builder(this).setTitle(res.getString(R.string.logout))
                    .setMessage(logout_provider)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setView(viewGroup)
                    .setPositiveButton(android.R.string.yes,
                            new DialogInterface.OnClickListener(){
                                public void onClick(DialogInterface dialog, int whichButton) {

                                    // The checkbox is saved only on Yes. Choosing No discards it.
                                    saveDontAskPreference();
                                    CloudBrowserActivity.this.logout();

                                }
                            }).setNegativeButton(android.R.string.no, null).show();

        }

    }

    @Override
    public int getDefaultDeviceIcon(){
        return R.drawable.cloud;
    }

    @Override
    public boolean isActivityReady(){
        return false;
    }

    @Override
    public boolean hasPlaylist(){
        return true;
    }

    @Override
    protected boolean isLocked(){
        return false;
    }

    @Override
    protected boolean hasTransitions(){
        return false;
    }

    @Override
    public boolean hasTransparentBars(){
        return false;
    }

    @Override
    public int getPrimaryColor(){
        return ViewHelper.getColorCompat(getResources(), R.color.status_light_blue);
    }

    @Override
    protected int getNavColor(){
        return ViewHelper.getColorCompat(getResources(), R.color.positive_light_blue);
    }

    @Override
    public String getScreenTitle(){

        Resources res = getResources();
        return provider == 0 ? res.getString(R.string.dropbox) :
                provider == 2 ? res.getString(R.string.skydrive) : res.getString(R.string.home_item_cloud);

    }

    @Override
    public int getIconRes(){
        return provider == 0 ? R.drawable.dropbox_white :
                provider == 2 ? R.drawable.onedrive_white : R.drawable.cloud;
    }

    @Override
    public byte getFileRecordType(){
        return provider == 0 ? (byte) 26 : (byte) 25;
    }

    @Override
    public byte getDeviceRecordType(){
        return 24;
    }

    // </editor-fold>

    // <editor-fold desc="CLOUD">

    private void setLogoutVisible(boolean visible){

        ImageView image = (ImageView) findViewById(R.id.file_browser_logout);

        // Animates only on a real change. Otherwise the visibility is set directly, which also
        // applies the first state.
        if (visible && !logoutVisible){
            Animations.alpha(image, 0f, 1f, null, uiTheme.shortAnimTime, uiTheme);
        } else if (!visible && logoutVisible){
            Animations.alpha(image, 1f, 0f, null, uiTheme.shortAnimTime, uiTheme);
        } else {
            image.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        logoutVisible = visible;

    }

    private void saveDontAskPreference(){

        if (dontAskBox != null && dontAskBox.isChecked()){
            PreferenceStore store = new PreferenceStore(this);
            store.putString("cloud_browser_logout_dont_ask", "true");
        }

    }

    private void clearDropboxTokens(){

        PreferenceStore store = new PreferenceStore(this);
        store.remove("dropbox_token_key");
        store.remove("dropbox_token_sec");

    }

    private void logout(){

        int resId = 0;

        if (provider == 2){

            // OneDrive state is cleared only when this activity holds a client. Without one,
            // nothing is reset and no toast is shown.
            if (oneDriveClient != null){
                oneDriveClient.a().e();
                resId = R.string.skydrive;
                app.setOneDriveLinked(false);
                app.setOneDriveClient(null);
            }

        } else if (provider == 0){

            // The stored Dropbox keys are removed whether or not a client exists.
            clearDropboxTokens();

            // do the logout sequence
            DropboxAPI<AndroidAuthSession> client = app.getDropboxApi();

            if (client != null){
                client.getSession().unlink();
            }

            app.setDropboxApi(null);
            app.setDropboxLinked(false);
            resId = R.string.dropbox;

        }

        if (resId != 0){

            Resources res = getResources();
            String description = res.getString(R.string.logged_out_from_provider, res.getString(resId));
            ToastHelper.show(this, description);

        }

        // Rebuilds the device list and hides the logout icon.
        loadDevices();

    }

    // </editor-fold>

}
