package com.brivevio.tvlink.vimeo.holders2;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.util.LayoutUtils;
import com.brivevio.tvlink.ui.CircleImageView;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.viewholders.BaseViewHolder;
import com.brivevio.tvlink.vimeo.adapter.HqcpListAdapter;
import com.brivevio.tvlink.vimeo.http.VimeoRequest;
import com.brivevio.tvlink.hqcp.model.JsonMapper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds the summary for different channels, groups, and users
 */
public class ChannelHeaderViewHolder extends BaseViewHolder {
    /* full container */
    private final View itemView;

    /* the banner view */
    private final ImageView bannerView;

    /* the channel thumbnail */
    private final CircleImageView thumbView;

    /* the channel name */
    private final TextView nameView;

    /* descriptive information about the channel */
    private final TextView descriptionView;

    /* subscriber count */
    private final TextView subscriberCountView;

    /* container for the subscribe button */
    private final RelativeLayout subscribeButton;

    /* the subscribe icon */
    private final ImageView subscribeIcon;

    /* the subscribe text */
    private final TextView subscribeText;

    /* container for all detailed information */
    private final RelativeLayout detailsView;

    /* channel's context */
    private Context context;

    /* action listener */
    private HqcpListAdapter.ItemActionListener actionListener;

    /* type of view */
    private byte type;

    /* subscribe icon */
    private int subscribedIcon, unsubscribedIcon;

    /* whether or not the channel is subscribed */
    private boolean subscribed;

    /* the channel info object */
    private JsonMapper.ChannelInfo channelInfo;

    /* the thumbnail's top margin from the layout */
    private Integer thumbTopMargin;

    /* listener for the subscribe button */
    private final View.OnClickListener subscribeClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v) {
            // Requires a prior successful bind. destroy clears both fields, which turns later taps
            // into no-ops.
            if(actionListener == null || context == null){
                return;
            }

            // Type 2 toggles only when toggleGroupMembership is true, and type 1 only when
            // toggleChannelSubscription is true. Every other type never toggles.
            boolean requestSubscribe = type == 2 ?
                    actionListener.toggleGroupMembership() :
                    (type == 1) && actionListener.toggleChannelSubscription();

            if(!requestSubscribe){
                return;
            }

            // Flips only the local state, label and icon. This listener sends no request.
            subscribed = !subscribed;
            boolean group = type == 2;
            subscribeText.setText(context.getResources().getString(subscribed ? (group ? R.string.leave_group : R.string.unsubscribe) : (group ? R.string.join_group : R.string.subscribe)));

            int icon = subscribed ? subscribedIcon : unsubscribedIcon;

            // An icon id of 0 leaves the current image unchanged.
            if(icon != 0){
                subscribeIcon.setImageResource(icon);
            }
        }
    };

    @Override
    public void destroy() {
        // Clearing context also makes a subscription result that arrives later return without
        // touching the views.
        context = null;
        actionListener = null;
    }

    @Override
    public boolean useRipple() {
        return false;
    }

    @Override
    public void bindInvalidDataSet() {
        // An invalid dataset hides the whole header. The next successful bind makes it visible
        // again.
        if(itemView != null){
            itemView.setVisibility(View.GONE);
        }
    }

    /**
     * Creates a new instance of the view holder
     * @param view the view
     */
    public ChannelHeaderViewHolder(View view){
        super(view);

        itemView = view;
        bannerView = (ImageView)itemView.findViewById(R.id.hqcp_header_summary_banner);
        thumbView = (CircleImageView)itemView.findViewById(R.id.hqcp_header_summary_section_thumb);
        nameView = (TextView)itemView.findViewById(R.id.hqcp_header_summary_section_name);
        descriptionView = (TextView)itemView.findViewById(R.id.hqcp_header_summary_section_description);
        subscriberCountView = (TextView)itemView.findViewById(R.id.hqcp_header_summary_subscriber_count);
        subscribeButton = (RelativeLayout)itemView.findViewById(R.id.hqcp_header_summary_subscribe_button);
        subscribeIcon = (ImageView)itemView.findViewById(R.id.hqcp_header_summary_subscribe_button_icon);
        subscribeText = (TextView)itemView.findViewById(R.id.hqcp_header_summary_subscribe_button_text);
        detailsView = (RelativeLayout)itemView.findViewById(R.id.hqcp_header_summary_details);
    }

    /**
     * Binds to the view
     * @param ctx the view's conxtext
     * @param type the type of view
     * @param channelInfo the channel info data
     * @param description text description of the channel or group
     * @param loader the image loader
     * @param actionListener the listener for actions occuring within the adapter list
     * @param tablet flag indicating the the display is a tablet
     * @param unsubscribeIcon the unsubcription icon
     * @param subscribedIcon the subscribed icon
     */
    public void bind(Context ctx, byte type, JsonMapper.ChannelInfo channelInfo, String description, ImageLoader loader, HqcpListAdapter.ItemActionListener actionListener, boolean tablet, int unsubscribeIcon, int subscribedIcon){
        // On a null input the previous bind's data, listeners and visibility all remain.
        if(ctx == null || channelInfo == null || loader == null || actionListener == null){
            return;
        }

        this.channelInfo = channelInfo;
        Resources res = ctx.getResources();
        this.unsubscribedIcon = unsubscribeIcon;
        this.subscribedIcon = subscribedIcon;
        context = ctx;
        this.actionListener = actionListener;

        this.type = type;

        // The tablet banner is used only when it is non-empty. Otherwise the mobile banner is
        // used, which may itself be null or empty.
        String banner = tablet && channelInfo.tabletBanner != null && channelInfo.tabletBanner.length() > 0 ?
                channelInfo.tabletBanner : channelInfo.mobileBanner;
        boolean bottomMargin = true;

        // Example: 32dp padding on every side. Without a banner the top doubles to 64dp to make up
        // for the missing image.
        int padding = LayoutUtils.dpToPxRes(res, 32);

        if(banner != null && banner.length() > 0){
            bannerView.setVisibility(View.VISIBLE);
            loader.DisplayImage(
                    banner,
                    bannerView,
                    false
            );

            if(detailsView != null){
                detailsView.setPadding(padding, padding, padding, padding);
            }
        }
        else{
            bottomMargin = false;
            bannerView.setVisibility(View.GONE);
            if(detailsView != null){
                detailsView.setPadding(padding, padding * 2, padding, padding);
            }
        }

        if(thumbView != null){
            if(channelInfo.channelIconHD != null && channelInfo.channelIconHD.length() > 0){
                thumbView.setVisibility(View.VISIBLE);
                loader.DisplayImage(
                        channelInfo.channelIconHD,
                        thumbView,
                        false
                );

                /* without a banner the thumbnail sits at the top */
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)thumbView.getLayoutParams();
                if(thumbTopMargin == null){
                    thumbTopMargin = params.topMargin;
                }
                // The margin is set to 0 without a banner and restored when a later bind has one.
                params.topMargin = bottomMargin ? thumbTopMargin : 0;
                thumbView.setLayoutParams(params);
            }
            else{
                thumbView.setVisibility(View.GONE);
            }
        }

        if(descriptionView != null){
            if(description != null){
                descriptionView.setVisibility(View.VISIBLE);
                descriptionView.setText(description);
            }
            else{
                descriptionView.setVisibility(View.GONE);
            }
        }

        if(nameView != null){
            nameView.setText(channelInfo.title != null ? channelInfo.title : "");
        }

        // Type 3 never shows a subscribe button. Types 1 and 2 look up their state, and other
        // types keep the button's current visibility.
        if(type != 3){
            loadSubscriptionState(type, channelInfo.id);
        }
        else{
            subscribeButton.setVisibility(View.GONE);
        }

        if(itemView.getVisibility() != View.VISIBLE){
            itemView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Loads the subscription state for the user or group if it isn't already loaded
     * @param type the type of view
     * @param itemUri the uri of the item
     */
    private void loadSubscriptionState(final byte type, final String itemUri){
        if(context == null || itemUri == null){
            return;
        }

        // The application context must be an ExtendedApp, or this cast throws.
        ExtendedApp app = (ExtendedApp)context.getApplicationContext();

        // While Vimeo is inactive the button always shows as not subscribed, and no request is
        // made.
        if(app.isVimeoActive()){
            // -1 means no request is needed. A state is requested only for type 1 or 2 when no
            // flag is cached for this URI.
            int state = -1;

            if(type == 1){
                // A cached flag answers immediately and avoids a request on every rebind.
                if(app.hasVimeoChannelState(itemUri)){
                    updateSubscribeButton(type, app.isVimeoChannelSubscribed(itemUri));
                }
                else{
                    state = 6;
                }
            }
            else if(type == 2){
                if(app.hasVimeoGroupState(itemUri)){
                    updateSubscribeButton(type, app.isVimeoGroupJoined(itemUri));
                }
                else{
                    state = 7;
                }
            }

            if(state != -1){
                // The Handler created below binds to the looper of the thread that calls bind,
                // which is where the callback is delivered.
                VimeoRequest request = new VimeoRequest(context);
                request.prepare((byte) state, itemUri, null, null);

                VimeoRequest.Callback callback = new VimeoRequest.Callback()
                {
                    @Override
                    public void onSuccess(VimeoRequest.Result result) {
                        // A success and a failure go to the same handler, where a failed request
                        // counts as not subscribed.
                        onSubscriptionResult(type, itemUri, result);
                    }

                    @Override
                    public void onFailure(VimeoRequest.Result result) {
                        onSubscriptionResult(type, itemUri, result);
                    }
                };

                /* create the task runnable */
                Runnable task = request.createTask(new Handler(), callback);

                // If no task is created, no request runs and the button stays in its current
                // state.
                if(task != null){
                    /* pass the task off to an executor */
                    ExecutorService executor = Executors.newSingleThreadExecutor();
                    executor.execute(task);
                    executor.shutdown();
                }
            }
        }
        else{
            updateSubscribeButton(type, false);
        }
    }

    /**
     * Called when the subscription request is complete
     * @param type the type of view
     * @param itemUri the uri of the item
     * @param result the result data from the request
     */
    private void onSubscriptionResult(final byte type, final String itemUri, VimeoRequest.Result result){
        // Returns early if destroy ran while the request was in flight.
        if(context == null || itemUri == null){
            return;
        }

        ExtendedApp app = (ExtendedApp)context.getApplicationContext();
        // A null result or a false flag both count as not subscribed.
        boolean success = result != null && result.success;

        if(type == 1){
            // The outcome is cached per URI, so later binds of the same item use the cached flag
            // instead of a request.
            app.putVimeoChannelSubscribed(itemUri, success);
        }
        else if(type == 2){
            app.putVimeoGroupJoined(itemUri, success);
        }

        if(channelInfo != null && itemUri.equals(channelInfo.id) && type == this.type){
            updateSubscribeButton(type, success);
        }
    }

    /**
     * Updates the subscribe button
     * @param type the type of request
     * @param subscribed whether or not the user or group is subscribed
     */
    private void updateSubscribeButton(byte type, boolean subscribed){
        // channelInfo supplies the subscriber count, so the button cannot be updated before a bind
        // has set it.
        if(context == null || channelInfo == null){
            return;
        }

        this.subscribed = subscribed;

        boolean group = type == 2;
        // The subscriber count is filled in only once the subscription state is known.
        subscriberCountView.setText(channelInfo.subscriberCount != null ? channelInfo.subscriberCount : "");

        int text = subscribed ? (group ? R.string.leave_group : R.string.unsubscribe) : (group ? R.string.join_group : R.string.subscribe);

        subscribeText.setText(context.getResources().getString(text));

        // An icon id of 0 means no icon was supplied. The current image is kept.
        int icon = subscribed ? subscribedIcon : unsubscribedIcon;

        if(icon != 0){
            subscribeIcon.setImageResource(icon);
        }

        /* apply the click listener */
        subscribeButton.setOnClickListener(subscribeClickListener);
        // The button and its listener appear only after the state is known, either from the cache
        // or from a completed request.
        subscribeButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void setInitialDisplay(int pos) { }
}
