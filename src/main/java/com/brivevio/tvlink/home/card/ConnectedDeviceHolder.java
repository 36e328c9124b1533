package com.brivevio.tvlink.home.card;

import android.content.res.Resources;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.connection.protocol.NetworkUtils.DeviceProfile;
import com.brivevio.tvlink.home.base.BaseHomeFragment.HomeFragmentListener;
import com.brivevio.tvlink.ui.Animations;
import com.brivevio.tvlink.util.LayoutUtils;
import com.brivevio.tvlink.util.ViewHelper;

/**
 * View holder object used for the connected
 * device card.
 */
public class ConnectedDeviceHolder extends FeatureViewHolder {

    /** main card for this view holder */
    private final CardView card;
    /** type of device we are talking to */
    private final TextView typeText;
    /** model of the device */
    private final TextView modelText;
    /** name of the device */
    private final TextView nameText;
    /** ip address of the device */
    private final TextView ipText;
    /** version of the device */
    private final TextView versionText;
    /** power off button */
    private final ImageView powerButton;
    /** container that holds the device info */
    private final RelativeLayout infoLayout;
    /** application animation configurations */
    private final ExtendedApp.AnimationConfig settings;
    /** boolean used to track expansion or contraction */
    private boolean expanded = false;
    /** callback for fragment reference */
    private HomeFragmentListener callback;

    @Override
    public boolean useRipple() {
        return true;
    }

    /**
     * Generates a new ConnectedDeviceHolder object
     *
     * @param view layout
     * @param settings application animation configuration
     */
    public ConnectedDeviceHolder(final View view,
                                 final ExtendedApp.AnimationConfig settings) {
        super(view);
        // objects
        this.settings = settings;
        // settings supplies shortAnimTime for toggleInfo, so it must be non-null before the card
        // is first tapped.
        this.card = (CardView)view;
        this.infoLayout = (RelativeLayout)view.findViewById(R.id.home_feature_connected_device_info);
        this.typeText = (TextView)view.findViewById(R.id.home_feature_connected_device_type);
        this.modelText = (TextView)view.findViewById(R.id.home_feature_connected_device_model);
        this.nameText = (TextView)view.findViewById(R.id.home_feature_connected_device_name);
        this.ipText = (TextView)view.findViewById(R.id.home_feature_connected_device_ip);
        this.versionText = (TextView)view.findViewById(R.id.home_feature_connected_device_version);
        this.powerButton = (ImageView)view.findViewById(R.id.home_feature_connected_device_power_off);
    }

    @Override
    public void setInitialDisplay(int width) {
        // not needed for this view
    }

    @Override
    public void bindInvalidDataSet() {
        // no data needed - connected or no device
    }

    /**
     * Bind method - displays and applies click
     * listener to the card and icon image.
     *
     * @param res Android resources
     * @param device current device connected
     * @param callback base fragment callback
     */
    public void bind(final Resources res, final DeviceProfile device,
                     final HomeFragmentListener callback) {
        if(this.card != null) {
            // Clicks before bind or after destroy see a null callback and are ignored.
            this.callback = callback;
            // set styles
            ViewHelper.styleCard(this.card, LayoutUtils.dpToPxRes(
                    res, 2),
                    ViewHelper.getColorCompat(res, R.color.positive_grey), 2.0f);
            // display info
            this.typeText.setText(res.getString((device != null && device.bluRay) ?
                                    R.string.remote_device_samsung_bluray :
                                    R.string.remote_device_samsung_tv));
            // A null device shows the TV type string, and a null device or null field shows an
            // empty string. Every text is rewritten on each bind, so a reused card never keeps the
            // previous device's values.
            this.modelText.setText((device != null && device.ssid != null) ? device.ssid : "");
            this.nameText.setText((device != null && device.detail != null) ? device.detail : "");
            this.ipText.setText((device != null && device.reference != null) ? device.reference : "");
            this.versionText.setText((device != null && device.vendor != null) ? device.vendor : "");
            // apply click listener
            this.powerButton.setOnClickListener(this.powerOffListener);
            // Tapping the card only toggles the info panel; the callback is used only by the power
            // button.
            this.card.setOnClickListener(this.toggleListener);
        }
    }

    /** power off button click listener */
    private final OnClickListener powerOffListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if(ConnectedDeviceHolder.this.callback != null) {
                ConnectedDeviceHolder.this.callback.onPowerOff();
            }
        }
    };

    /** card click listener that toggles the info panel */
    private final OnClickListener toggleListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            ConnectedDeviceHolder.this.toggleInfo();
        }
    };

    /**
     * Animates the info panel open or when already
     * open it will animate it closed.
     */
    private void toggleInfo() {
        // expanded flips as soon as an animation starts, not when it ends, so a second tap during
        // an expand collapses from the current partial height.
        if(this.expanded) {
            Animations.height(this.infoLayout, this.infoLayout.getHeight(), 0, null,
                    this.settings.shortAnimTime, 0, this.settings);
        } else {
            // Measuring with UNSPECIFIED gives the panel's full natural height even while it is
            // collapsed to 0, which getHeight alone would not report.
            this.infoLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            // Expansion always starts from 0, wherever a running collapse had reached.
            Animations.height(this.infoLayout, 0, this.infoLayout.getMeasuredHeight(), null,
                    this.settings.shortAnimTime, this.infoLayout.getMeasuredHeight(), this.settings);
        }
        this.expanded = !this.expanded;
    }

    /**
     * Only the callback is cleared, which disables the power button; the toggle still works after
     * this.
     */
    @Override
    public void destroy() {
        // clean up callback reference
        this.callback = null;
    }
}
