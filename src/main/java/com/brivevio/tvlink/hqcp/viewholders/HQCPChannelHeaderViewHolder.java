/*
 * Fills a channel header row with a banner, a round channel icon, the title, the subscriber count
 * and a subscribe toggle button, and keeps the button's label and icon matched to the subscription
 * state. bindData reads the starting state from the application's stored values keyed by the
 * channel id, keeps the context and listener, and attaches the button's click listener. A click
 * flips the state only when the listener accepts the toggle. destroy clears the context and
 * listener so later clicks do nothing, and bindInvalidDataSet hides the whole row.
 */
package com.brivevio.tvlink.hqcp.viewholders;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.hqcp.model.JsonMapper;
import com.brivevio.tvlink.ui.CircleImageView;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.util.LayoutUtils;
import com.brivevio.tvlink.viewholders.BaseViewHolder;

/**
 * ViewHolder responsible for the channel header
 */
public class HQCPChannelHeaderViewHolder extends BaseViewHolder  {

    private final View viewRoot;
    private final ImageView banner, subscribeIcon;
    private final CircleImageView channelThumb;
    private final TextView channelName, subscriberCount, subscribeText;
    private final RelativeLayout subscribeButton;
    private final RelativeLayout headerDetails;
    /**
     * Fixed at construction; when true and a non-empty tablet banner exists, that banner is used
     * instead of the mobile one.
     */
    private final boolean isTablet;
    /**
     * Drawable ids for the button icon in each state; a value of 0 means the icon is left
     * unchanged when switching to that state.
     */
    private final int subscribeDR;
    private final int unsubscribeDR;
    private Context context;
    private HeaderViewHolderEventListener eventListener;
    /**
     * Local copy of the subscription state, read from stored values in bindData and flipped on
     * each accepted click; nothing here writes it back to storage.
     */
    private boolean isSubscribed;

    @Override
    public boolean useRipple() {
        return false;
    }

    /**
     * Looks up every child view once; bindData checks headerDetails and channelThumb for null, so
     * a layout may omit those two, while the other views are used without checks.
     */
    public HQCPChannelHeaderViewHolder(View viewIn, boolean isTablet, int subscribeDR, int unsubscribeDR) {
        super(viewIn);
        this.viewRoot = viewIn;
        this.isTablet = isTablet;
        this.subscribeDR = subscribeDR;
        this.unsubscribeDR = unsubscribeDR;

        this.banner = (ImageView) this.viewRoot.findViewById(R.id.hqcp_header_summary_banner);
        this.channelThumb = (CircleImageView) this.viewRoot.findViewById(R.id.hqcp_header_summary_channel_thumb);
        this.channelName = (TextView) this.viewRoot.findViewById(R.id.hqcp_header_summary_channel_name);
        this.subscriberCount = (TextView) this.viewRoot.findViewById(R.id.hqcp_header_summary_subscriber_count);
        this.subscribeButton = (RelativeLayout) this.viewRoot.findViewById(R.id.hqcp_header_summary_subscribe_button);
        this.subscribeIcon = (ImageView) this.viewRoot.findViewById(R.id.hqcp_header_summary_subscribe_button_icon);
        this.subscribeText = (TextView) this.viewRoot.findViewById(R.id.hqcp_header_summary_subscribe_button_text);

        this.headerDetails = (RelativeLayout) this.viewRoot.findViewById(R.id.hqcp_header_summary_details);
    }

    public void bindData(Context context, JsonMapper.ChannelInfo info, ImageLoader imageLoader, HeaderViewHolderEventListener listener) {
        this.context = context;
        this.eventListener = listener;
        // The channel counts as subscribed when the application holds a stored value under its id;
        // the cast requires the application context to be an ExtendedApp.
        this.isSubscribed = ((ExtendedApp) context.getApplicationContext()).hasStoredValue(info.id);

        Resources r = context.getResources();

        int padding;
        String imagePath;

        // Example: on a tablet with an empty tabletBanner the mobile banner is used, and on a
        // phone the tablet banner is ignored even when set.
        if (isTablet && info.tabletBanner != null && info.tabletBanner.length() > 0) {
            imagePath = info.tabletBanner;
        } else {
            imagePath = info.mobileBanner;
        }

        // 32 dp converted to pixels for the device density, used for each side of the details
        // block.
        padding = LayoutUtils.dpToPxRes(r, 32);

        if (imagePath != null && imagePath.length() > 0) {
            this.banner.setVisibility(View.VISIBLE);
            imageLoader.DisplayImage(imagePath, this.banner, false);

            if (headerDetails != null) {
                headerDetails.setPadding(padding, padding, padding, padding);
            }
        } else {
            this.banner.setVisibility(View.GONE);

            // Without a banner the top padding is doubled to 64 dp, while the other three sides
            // stay at 32 dp.
            if (headerDetails != null) {
                headerDetails.setPadding(padding, (padding * 2), padding, padding);
            }
        }
        
        if (channelThumb != null) {
            if (info.channelIconHD != null && info.channelIconHD.length() > 0) {
                this.channelThumb.setVisibility(View.VISIBLE);
                imageLoader.DisplayImage(info.channelIconHD, this.channelThumb, false);
            } else {
                this.channelThumb.setVisibility(View.GONE);
            }
        } 

        this.channelName.setText((info.title != null) ? info.title : "");
        this.subscriberCount.setText((info.subscriberCount != null) ? info.subscriberCount : "");
        // The label names the action a click will perform, so a subscribed channel shows the
        // unsubscribe text.
        this.subscribeText.setText(r.getString((this.isSubscribed) ? R.string.unsubscribe : R.string.subscribe));

        int icon = (this.isSubscribed) ? this.unsubscribeDR : this.subscribeDR;

        if (icon != 0) {
            this.subscribeIcon.setImageResource(icon);
        }

        // The same listener instance is set on each bind; it reads the current fields when the
        // click happens.
        this.subscribeButton.setOnClickListener(this.subscribeClick);

        // Re-shows a row that bindInvalidDataSet set to GONE once it is bound with valid data
        // again.
        if (this.viewRoot.getVisibility() != View.VISIBLE) {
            this.viewRoot.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setInitialDisplay(int adapterPosition) {
        /* do nothing on load */
    }

    @Override
    public void destroy() {
        // With these cleared, the subscribe click does nothing until bindData runs again.
        this.context = null;
        this.eventListener = null;
    }

    @Override
    public void bindInvalidDataSet() {
        if (this.viewRoot != null) {
            this.viewRoot.setVisibility(View.GONE);
        }
    }

    /**
     * channel subscribe button listener
     */
    private final View.OnClickListener subscribeClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (eventListener != null && context != null) {
                if (eventListener.onSubscriptionToggle()) {
                    isSubscribed = !isSubscribed;
                    subscribeText.setText(context.getResources().getString((isSubscribed) ? R.string.unsubscribe : R.string.subscribe));

                    // update button icon if necessary
                    int icon = (isSubscribed) ? unsubscribeDR : subscribeDR;

                    if (icon != 0) {
                        subscribeIcon.setImageResource(icon);
                    }
                }
            }
        }
    };
}
