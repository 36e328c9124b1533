/*
 * Binds a home-screen card that summarizes attached USB devices. It shows a device count and up to
 * three device rows, each with a coloured letter thumbnail and the device path as its title.
 * bindDevices stores the device array and the listener. The click listeners later read both, so
 * clicks do nothing until a bind has supplied a listener. Tapping a row sends the path of the
 * device at that row's RefTag position to the listener. Tapping the card or its icon sends action
 * code 13.
 */
package com.brivevio.tvlink.home.card;

import android.content.res.Resources;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.home.base.BaseHomeFragment;
import com.brivevio.tvlink.usb.USBBrowserActivity;
import com.brivevio.tvlink.util.LayoutUtils;
import com.brivevio.tvlink.util.ThumbnailCache;
import com.brivevio.tvlink.util.ViewHelper;
import com.brivevio.tvlink.viewholders.BaseViewHolder;

public class UsbCardHolder extends FeatureViewHolder {
    private final CardView card;
    private final FloatingActionButton icon;
    private final FloatingActionButton firstThumb;
    private final FloatingActionButton secondThumb;
    private final FloatingActionButton thirdThumb;
    private final TextView browseButton;
    private final TextView secondary;
    private final TextView firstThumbText;
    private final TextView secondThumbText;
    private final TextView thirdThumbText;
    private final TextView firstItemTitle;
    private final TextView secondItemTitle;
    private final TextView thirdItemTitle;
    private final RelativeLayout firstItemContainer;
    private final RelativeLayout secondItemContainer;
    private final RelativeLayout thirdItemContainer;
    /**
     * Holds the array from the last bind. itemClickListener indexes it by RefTag position, and
     * while it is null every row click is ignored.
     */
    private USBBrowserActivity.UsbDevice[] devices;
    private BaseHomeFragment.HomeFragmentListener listener;

    public UsbCardHolder(View view) {
        super(view);

        card = (CardView) view;
        icon = (FloatingActionButton) view.findViewById(R.id.home_feature_usb_icon);
        firstThumb = (FloatingActionButton) view.findViewById(R.id.home_feature_usb_first_item_thumb);
        secondThumb = (FloatingActionButton) view.findViewById(R.id.home_feature_usb_second_item_thumb);
        thirdThumb = (FloatingActionButton) view.findViewById(R.id.home_feature_usb_third_item_thumb);
        secondary = (TextView) view.findViewById(R.id.home_feature_usb_secondary);
        firstThumbText = (TextView) view.findViewById(R.id.home_feature_usb_first_item_thumb_text);
        secondThumbText = (TextView) view.findViewById(R.id.home_feature_usb_second_item_thumb_text);
        thirdThumbText = (TextView) view.findViewById(R.id.home_feature_usb_third_item_thumb_text);
        firstItemTitle = (TextView) view.findViewById(R.id.home_feature_usb_first_item_title);
        secondItemTitle = (TextView) view.findViewById(R.id.home_feature_usb_second_item_title);
        thirdItemTitle = (TextView) view.findViewById(R.id.home_feature_usb_third_item_title);
        firstItemContainer = (RelativeLayout) view.findViewById(R.id.home_feature_usb_first_item_container);
        secondItemContainer = (RelativeLayout) view.findViewById(R.id.home_feature_usb_second_item_container);
        thirdItemContainer = (RelativeLayout) view.findViewById(R.id.home_feature_usb_third_item_container);
        browseButton = (TextView) view.findViewById(R.id.home_feature_usb_browse_button);
    }

    /**
     * Shared by the whole card and the header icon. It does nothing while no listener has been
     * bound.
     */
    private final View.OnClickListener iconClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v != null && listener != null) {
                listener.onAction((byte) 13);
            }
        }
    };

    /**
     * The RefTag position is set on each row container by bindDevices. The bounds check against
     * the current array means a tag left over from a longer, earlier list is ignored rather than
     * indexing past the end.
     */
    private final View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v != null && listener != null) {
                Object tag = v.getTag();
                if (tag != null && tag instanceof BaseViewHolder.RefTag) {
                    BaseViewHolder.RefTag rTag = (BaseViewHolder.RefTag) tag;
                    if (devices != null && rTag.pos >= 0 && rTag.pos < devices.length) {
                        // Only the device path reaches the listener, not the device object.
                        listener.onUsbDeviceSelected(devices[rTag.pos].path);
                    }
                }
            }
        }
    };

    public void bindDevices(final Resources resources, final USBBrowserActivity.UsbDevice[] devices,
                            final BaseHomeFragment.HomeFragmentListener listener) {
        // With a null card or null resources the call does nothing, so the devices and listener
        // from any earlier bind stay in effect.
        if (this.card != null && resources != null) {
            this.devices = devices;
            this.listener = listener;

            ViewHelper.styleCard(this.card,
                    LayoutUtils.dpToPxRes(resources, 2),
                    ViewHelper.getColorCompat(resources, R.color.full_white), 2f);

            card.setOnClickListener(iconClickListener);

            // A null array counts as zero devices, which gives the "none" branch below and a count
            // of 0 in the secondary text.
            int deviceCount = (devices != null ? devices.length : 0);
            secondary.setText(resources.getString(R.string.count_devices_available, deviceCount));

            if (icon != null) {
                int color = ViewHelper.getColorCompat(resources, R.color.primary_blue_grey);
                ViewHelper.styleButton(icon, new int[]{color, color, color}, null, iconClickListener);
            }

            // Rows are filled in order, and each later row is reached only if the entry before it
            // is non-null. For example, with two devices rows one and two are shown, row two gets
            // isLast and the 16dp bottom margin, and row three is hidden.
            if (deviceCount > 0) {
                browseButton.setVisibility(View.VISIBLE);
                firstItemContainer.setVisibility(View.VISIBLE);
                firstItemContainer.setTag(new BaseViewHolder.RefTag(0, 0));
                firstItemContainer.setOnClickListener(itemClickListener);

                // If devices[0] is null, the first row stays visible but unfilled, and the
                // visibility of the second and third rows is left as it was.
                if (devices[0] != null) {
                    bindDeviceItem(resources, devices[0], firstItemContainer, firstThumb, firstThumbText, firstItemTitle,
                            deviceCount == 1, new BaseViewHolder.RefTag(0, 0), itemClickListener);

                    if (devices.length > 1) {
                        secondItemContainer.setVisibility(View.VISIBLE);
                        secondItemContainer.setTag(new BaseViewHolder.RefTag(1, 0));
                        secondItemContainer.setOnClickListener(itemClickListener);

                        if (devices[1] != null) {
                            bindDeviceItem(resources, devices[1], secondItemContainer, secondThumb, secondThumbText, secondItemTitle,
                                    deviceCount == 2, new BaseViewHolder.RefTag(1, 0), itemClickListener);

                            if (devices.length > 2) {
                                thirdItemContainer.setVisibility(View.VISIBLE);
                                thirdItemContainer.setTag(new BaseViewHolder.RefTag(2, 0));
                                thirdItemContainer.setOnClickListener(itemClickListener);

                                if (devices[2] != null) {
                                    // The third row is always passed isLast true, because no more
                                    // than three rows exist.
                                    bindDeviceItem(resources, devices[2], thirdItemContainer, thirdThumb, thirdThumbText, thirdItemTitle,
                                            true, new BaseViewHolder.RefTag(2, 0), itemClickListener);
                                }
                            } else {
                                thirdItemContainer.setVisibility(View.GONE);
                            }
                        }
                    } else {
                        secondItemContainer.setVisibility(View.GONE);
                        thirdItemContainer.setVisibility(View.GONE);
                    }
                }
            } else {
                firstItemContainer.setVisibility(View.GONE);
                secondItemContainer.setVisibility(View.GONE);
                thirdItemContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Styles one device row: the thumb colour comes from the name's first letter, the thumb shows
     * that letter in upper case, and the title shows the full name. The RefTag and click listener
     * are passed through to the thumb button's styling. If any argument is null, nothing is
     * changed.
     */
    private void bindDeviceItem(Resources resources, USBBrowserActivity.UsbDevice device,
                                       RelativeLayout container, FloatingActionButton thumb,
                                       TextView thumbText, TextView title, boolean isLast,
                                       BaseViewHolder.RefTag refTag, View.OnClickListener listener) {

        if (resources != null && device != null && container != null && thumb != null && thumbText != null && title != null) {
            // A null or empty path is shown as "?", so deviceName is never empty below.
            String deviceName = (device.path != null && device.path.length() > 0 ? device.path : "?");

            // Thumb colour is picked from the device name's first letter
            ThumbnailCache.ColorScheme scheme = ThumbnailCache.paletteFor(resources,
                    ThumbnailCache.groupForLetter(deviceName));

            ViewHelper.styleButton(thumb, new int[]{scheme.primaryColor, scheme.primaryColor, scheme.primaryColor}, refTag, listener);

            // Because deviceName always has at least one character, the substring yields its first
            // letter. For a path "/mnt/usb" the thumb shows "/", and for "?" it shows "?".
            String thumbTextStr = "U";

            try {
                thumbTextStr = deviceName.substring(0, 1).toUpperCase();
            } catch (Exception ignored) {}

            thumbText.setText(thumbTextStr);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)container.getLayoutParams();
            if (params != null) {
                // Resetting the margin to 0 on non-last rows matters when a recycled view's row
                // was last in an earlier bind.
                params.bottomMargin = (isLast ? LayoutUtils.dpToPxRes(resources, 16) : 0);
                container.setLayoutParams(params);
            }

            title.setText(deviceName);
        }
    }

    @Override
    public void setInitialDisplay(int displayDestination) {}

    @Override
    public void bindInvalidDataSet() {}

    @Override
    public boolean useRipple() {
        return true;
    }

    @Override
    public void destroy() {}
}
