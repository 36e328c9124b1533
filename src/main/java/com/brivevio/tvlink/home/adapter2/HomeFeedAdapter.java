/*
 * Shows one home-screen card per entry of a byte array of item types, where the byte at a position
 * is both the RecyclerView view type and the key that picks the card's layout and holder class.
 * createHolder inflates the layout and builds the holder. bindHolder then feeds each card from
 * homeState, the application object, the device profile and a shared image loader. When the
 * YouTube or Vimeo card finds no items in the app, it starts a one-off background load, and the
 * result comes back through feedCallback with the card's position. release() drops the
 * context-bound references and shuts down the image loader, and update() must reattach them before
 * cards can be built again. DLNA device events are forwarded to the listener returned by the most
 * recently bound DLNA card.
 */
package com.brivevio.tvlink.home.adapter2;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.connection.protocol.NetworkUtils;
import com.brivevio.tvlink.dlna.DlnaBrowseHelper;
import com.brivevio.tvlink.home.base.BaseHomeFragment;
import com.brivevio.tvlink.home.loader.HomeFragment;
import com.brivevio.tvlink.home.card.AudioFeatureHolder;
import com.brivevio.tvlink.home.card.CameraFeatureHolder;
import com.brivevio.tvlink.home.card.CloudFeatureHolder;
import com.brivevio.tvlink.home.card.ConnectedDeviceHolder;
import com.brivevio.tvlink.home.card.DlnaFeatureHolder;
import com.brivevio.tvlink.home.card.FeatureViewHolder;
import com.brivevio.tvlink.home.card.GalleryFeatureHolder;
import com.brivevio.tvlink.home.card.GuideFeatureViewHolder;
import com.brivevio.tvlink.home.card.LicenseFeatureViewHolder;
import com.brivevio.tvlink.home.card.MapsFeatureViewHolder;
import com.brivevio.tvlink.home.card.NowPlayingHolder;
import com.brivevio.tvlink.home.card.SettingsHolder;
import com.brivevio.tvlink.home.card.SlideshowHolder;
import com.brivevio.tvlink.home.card.UsbCardHolder;
import com.brivevio.tvlink.home.card.VideoCardHolder;
import com.brivevio.tvlink.home.card.VimeoCardHolder;
import com.brivevio.tvlink.home.card.YoutubeFeatureViewHolder;
import com.brivevio.tvlink.hqcp.model.JsonMapper;
import com.brivevio.tvlink.hqcp.model.HqcpCallbacks;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.usb.USBBrowserActivity;
import com.brivevio.tvlink.util.PreferenceStore;
import com.brivevio.tvlink.vimeo.api.VimeoJson;
import com.brivevio.tvlink.vimeo.http.VimeoRequestLoader;
import com.brivevio.tvlink.vimeo.api2.VimeoRequest;
import com.brivevio.tvlink.youtube.api.ChannelJsonCodec;
import com.brivevio.tvlink.youtube.request.YouTubeFeedLoader;
import com.brivevio.tvlink.youtube.request.YoutubeFeedLoader;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The adapter is a raw RecyclerView.Adapter, so each callback below casts the holder to
 * FeatureViewHolder and relies on createHolder producing only subclasses of it.
 */
public final class HomeFeedAdapter extends RecyclerView.Adapter {

    private LayoutInflater inflater;
    /**
     * One byte per card, used directly as the view type; values 0 to 15 have a holder. A null
     * array behaves as an empty list in getItemCount and getItemViewType.
     */
    private final byte[] itemTypes;
    /**
     * Width handed to the video, audio and gallery cards.
     */
    private final int itemWidth;
    private final NetworkUtils.DeviceProfile connection;
    /**
     * Source of counts, paths, colours and the video folders. It is read at bind time, and for
     * video cards also at creation.
     */
    private final HomeFragment.HomeState homeState;
    private final ExtendedApp.AnimationConfig animationConfig;
    private Resources resources;
    private Context context;
    private ImageLoader imageLoader;
    /**
     * Passed to every holder and also receives now-playing progress callbacks. It is null between
     * release() and update().
     */
    private BaseHomeFragment.HomeFragmentListener callback;
    /**
     * Receives loaded YouTube and Vimeo items together with the adapter position of the card to
     * refresh.
     */
    private HomeFragment.ItemChangeListener feedCallback;
    private ExtendedApp app;
    /**
     * Set by the most recent DLNA card bind and kept across release(). Device events go to
     * whichever DLNA holder was bound last.
     */
    private DlnaFeatureHolder.DlnaDeviceListener listener;
    /**
     * new Handler() attaches to the looper of the thread that builds the adapter, so anything
     * posted to it runs there.
     */
    final private Handler handler = new Handler();
    /**
     * Each flag is set to true when a feed load starts and is never set back to false in this
     * class. As a result, each feed is requested at most once per adapter instance, whatever the
     * outcome.
     */
    private boolean youtubeLoading, vimeoLoading;

    public HomeFeedAdapter(final Context context,
                           final NetworkUtils.DeviceProfile connection,
                           final ExtendedApp.AnimationConfig animationConfig,
                           final int itemWidth,
                           final byte[] itemTypes,
                           final HomeFragment.HomeState counts,
                           final Resources resources,
                           final LayoutInflater inflater,
                           final BaseHomeFragment.HomeFragmentListener callback,
                           final HomeFragment.ItemChangeListener feedCallback) {
        super();
        this.youtubeLoading = this.vimeoLoading = false;
        this.context = context;
        this.connection = connection;
        this.itemWidth = itemWidth;
        this.resources = resources;
        this.homeState = counts;
        this.inflater = inflater;
        this.itemTypes = itemTypes;
        this.callback = callback;
        this.feedCallback = feedCallback;
        // imageLoader() reads this.context, so context has to be assigned before this call, as it
        // is above.
        imageLoader(); // assign on creation
        // The cast throws ClassCastException if the application object is not an ExtendedApp.
        app = (ExtendedApp) context.getApplicationContext();
        this.animationConfig = animationConfig;
    }

    /**
     *
     * Drop the references held by the adapter and shut down the image loader
     */
    public void release() {
        // After shutdown the loader is dropped, so a later update() builds a fresh one through
        // imageLoader(). connection, homeState, the DLNA listener and the loading flags are kept.
        callback = null;
        feedCallback = null;
        if (imageLoader != null) {
            // Shutting the loader down before dropping the field means imageLoader() later sees
            // null and builds a new loader.
            imageLoader.shutdown();
        }
        imageLoader = null;
        app = null;
        context = null;
        inflater = null;
        resources = null;
    }

    public void update(final Context context,
                       final Resources resources,
                       final LayoutInflater inflater,
                       final BaseHomeFragment.HomeFragmentListener callback,
                       final HomeFragment.ItemChangeListener feedCallback) {
        this.context = context;
        this.resources = resources;
        this.inflater = inflater;
        this.callback = callback;
        this.feedCallback = feedCallback;
        this.app = (ExtendedApp) context.getApplicationContext();
        // This must come after the new context is stored, because any replacement loader is built
        // from this.context.
        imageLoader();
    }

    /**
     *
     * Pass an added device on to the bound DLNA card, if any
     * @param device the device to be added
     */
    public void onDeviceAdded(final DlnaBrowseHelper.DeviceInfo device) {
        // listener stays null until a type-14 card has been bound, so device events that arrive
        // earlier are ignored.
        if (listener != null) {
            listener.onDeviceAdded(device);
        }
    }

    /**
     *
     * Pass a removed device on to the bound DLNA card, if any
     * @param device the device to be removed from the listing
     */
    public void onDeviceRemoved(final DlnaBrowseHelper.DeviceInfo device) {
        if (listener != null) {
            listener.onDeviceRemoved(device);
        }
    }

    @Override
    public int getItemCount() {
        // A null type array yields zero items.
        return itemTypes != null ? itemTypes.length : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Positions outside the array fall back to type 0. For example, position 5 with a
        // three-entry array returns 0, which selects the video card.
        return itemTypes != null && position >= 0 && position < itemTypes.length ?
                itemTypes[position] : 0;
    }

    private ImageLoader imageLoader() {
        // The loader is built lazily and reused across binds. It is replaced only when missing, as
        // after release(), or when it reports itself invalidated.
        if (imageLoader == null || imageLoader.invalidated()) {
            imageLoader = new ImageLoader(context);
        }
        return imageLoader;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onViewRecycled(final RecyclerView.ViewHolder holder) {
        // destroy() is called on every holder as RecyclerView recycles it.
        recycleHolder((FeatureViewHolder) holder);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The view type is not read from the holder; bindHolder recomputes it from the position.
        bindHolder((FeatureViewHolder) holder, position);
    }

    public FeatureViewHolder createHolder(final ViewGroup parent, final int viewType) {
        // This stays null while the inflater is released or when viewType is outside 0 to 15.
        FeatureViewHolder mutableHolder = null;

        // The inflater is null from release() until update().
        if (inflater != null) {

            switch (viewType) {
                case 0: {
                    // videos
                    View v = inflater.inflate(R.layout.home_feature_video_view_holder, parent, false);
                    // The video header and folders are read only here, at creation. Later changes
                    // in homeState reach a holder only if a new one is created.
                    mutableHolder = new VideoCardHolder(animationConfig, itemWidth, v, homeState.videoIndex, homeState.videos);
                    break;
                }
                case 1: {
                    // audio / music
                    View v = inflater.inflate(R.layout.home_feature_audio_view_holder, parent, false);
                    mutableHolder = new AudioFeatureHolder(v);
                    break;
                }
                case 2: {
                    // guide
                    View v = inflater.inflate(R.layout.home_feature_guide_view_holder, parent, false);
                    mutableHolder = new GuideFeatureViewHolder(v);
                    break;
                }
                case 3: {
                    // youtube streaming holder
                    View v = inflater.inflate(R.layout.home_feature_youtube_view_holder, parent, false);
                    mutableHolder = new YoutubeFeatureViewHolder(v);
                    break;
                }
                case 4: {
                    // vimeo streaming holder
                    View v = inflater.inflate(R.layout.home_feature_vimeo_view_holder, parent, false);
                    mutableHolder = new VimeoCardHolder(v);
                    break;
                }
                case 5: {
                    // cloud streaming holder
                    View v = inflater.inflate(R.layout.home_feature_cloud_view_holder, parent, false);
                    mutableHolder = new CloudFeatureHolder(v);
                    break;
                }
                case 6: {
                    // gallery holder image / photo
                    View v = inflater.inflate(R.layout.home_feature_gallery_view_holder, parent, false);
                    mutableHolder = new GalleryFeatureHolder(v);
                    break;
                }
                case 7: {
                    // connected device
                    View v = inflater.inflate(R.layout.home_feature_connected_device_view_holder, parent, false);
                    // Of all these cards, only the connected-device and now-playing holders (and
                    // the video card above) receive the animation configuration.
                    mutableHolder = new ConnectedDeviceHolder(v, animationConfig);
                    break;
                }
                case 8: {
                    // now playing holder
                    View v = inflater.inflate(R.layout.home_feature_now_playing_view_holder, parent, false);
                    mutableHolder = new NowPlayingHolder(v, animationConfig);
                    break;
                }
                case 9: {
                    // settings holder
                    View v = inflater.inflate(R.layout.home_feature_settings_view_holder, parent, false);
                    mutableHolder = new SettingsHolder(v);
                    break;
                }
                case 10: {
                    // maps holder
                    View v = inflater.inflate(R.layout.home_feature_maps_view_holder, parent, false);
                    mutableHolder = new MapsFeatureViewHolder(v);
                    break;
                }
                case 11: {
                    // slideshow holder
                    View v = inflater.inflate(R.layout.home_feature_slideshow_view_holder, parent, false);
                    mutableHolder = new SlideshowHolder(v);
                    break;
                }
                case 12: {
                    // camera holder
                    View v = inflater.inflate(R.layout.home_feature_camera_view_holder, parent, false);
                    mutableHolder = new CameraFeatureHolder(v);
                    break;
                }
                case 13: {
                    // usb devices
                    View v = inflater.inflate(R.layout.home_feature_usb_view_holder, parent, false);
                    mutableHolder = new UsbCardHolder(v);
                    break;
                }
                case 14: {
                    // dlna network devices
                    View v = inflater.inflate(R.layout.home_feature_dlna_view_holder, parent, false);
                    mutableHolder = new DlnaFeatureHolder(v);
                    break;
                }
                case 15: {
                    // licensing
                    View v = inflater.inflate(R.layout.home_feature_license_view_holder, parent, false);
                    mutableHolder = new LicenseFeatureViewHolder(v);
                    break;
                }
            }

        }

        // The result can be null, in the cases noted above.
        return mutableHolder;
    }

    public void recycleHolder(final FeatureViewHolder holder) {
        if (holder != null) {

            holder.destroy();

        }
    }

    public void bindHolder(final FeatureViewHolder holder, final int position) {
        if (holder != null) {

            // Recomputing the type from the position means the holder passed in must have been
            // created for itemTypes[position]. Otherwise the cast in the matching case throws
            // ClassCastException.
            int viewType = getItemViewType(position);

            switch (viewType) {
                case 0: {
                    VideoCardHolder vd = (VideoCardHolder) holder;
                    // The video card gets the shared image loader plus the accent colour and text
                    // flag from homeState, read fresh on every bind.
                    vd.bindVideo(imageLoader(), homeState.accentColor, homeState.lightText, context, resources, callback);
                    break;
                }
                case 1: {
                    AudioFeatureHolder ah = (AudioFeatureHolder) holder;
                    // The audio card receives the collage path and data, the item width and the
                    // music count from homeState.
                    ah.bind(imageLoader(), homeState.collagePath, homeState.collage, itemWidth, resources, callback, homeState.musicCount);
                    break;
                }
                case 5: {
                    CloudFeatureHolder cf = (CloudFeatureHolder) holder;
                    cf.bind(resources, callback);
                    break;
                }
                case 2: {
                    GuideFeatureViewHolder gf = (GuideFeatureViewHolder) holder;
                    gf.bind(app, resources, callback);
                    break;
                }
                case 6: {
                    GalleryFeatureHolder gh = (GalleryFeatureHolder) holder;
                    // The gallery card is given a new ImageLoader built from the current context
                    // on each bind, not the shared instance returned by imageLoader().
                    gh.bind(new ImageLoader(context), resources, homeState.galleryPath, itemWidth, callback);
                    break;
                }
                case 7: {
                    ConnectedDeviceHolder cd = (ConnectedDeviceHolder) holder;
                    cd.bind(resources, connection, callback);
                    break;
                }
                case 8: {
                    NowPlayingHolder nowPlaying = (NowPlayingHolder) holder;
                    // bind returns a progress callback, or null when there is nothing to register.
                    NowPlayingHolder.ProgressCallback progressCallback = nowPlaying.bind(context, callback, resources, app);
                    // register the started callback if needed
                    if (callback != null && progressCallback != null) {
                        callback.onProgressCallback(progressCallback);
                    }
                    break;
                }
                case 10: {
                    MapsFeatureViewHolder mf = (MapsFeatureViewHolder) holder;
                    mf.bind(resources, callback);
                    break;
                }
                case 3: {
                    // A null array means the app holds no YouTube items yet, which is the trigger
                    // for the load below.
                    JsonMapper.VideoItem[] youtubeItems = app.getHomeYouTubeItems();
                    YoutubeFeatureViewHolder yt = (YoutubeFeatureViewHolder) holder;
                    ChannelJsonCodec.AccountInfo info = app.getYouTubeProfile();
                    // For example, with no profile and no stored account, the name falls through
                    // both steps and ends as the not_signed_in string.
                    String name = info != null ? info.displayName : null;
                    // fall back to the name stored in the app
                    if (name == null) {
                        // The name falls back from the account display name to the value of
                        // getYouTubeAccount(), and then to the not_signed_in string.
                        name = app.getYouTubeAccount();
                    }
                    // default to "not signed in" for null name
                    name = name == null ? resources.getString(R.string.not_signed_in) : name;
                    yt.bindHeader(resources, name, callback);
                    // act upon the loading state
                    if (youtubeItems != null) {
                        // The value from claimYouTubeIntro() and the animation config are passed
                        // straight through to the card's record binding.
                        yt.bindRecords(imageLoader(), youtubeItems, app.claimYouTubeIntro(), animationConfig);

                    } else {

                        // Because the flag is never cleared here, later binds with null items
                        // neither start a second load nor retry after a failure.
                        if (!youtubeLoading) {

                            // youtube isn't loading, so do it here
                            youtubeLoading = true;
                            // The position is captured so that feedCallback can tell which card to
                            // refresh once the items arrive.
                            loadYoutubeFeed(context, handler, app, position, feedCallback);

                        }

                    }
                    break;
                }
                case 4: {
                    final JsonMapper.VideoItem[] vimeoItems = app.getHomeVimeoItems();
                    final String notLoggedIn = resources.getString(R.string.not_signed_in);
                    String name;
                    // Name order for Vimeo: the account user's name while Vimeo is active, then
                    // the stored vimeo_known_user_name preference, then not_signed_in. When Vimeo
                    // is inactive, the name goes straight to not_signed_in.
                    if (app.isVimeoActive()) {
                        VimeoJson.BrandedUser brandedUser = app.getVimeoAccount();
                        if (brandedUser != null && brandedUser.user != null &&
                                brandedUser.user.name != null) {
                            name = brandedUser.user.name;
                        } else {
                            // get username from the app pref if needed
                            name = new PreferenceStore(context).getString("vimeo_known_user_name", null);

                            // An empty stored name is treated the same as a missing one.
                            if (name == null || name.length() <= 0) {
                                name = notLoggedIn;
                            }

                        }
                    } else {

                        // default to not signed in
                        name = notLoggedIn;

                    }
                    VimeoCardHolder vimeo = (VimeoCardHolder) holder;
                    vimeo.bindHeader(resources, name, callback);
                    // act upon the loading state
                    if (vimeoItems != null) {
                        // Once items exist, the Vimeo card binds them just as the YouTube card
                        // does, using the value from claimVimeoIntro().
                        vimeo.bindRecords(imageLoader(), vimeoItems, app.claimVimeoIntro(), animationConfig);
                    } else {

                        if (!vimeoLoading) {
                            // vimeo isn't loading, feed needs to be fetched
                            vimeoLoading = true;
                            // Like the YouTube load, this runs on a background thread and reports
                            // back through feedCallback with this position.
                            loadVimeoFeed(context, handler, app, position, feedCallback);

                        }

                    }
                    break;
                }
                case 9: {
                    SettingsHolder sh = (SettingsHolder) holder;
                    sh.bind(resources, callback);
                    break;
                }
                case 11: {
                    SlideshowHolder sh = (SlideshowHolder) holder;
                    sh.bind(resources, callback);
                    break;
                }
                case 12: {
                    CameraFeatureHolder cam = (CameraFeatureHolder) holder;
                    cam.bind(resources, callback);
                    break;
                }
                case 13: {
                    UsbCardHolder ub = (UsbCardHolder) holder;
                    USBBrowserActivity.UsbDevice[] devices = null;
                    // Without a device profile the USB card is bound with a null device array.
                    if (connection != null) {
                        devices = connection.browserEntries;
                    }
                    ub.bindDevices(resources, devices, callback);
                    break;
                }
                case 14: {
                    DlnaFeatureHolder dh = (DlnaFeatureHolder) holder;
                    DlnaBrowseHelper.DeviceInfo[] devices = app.getDlnaItems();
                    // The listener returned here replaces any earlier one, so onDeviceAdded and
                    // onDeviceRemoved reach only this holder.
                    listener = dh.bind(imageLoader(), resources, devices, callback);
                    break;
                }
                case 15: {
                    LicenseFeatureViewHolder licenseHolder = (LicenseFeatureViewHolder) holder;
                    // The licence state is read from the app on each bind.
                    boolean current = app.isLicensed();
                    licenseHolder.bind(resources, current, callback);
                    break;
                }
            }
        }
    }

    /**
     *
     * Load a short YouTube feed in the background and hand the result
     * to the feed callback for the given adapter position.
     * @param app the app object
     * @param position the original position in the adapter list that needs to be updated
     * @param feedCallback the callback that receives the loaded items
     */
    private static void loadYoutubeFeed(final Context context,
                                        final Handler handler,
                                        final ExtendedApp app,
                                        final int position,
                                        final HomeFragment.ItemChangeListener feedCallback) {
        // With no app or context, nothing is loaded and feedCallback is never called, yet the
        // caller has already set youtubeLoading.
        if (app != null && context != null) {
            // The HQCP loader is used only when YouTube is signed in and a token is known; otherwise
            // the direct loader is used. Both paths cap the feed at 3 results.
            if (app.isYouTubeSignedIn() && app.getYouTubeToken() != null) {
                // The signed-in path builds the loader with the account token.
                YouTubeFeedLoader registry = new YouTubeFeedLoader(app, app.getYouTubeToken());
                registry.setMaxResults(3);
                // The request is configured before createTask builds the runnable that performs
                // it.
                registry.fetchFeed(
                        (byte) 0,
                        null,
                        null,
                        true,
                        app.getYouTubeFavourites(),
                        null,
                        null);
                // This loader receives the handler itself, and the callbacks below also check it.
                Runnable task = registry.createTask(handler, new HqcpCallbacks.YoutubeCallback() {
                    @Override
                    public void onYoutubeLoaded(ChannelJsonCodec.FeedPage data) {
                        // callback youtube data
                        if (feedCallback != null) {
                            // On this path the result is handed to feedCallback directly, without
                            // posting through the handler. Each page is converted to video items
                            // using the screen density in dpi.
                            ChannelJsonCodec.VideoItem[] youtubeVideos = ChannelJsonCodec.toVideoItems(
                                    context.getResources().getDisplayMetrics().densityDpi, data);
                            feedCallback.onYouTubeVideosLoaded(youtubeVideos, position);
                        }
                    }

                    @Override
                    public void onLoadFailed() {
                        // A failure is reported only when a handler exists, and it is reported
                        // with null items.
                        if (handler != null && feedCallback != null) {
                            feedCallback.onYouTubeVideosLoaded(null, position);
                        }
                    }

                }, app.getYouTubeFavourites());
                // start load
                runInBackground(task);

            } else {
                // The path without a token builds its loader with a null second argument and reads
                // from the app's YouTube cache store.
                YoutubeFeedLoader registry = new YoutubeFeedLoader(app, null);
                registry.setMaxResults(3);
                registry.startLoad(app.getYouTubeCacheStore(), (byte) 0, null, 0, null, null, true, app.getYouTubeFavourites(), true, null, null);
                Runnable task = registry.createTask(app.getYouTubeCacheStore(), new HqcpCallbacks.YoutubeCallback() {
                    @Override
                    public void onYoutubeLoaded(final ChannelJsonCodec.FeedPage page) {
                        // Both outcomes on this path are posted to the handler, so feedCallback
                        // runs on the thread that created the adapter.
                        if (handler != null && feedCallback != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The page's items are passed on as they are, without the
                                    // density conversion used on the signed-in path.
                                    feedCallback.onYouTubeVideosLoaded(page.items, position);
                                }
                            });
                        }
                    }

                    @Override
                    public void onLoadFailed() {
                        if (handler != null && feedCallback != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    feedCallback.onYouTubeVideosLoaded(null, position);
                                }
                            });
                        }
                    }
                }, app.getYouTubeFavourites());
                // start load
                runInBackground(task);
            }

        }
    }

    /**
     *
     * Load a short Vimeo feed in the background and post the result
     * to the feed callback for the given adapter position.
     * @param app the app object
     * @param position the original position in the adapter list that needs to be updated
     * @param feedCallback the callback to be invoked on the UI thread
     */
    private static void loadVimeoFeed(
            final Context context,
            final Handler handler,
            final ExtendedApp app,
            final int position,
            final HomeFragment.ItemChangeListener feedCallback) {
        if (app != null && context != null) {
            // A Vimeo load needs a category list with an app token. Without one, nothing is
            // requested and feedCallback is never called.
            VimeoJson.CategoryList user = app.getVimeoCategoryList();

            if (user != null && user.appToken != null) {
                final boolean isActive = app.isVimeoActive();
                // The user token is fetched only while Vimeo is active. It is null otherwise,
                // which sends the request down the app-token branch.
                final String token = isActive ? app.getVimeoToken() : null;
                // A single callback serves both loaders and always posts its outcome through the
                // handler.
                final HqcpCallbacks.VimeoCallback callback = new HqcpCallbacks.VimeoCallback() {
                    @Override
                    public void onVimeoLoaded(final VimeoJson.ApiResult result) {
                        // callback with Vimeo data
                        if (handler != null && feedCallback != null) {
                            // Vimeo results reach the listener through onVimeoVideosLoaded, unlike
                            // YouTube's onYouTubeVideosLoaded, and are always posted through the
                            // handler.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // notify items on main thread
                                    feedCallback.onVimeoVideosLoaded(result.videos, position);
                                }
                            });
                        }
                    }

                    @Override
                    public void onLoadFailed() {
                        if (handler != null && feedCallback != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    feedCallback.onVimeoVideosLoaded(null, position);
                                }
                            });
                        }
                    }
                };
                // VimeoRequestLoader is used only when Vimeo is active and a token is known, and
                // VimeoRequest otherwise. Both ask for 5 items per page with category byte 1 and
                // share the same cache store and favourites.
                if (isActive && token != null) {
                    VimeoRequestLoader registry = new VimeoRequestLoader(context);
                    // The Vimeo feed asks for 5 items per page, compared with 3 results for
                    // YouTube.
                    registry.setPerPage(5);
                    registry.prepare(
                            app.getVimeoCacheStore(),
                            (byte) 1,
                            null,
                            null,
                            null,
                            true
                    );
                    Runnable task = registry.createTask(
                            app.getVimeoCacheStore(),
                            callback, app.getVimeoFavourites());
                    runInBackground(task);
                } else {
                    VimeoRequest registry = new VimeoRequest(app);
                    registry.setPerPage(5);
                    registry.configure(
                            app.getVimeoCacheStore(),
                            (byte) 1,
                            null,
                            null,
                            null,
                            true
                    );
                    Runnable task = registry.createTask(
                            app.getVimeoCacheStore(),
                            callback, app.getVimeoFavourites());
                    runInBackground(task);
                }
            }
        }
    }

    /**
     * Every call creates its own single-thread executor, so a YouTube load and a Vimeo load run on
     * separate threads at the same time.
     */
    private static void runInBackground(final Runnable task) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(task);
        // the worker thread ends once the submitted task has run
        executor.shutdown();
    }
}
