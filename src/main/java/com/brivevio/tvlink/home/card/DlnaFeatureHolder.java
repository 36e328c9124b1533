package com.brivevio.tvlink.home.card;

import android.content.res.Resources;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.dlna.DlnaBrowseHelper.DeviceInfo;
import com.brivevio.tvlink.home.base.BaseHomeFragment.HomeFragmentListener;
import com.brivevio.tvlink.ui.CircleImageView;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.util.LayoutUtils;
import com.brivevio.tvlink.util.ViewHelper;
import com.brivevio.tvlink.viewholders.BaseViewHolder;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Card holder object responsible for showing
 * the DLNA devices that are available in the
 * main feed.
 */
public class DlnaFeatureHolder extends FeatureViewHolder {

    /** listener used to report device availability changes */
    public interface DlnaDeviceListener {
        /**
         * Called when a device is discovered
         *
         * @param device device information object
         */
        void onDeviceAdded(final DeviceInfo device);

        /**
         * Called when a device is removed/lost
         *
         * @param device device information object
         */
        void onDeviceRemoved(final DeviceInfo device);
    }

    /** main card for this view holder */
    private final CardView card;
    /** base fragment callback */
    private HomeFragmentListener callback;
    /** list of devices available */
    private final ArrayList<DeviceInfo> devices = new ArrayList<>();
    /** device discovery listener returned from bind */
    private final DlnaDeviceListener deviceListener = new DlnaDeviceListener() {
        @Override
        public void onDeviceAdded(DeviceInfo device) {
            // Both events go through methods that lock the device list, so this listener can be
            // held and called after bind has returned.
            DlnaFeatureHolder.this.addDevice(device);
        }

        @Override
        public void onDeviceRemoved(DeviceInfo device) {
            DlnaFeatureHolder.this.removeDevice(device);
        }
    };
    /** dlna header floating button */
    private final FloatingActionButton icon;
    /** counter header text */
    private final TextView headerText;
    /** item one thumbnail */
    private final CircleImageView firstThumb;
    /** item two thumbnail */
    private final CircleImageView secondThumb;
    /** item three thumbnail */
    private final CircleImageView thirdThumb;
    /** item one title */
    private final TextView firstTitle;
    /** item two title */
    private final TextView secondTitle;
    /** item three title */
    private final TextView thirdTitle;
    /** first item container */
    private final RelativeLayout firstContainer;
    /** second item container */
    private final RelativeLayout secondContainer;
    /** third item container */
    private final RelativeLayout thirdContainer;
    /** browse server button */
    private final TextView browseButton;
    /** android resources for current application */
    private Resources resources;
    /** active image loader reference */
    private ImageLoader imageLoader;
    /** click listener for the header card */
    private final OnClickListener headerClickListener = new OnClickListener() {
        @Override
        public void onClick(final View view) {
            // The card, the header button and the header all share this listener and report the
            // same code.
            if(view != null && DlnaFeatureHolder.this.callback != null) {
                DlnaFeatureHolder.this.callback.onAction((byte) 14);
            }
        }
    };
    /** click listener for the three devices */
    private final OnClickListener itemClickListener = new OnClickListener() {
        @Override
        public void onClick(final View view) {
            if(view != null && DlnaFeatureHolder.this.callback != null) {
                // Each visible row carries a RefTag whose pos is its slot, 0 to 2, set in refresh.
                final Object obj = view.getTag();
                if(obj != null && obj instanceof BaseViewHolder.RefTag) {
                    final BaseViewHolder.RefTag tag = (BaseViewHolder.RefTag)obj;
                    // The slot is checked against the list as it is at click time. Devices may
                    // have been removed since the tag was set, and an out-of-range slot is
                    // ignored.
                    if(DlnaFeatureHolder.this.devices != null && tag.pos >= 0 && tag.pos < DlnaFeatureHolder.this.devices.size()) {
                        // The device's udn is what gets searched for, not its display name.
                        DlnaFeatureHolder.this.callback.onDlnaHostSelected(DlnaFeatureHolder.this.devices.get(tag.pos).id);
                    }
                }
            }
        }
    };

    /**
     * Generates a new DlnaFeatureHolder object
     *
     * @param view layout
     */
    public DlnaFeatureHolder(final View view) {
        super(view);
        // objects
        this.card = (CardView)view;
        this.icon = (FloatingActionButton)view.findViewById(R.id.home_feature_dlna_header_icon);
        this.headerText = (TextView)view.findViewById(R.id.home_feature_dlna_header_secondary);
        this.firstThumb = (CircleImageView)view.findViewById(R.id.home_feature_dlna_first_item_thumb);
        this.secondThumb = (CircleImageView)view.findViewById(R.id.home_feature_dlna_second_item_thumb);
        this.thirdThumb = (CircleImageView)view.findViewById(R.id.home_feature_dlna_third_item_thumb);
        this.firstTitle = (TextView)view.findViewById(R.id.home_feature_dlna_first_item_title);
        this.secondTitle = (TextView)view.findViewById(R.id.home_feature_dlna_second_item_title);
        this.thirdTitle = (TextView)view.findViewById(R.id.home_feature_dlna_third_item_title);
        this.firstContainer = (RelativeLayout)view.findViewById(R.id.home_feature_dlna_first_item_container);
        this.secondContainer = (RelativeLayout)view.findViewById(R.id.home_feature_dlna_second_item_container);
        this.thirdContainer = (RelativeLayout)view.findViewById(R.id.home_feature_dlna_third_item_container);
        this.browseButton = (TextView)view.findViewById(R.id.home_feature_dlna_browse_button);
    }

    @Override
    public boolean useRipple() {
        return true;
    }

    @Override
    public void setInitialDisplay(int width) {
        // not needed for this view
    }

    @Override
    public void bindInvalidDataSet() {
        // data set should not be invalid currently
    }

    /**
     * Bind method - displays and applies click
     * listener to the card and icon image.
     *
     * @param loader image loader used to display the device icons
     * @param res Android resources
     * @param deviceArray array of devices currently determined to be available
     * @param callback base fragment callback
     * @return device listener used to report changes in availability
     */
    public DlnaDeviceListener bind(final ImageLoader loader, final Resources res, final DeviceInfo[] deviceArray,
                                   final HomeFragmentListener callback) {
        // Card, list, array, resources and loader must all be non-null, or nothing is drawn. The
        // listener is still returned either way.
        if(this.card != null && this.devices != null && deviceArray != null && res != null && loader != null) {
            this.imageLoader = loader;
            // set header icon if available
            if(this.icon != null) {
                final int color = ViewHelper.getColorCompat(res, R.color.primary_grey);
                ViewHelper.styleButton(this.icon, new int[]{ color, color, color}, null, this.headerClickListener);
            }
            // replace the current device list with the given devices
            this.devices.clear();
            // Existing entries are always dropped first, so an empty array leaves an empty list
            // and the "no items" layout.
            if(deviceArray.length > 0) {
                Collections.addAll(this.devices, deviceArray);
            }
            this.callback = callback;
            // Until a bind gets this far, resources stays null. refresh and bindItem then draw
            // nothing, though the listener still adds and removes devices.
            this.resources = res;
            // setting card styles and click listener
            ViewHelper.styleCard(this.card, LayoutUtils.dpToPxRes(
                    res, 2),
                    ViewHelper.getColorCompat(res, R.color.full_white), 2.0f);
            this.card.setOnClickListener(this.headerClickListener);
            // The card is redrawn from the new list right away, not on the next device event.
            this.refresh();
        }
        // The same listener object is returned on every call, whatever the guard decided.
        return this.deviceListener;
    }

    /**
     * Called by the device listener - will just add the
     * device to the list and update the list.
     *
     * @param device device discovered
     */
    private void addDevice(final DeviceInfo device) {
        if(this.devices != null && device != null) {
            synchronized (this.devices) {
                // Duplicates are skipped by contains, which relies on DeviceInfo.equals. Only a
                // real change triggers a redraw.
                if(!this.devices.contains(device)) {
                    this.devices.add(device);
                    // refresh takes the same lock again, which Java allows for the thread already
                    // holding it.
                    this.refresh();
                }
            }
        }
    }

    /**
     * Device removed from discovered list
     *
     * @param device device no longer available
     */
    private void removeDevice(final DeviceInfo device) {
        if(this.devices != null && device != null) {
            synchronized (this.devices) {
                // Removing a device that is not in the list is a no-op and causes no redraw.
                if(this.devices.contains(device)) {
                    this.devices.remove(device);
                    this.refresh();
                }
            }
        }
    }

    /**
     * Updates the counter and the displayed
     * items from the device list.
     */
    private void refresh() {
        if(this.resources != null && this.devices != null) {
            synchronized (this.devices) {
                // The counter uses the full list size, even though at most three rows are shown:
                // five devices show a count of 5 with three rows.
                final int items = this.devices.size();
                // updating counter
                this.headerText.setText(this.resources.getString(
                                R.string.count_hosts_available,
                                Integer.toString(items)));
                // only the first three items are shown on the list
                if(items > 0) {
                    this.browseButton.setVisibility(View.VISIBLE);
                    // show first item
                    this.firstContainer.setVisibility(View.VISIBLE);
                    // The tag's first value must match the list index passed to bindItem, because
                    // itemClickListener reads it back to pick the device.
                    this.firstContainer.setTag(new BaseViewHolder.RefTag(0, 0));
                    this.firstContainer.setOnClickListener(this.itemClickListener);
                    // lastItem marks the last visible row. With one device that is the first row,
                    // with two the second, and with three or more the third.
                    this.bindItem(this.devices.get(0), this.firstContainer, this.firstThumb, this.firstTitle, items==1);
                    if (items > 1) {
                        // show second item
                        this.secondContainer.setVisibility(View.VISIBLE);
                        this.secondContainer.setTag(new BaseViewHolder.RefTag(1, 0));
                        this.secondContainer.setOnClickListener(this.itemClickListener);
                        this.bindItem(this.devices.get(1), this.secondContainer, this.secondThumb, this.secondTitle, items==2);
                        if (items > 2) {
                            // show third item
                            this.thirdContainer.setVisibility(View.VISIBLE);
                            this.thirdContainer.setTag(new BaseViewHolder.RefTag(2, 0));
                            this.thirdContainer.setOnClickListener(this.itemClickListener);
                            this.bindItem(this.devices.get(2), this.thirdContainer, this.thirdThumb, this.thirdTitle, true);
                        } else {
                            // hide third item
                            this.thirdContainer.setVisibility(View.GONE);
                        }
                    } else {
                        // hide second and third item
                        this.secondContainer.setVisibility(View.GONE);
                        // Rows are hidden with GONE, so they take no space when the list shrinks.
                        this.thirdContainer.setVisibility(View.GONE);
                    }
                } else {
                    // no items detected at this point
                    this.firstContainer.setVisibility(View.GONE);
                    this.secondContainer.setVisibility(View.GONE);
                    // The browse button is not touched here.
                    this.thirdContainer.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Method used to display the devices found
     *
     * @param info device info object to display
     * @param container parent container view associated with each item, used for margin
     * @param image target image view
     * @param title title text object
     * @param lastItem is this the last item or not
     */
    private void bindItem(final DeviceInfo info, final RelativeLayout container,
                          final CircleImageView image, final TextView title,
                          final boolean lastItem) {
        if(this.resources != null && info != null && container != null && title != null) {
            // set title
            if(info.name != null) {
                // A null name leaves whatever title the row already showed.
                title.setText(info.name);
            }
            // set image
            if(info.iconUrl != null && info.iconUrl.length() > 0 && this.imageLoader != null) {
                // Icons are requested at a fixed size of 180 rather than the screen width used by
                // the other cards.
                this.imageLoader.DisplayImage(info.iconUrl, image, 180, false);
            } else {
                // Without a usable icon URL, or without a loader, the thumbnail falls back to a
                // grey background and the network drawable.
                image.setBackgroundColor(ViewHelper.getColorCompat(this.resources, R.color.primary_deep_grey));
                image.setImageResource(R.drawable.network);
            }
            // bottom margin only for the last item
            final RelativeLayout.LayoutParams layoutParams =
                    (RelativeLayout.LayoutParams)container.getLayoutParams();
            if(layoutParams != null) {
                // Only the last visible row gets the 16 dp bottom margin. The other rows are reset
                // to 0, so the margin follows the last row when the list changes size.
                layoutParams.bottomMargin = (lastItem) ?
                        LayoutUtils.dpToPxRes(this.resources, 16) :
                        0;
                container.setLayoutParams(layoutParams);
            }
        }
    }

    @Override
    public void destroy() {
        // clean up images
        if(this.imageLoader != null) {
            // This shuts down the loader from the most recent bind that passed its checks, and
            // does nothing if none did.
            this.imageLoader.shutdown();
        }
    }
}
