/*
 * Shows the home screen as compact cards driven by a byte array of item types. Types 7 and 8 get
 * the connected-device and now-playing holders. Every other type gets a generic feature card whose
 * title, subtitle, colour and icon are picked from the raw byte at bind time. Media counts come
 * from the app's home state, the USB device count from the device profile and the DLNA count from
 * the app. release() clears the context-bound references and update() restores them; in between,
 * createHolder returns null and bindHolder does nothing.
 */
package com.brivevio.tvlink.home.adapter2;

import android.content.Context;
import android.content.res.Resources;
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
import com.brivevio.tvlink.home.card.ConnectedDeviceHolder;
import com.brivevio.tvlink.home.card.FeatureViewHolder;
import com.brivevio.tvlink.home.card.NowPlayingHolder;
import com.brivevio.tvlink.home.listitems.FeatureCardViewHolder;
import com.brivevio.tvlink.usb.USBBrowserActivity;
import com.brivevio.tvlink.util.LayoutUtils;
import com.brivevio.tvlink.util.ViewHelper;

/**
 *
 * RecyclerView Adapter for holding elements on the home screen
 *
 */
public final class HomeItemAdapter extends RecyclerView.Adapter {

    private LayoutInflater inflater;
    /**
     * Raw item type bytes, shared in meaning with HomeFeedAdapter. getItemViewType maps them to
     * holder kinds 0 to 2, while the feature card switch reads the bytes themselves.
     */
    private final byte[] itemTypes;
    /**
     * Computed once, in the constructor, from its resources, and handed to every feature card.
     * update() does not recompute it.
     */
    private final int cornerRadius;
    private Resources resources;
    private ExtendedApp app;
    final private ExtendedApp.AnimationConfig animationConfig;
    private BaseHomeFragment.HomeFragmentListener callback;
    /**
     * Supplies the USB browser entries for the type-13 count and is passed to the connected-device
     * holder. It survives release().
     */
    final private NetworkUtils.DeviceProfile usbConnection;
    private Context context;

    public HomeItemAdapter(
            final Context context,
            final ExtendedApp app,
            final NetworkUtils.DeviceProfile usbConnection,
            final LayoutInflater inflater,
            final byte[] itemTypes,
            final Resources resources,
            final ExtendedApp.AnimationConfig animationConfig,
            final BaseHomeFragment.HomeFragmentListener callback) {
        super();
        this.app = app;
        this.context = context;
        this.usbConnection = usbConnection;
        this.inflater = inflater;
        this.itemTypes = itemTypes;
        this.resources = resources;
        this.animationConfig = animationConfig;
        this.callback = callback;
        // The radius comes from 2 passed through LayoutUtils.dpToPxRes with the constructor's
        // resources.
        this.cornerRadius = LayoutUtils.dpToPxRes(resources, 2);
    }

    /**
     *
     * Drop the references held by the adapter
     */
    public void release() {
        // Clears only what update() can restore. Until update() is called, createHolder returns
        // null and bindHolder returns without binding. itemTypes, usbConnection and animationConfig
        // are kept.
        inflater = null;
        resources = null;
        callback = null;
        context = null;
        app = null;
    }

    /**
     * Reattaches the references dropped by release(). The item list and cornerRadius stay as they
     * were built.
     */
    public void update(final Context context,
                       final ExtendedApp app,
                       final LayoutInflater inflater,
                       final Resources resources,
                       final BaseHomeFragment.HomeFragmentListener callback) {
        this.app = app;
        this.inflater = inflater;
        this.resources = resources;
        this.callback = callback;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return itemTypes != null ? itemTypes.length : 0;
    }

    @Override
    public int getItemViewType(int position) {
        if (itemTypes != null && position >= 0 && position < itemTypes.length) {
            // connected device (7) and now playing (8) items use their own holders
            if (itemTypes[position] == 7 ||
                    itemTypes[position] == 8) {

                // Type 7 becomes view type 1 and type 8 becomes view type 2; every other byte, and
                // any out-of-range position, becomes 0. For example, itemTypes {0, 7, 8} gives
                // view types 0, 1, 2.
                return itemTypes[position] == 7 ? 1 : 2;

            } else {

                return 0; // default

            }

        }
        return 0;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public FeatureViewHolder createHolder(final ViewGroup parent, final int viewType) {
        FeatureViewHolder holder = null;
        // The inflater is null after release(), so no holder is built and null is returned.
        if (inflater != null) {
            switch (viewType) {
                case 0: {
                    View v = inflater.inflate(R.layout.home_feature_view_holder, parent, false);
                    holder = new FeatureCardViewHolder(v);
                    break;
                }
                case 1: {
                    View v = inflater.inflate(R.layout.home_feature_connected_device_view_holder, parent, false);
                    holder = new ConnectedDeviceHolder(v, animationConfig);
                    break;
                }
                case 2: {
                    View v = inflater.inflate(R.layout.home_feature_now_playing_view_holder, parent, false);
                    holder = new NowPlayingHolder(v, animationConfig);
                    break;
                }
            }
        }
        return holder;
    }

    @Override
    public void onViewRecycled(final RecyclerView.ViewHolder holder) {
        // The cast relies on createHolder producing only FeatureViewHolder subclasses.
        recycleHolder((FeatureViewHolder) holder);
    }

    public void recycleHolder(final FeatureViewHolder holder) {
        if (holder != null) {
            holder.destroy();
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((FeatureViewHolder) holder, position);
    }

    public void bindHolder(final FeatureViewHolder holder, final int position) {
        if (holder != null) {
            // After release() the resources are null, so binding is skipped until update()
            // supplies them again.
            if (resources == null || itemTypes == null) {
                // return, resources not yet available
                return;
            }
            // switching inside same adapter for different view holders
            int viewType = getItemViewType(position);

            if (viewType == 0) {
                // feature card
                FeatureCardViewHolder cardHolder = (FeatureCardViewHolder) holder;
                // get home counts
                HomeFragment.HomeState homeItem = app.getHomeState();
                if (homeItem == null) {
                    // When the app has no home state yet, a freshly constructed HomeState supplies
                    // the counts instead.
                    homeItem = new HomeFragment.HomeState();
                }
                String leadingText = null, trailingText = null;
                // These defaults stay in effect for any type not matched below.
                int primaryColor = R.color.primary_blue_grey, drawable = 0;
                // The switch uses the raw byte, not the view type. Types 7 and 8 never arrive
                // here, and other unlisted bytes leave leadingText null.
                switch (itemTypes[position]) {
                    case 0: {
                        leadingText = resources.getString(R.string.video_ucf);
                        // The count is converted to a string and substituted into the count_videos
                        // format resource.
                        trailingText = resources.getString(R.string.count_videos, Integer.toString(homeItem.videoCount));
                        primaryColor = R.color.primary_black;
                        drawable = R.drawable.video_large;
                        break;
                    }
                    case 1: {
                        leadingText = resources.getString(R.string.home_item_music);
                        trailingText = resources.getString(R.string.count_songs, Integer.toString(homeItem.musicCount));
                        primaryColor = R.color.primary_blue;
                        drawable = R.drawable.audio;
                        break;
                    }
                    case 2: {
                        leadingText = resources.getString(R.string.home_item_tv);
                        trailingText = resources.getString(R.string.home_item_tv_des);
                        primaryColor = R.color.primary_green;
                        drawable = R.drawable.source_tv;
                        break;
                    }
                    case 3: {
                        leadingText = resources.getString(R.string.home_item_youtube);
                        trailingText = resources.getString(R.string.home_item_youtube_des);
                        primaryColor = R.color.primary_red;
                        drawable = R.drawable.youtube;
                        break;
                    }
                    case 4: {
                        leadingText = resources.getString(R.string.home_item_vimeo);
                        trailingText = resources.getString(R.string.home_item_vimeo_des);
                        primaryColor = R.color.primary_vimeo;
                        drawable = R.drawable.vimeo;
                        break;
                    }
                    case 5: {
                        leadingText = resources.getString(R.string.home_item_cloud);
                        trailingText = resources.getString(R.string.home_item_cloud_des);
                        primaryColor = R.color.primary_light_blue;
                        drawable = R.drawable.cloud;
                        break;
                    }
                    case 6: {
                        leadingText = resources.getString(R.string.home_item_gallery);
                        trailingText = resources.getString(R.string.count_images, Integer.toString(homeItem.galleryCount));
                        primaryColor = R.color.primary_cyan;
                        drawable = R.drawable.image;
                        break;
                    }
                    case 9: {
                        leadingText = resources.getString(R.string.settings);
                        trailingText = resources.getString(R.string.home_item_settings_des);
                        primaryColor = R.color.primary_deep_grey;
                        drawable = R.drawable.settings;
                        break;
                    }
                    case 12: {
                        leadingText = resources.getString(R.string.home_item_camera);
                        trailingText = resources.getString(R.string.home_item_camera_des);
                        primaryColor = R.color.primary_deep_orange;
                        drawable = R.drawable.camera_large;
                        break;
                    }
                    case 10: {
                        leadingText = resources.getString(R.string.home_item_maps);
                        trailingText = resources.getString(R.string.home_item_maps_des);
                        primaryColor = R.color.primary_light_green;
                        drawable = R.drawable.maps_large;
                        break;
                    }
                    case 13: {
                        leadingText = resources.getString(R.string.home_item_usb);
                        USBBrowserActivity.UsbDevice[] devices = null;
                        if (usbConnection != null) {
                            devices = usbConnection.browserEntries;
                        }
                        // The count falls to 0 when either the device profile or its entry list is
                        // null. For example, three entries give the count 3.
                        trailingText = resources.getString(R.string.count_devices_available,
                                Integer.toString(devices != null ? devices.length : 0));
                        primaryColor = R.color.primary_blue_grey;
                        drawable = R.drawable.usb;
                        break;
                    }
                    case 14: {
                        leadingText = resources.getString(R.string.home_item_dlna);
                        // The DLNA count is taken from the app's current device array, with null
                        // counted as 0.
                        DlnaBrowseHelper.DeviceInfo[] devices = app.getDlnaItems();
                        trailingText = resources.getString(R.string.count_devices_available,
                                Integer.toString(devices != null ? devices.length : 0));
                        primaryColor = R.color.primary_grey;
                        drawable = R.drawable.network;
                        break;
                    }
                    case 11: {
                        leadingText = resources.getString(R.string.home_item_slideshow);
                        trailingText = resources.getString(R.string.home_item_slideshow_new);
                        primaryColor = R.color.primary_teal;
                        drawable = R.drawable.slideshow_large;
                        break;
                    }
                    case 15: {
                        // The licence card sets no subtitle. Both its title and icon switch on the
                        // licence state, and a null app counts as unlicensed.
                        boolean licensed = app != null ? app.isLicensed() : false;
                        leadingText = resources.getString(licensed ? R.string.licensed_user : R.string.purchase_license);
                        primaryColor = R.color.primary_orange;
                        drawable = licensed ? R.drawable.like : R.drawable.purchase;
                        break;
                    }
                }
                // When no case matched, populate is not called and the card is left as it is.
                if (leadingText != null) {
                    final int color = ViewHelper.getColorCompat(resources, primaryColor);
                    // A gradient of three identical colours fills the card with one flat colour.
                    final int[] gradient = new int[] {color, color, color};
                    // Besides the content, the card receives the shared corner radius, the raw
                    // item type byte and the fragment callback.
                    cardHolder.populate(cornerRadius, itemTypes[position], drawable, gradient, leadingText, trailingText, callback);
                }
            } else if (viewType == 1) {
                // connected device holder
                ConnectedDeviceHolder cdh = (ConnectedDeviceHolder) holder;
                // Unlike the feature cards, the connected-device holder binds directly from the
                // device profile and the callback.
                cdh.bind(resources, usbConnection, callback);

            } else if (viewType == 2) {
                // now playing holder
                NowPlayingHolder nowPlaying = (NowPlayingHolder) holder;
                // bind returns a progress callback, or null when nothing needs registering.
                NowPlayingHolder.ProgressCallback progressCallback = nowPlaying.bind(context, callback, resources, app);
                // register the started callback if needed
                if (callback != null && progressCallback != null) {
                    // The progress callback is registered with the fragment listener only when
                    // both the listener and the callback exist.
                    callback.onProgressCallback(progressCallback);
                }
            }
        }
    }
}
