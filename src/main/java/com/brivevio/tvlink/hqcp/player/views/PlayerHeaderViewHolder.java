/*
 * A recycler view holder for the player's header: title, date line, channel name, view count, an
 * expandable description, like and dislike buttons and a subscribe toggle. bind copies a
 * BaseHQCPPlayerActivity.NowPlaying into those views and stores the resources, listener, provider
 * type and subscribed flag that the click handlers and the subscribe label and icon helpers read
 * later. Like, dislike and subscribe taps are forwarded to PlayerHeaderListener; subscribe first
 * flips the local flag and redraws. The channel image is drawn straight from the tagline field
 * when present; otherwise the listener is asked to load it and answers through an ImageCallback
 * that draws into channelImage.
 */
package com.brivevio.tvlink.hqcp.player.views;

import android.animation.ObjectAnimator;
import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.hqcp.player.BaseHQCPPlayerActivity;
import com.brivevio.tvlink.ui.CircleImageView;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.viewholders.BaseViewHolder;

/**
    Player Header View Holder
 */
public class PlayerHeaderViewHolder extends BaseViewHolder {

    /*
        Views
     */
    private final CircleImageView channelImage;
    private final ImageView likeButton;
    private final ImageView dislikeButton;
    private final ImageView subscribeIcon;
    private final RelativeLayout subscribeContainer;
    private final TextView titleView;
    private final TextView dateView;
    private final TextView channelNameView;
    private final TextView subscribeTextView;
    private final TextView viewCountView;
    private final TextView descriptionView;

    /*
        Other
     */
    private boolean descriptionExpanded;
    /**
     * Null until a successful bind; every click handler checks it, so taps before bind do nothing.
     */
    private PlayerHeaderListener listener;
    /**
     * Seeded from NowPlaying.loaded in bind and afterwards changed only by the subscribe click, so
     * it reflects the local toggle, not a confirmed server state.
     */
    private boolean subscribed;
    private Resources resources;
    /**
     * Copied from NowPlaying.mediaType: 1 gives the follow texts and Vimeo icons, 0 gives
     * subscribe texts and YouTube icons, and any other value gives subscribe texts with icon
     * resource 0.
     */
    private byte providerType;

    @Override
    protected boolean useRipple()
    {
        return false;
    }

    @Override
    public void setInitialDisplay(int position)
    {
        // no implementation required
    }

    @Override
    public void bindInvalidDataSet()
    {
        // no implementation required
    }

    @Override
    public void destroy()
    {
        // no implementation required
    }

    /*
        Image Callback
     */
    public interface ImageCallback
    {
        /**
         * Lets the listener fetch the image on its own terms and then hand back the URL and loader
         * to draw with.
         */
        void displayImage(String url, ImageLoader imageLoader);
    }

    /*
        Image Callback
     */
    private final ImageCallback imageCallback = new ImageCallback()
    {
        @Override
        public void displayImage(String url, ImageLoader imageLoader)
        {
            // A null or empty URL, or a null loader, is ignored, so a listener can decline by
            // passing either.
            if(url != null && url.length() > 0 && channelImage != null && imageLoader != null)
                imageLoader.DisplayImage(url, channelImage, false);
        }
    };

    /*
        Player Header Listener
     */
    public interface PlayerHeaderListener
    {
        /**
         * bind calls this with the NowPlaying uploadDate value as the url whenever it cannot draw
         * the tagline image directly.
         */
        void loadChannelImage(String url, ImageCallback callback);
        void onLikeClick();
        void onDislikeClick();
        void onSubscribeClick();
    }

    /*
        Description Click Listener
     */
    private final View.OnClickListener descriptionClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            toggleDescription();
        }
    };

    /*
        Like Click Listener
     */
    private final View.OnClickListener likeClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if(listener != null)
                listener.onLikeClick();
        }
    };

    /*
        Dislike Click Listener
     */
    private final View.OnClickListener dislikeClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if(listener != null)
                listener.onDislikeClick();
        }
    };

    /*
        Subscribe Click Listener
     */
    private final View.OnClickListener subscribeClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if(listener != null)
            {
                // The flag and the on-screen label change before the listener is told, and nothing
                // here reverts them if the listener's action fails; with no listener the tap
                // changes nothing.
                subscribed = !subscribed;
                updateSubscribeState();

                listener.onSubscribeClick();
            }
        }
    };

    /*
        Set Holder View
     */
    public PlayerHeaderViewHolder(View itemView)
    {
        super(itemView);

        this.channelImage = (CircleImageView) itemView.findViewById(R.id.hqcp_player_video_header_channel_image);
        this.likeButton = (ImageView) itemView.findViewById(R.id.hqcp_player_video_header_like_video);
        this.dislikeButton = (ImageView) itemView.findViewById(R.id.hqcp_player_video_header_dislike_video);
        this.subscribeIcon = (ImageView) itemView.findViewById(R.id.hqcp_player_video_header_subscribe_toggle_icon);
        this.subscribeContainer = (RelativeLayout) itemView.findViewById(R.id.hqcp_player_video_header_subscribe_toggle_container);
        this.titleView = (TextView) itemView.findViewById(R.id.hqcp_player_video_header_title);
        this.dateView = (TextView) itemView.findViewById(R.id.hqcp_player_video_header_date);
        this.channelNameView = (TextView) itemView.findViewById(R.id.hqcp_player_video_header_channel_name);
        this.subscribeTextView = (TextView) itemView.findViewById(R.id.hqcp_player_video_header_subscribe_toggle_text);
        this.viewCountView = (TextView) itemView.findViewById(R.id.hqcp_player_video_header_view_count);
        this.descriptionView = (TextView) itemView.findViewById(R.id.hqcp_player_video_header_description);
    }

    /*
        Toggle Description View
     */
    private void toggleDescription()
    {
        // Example: with getLineCount() at 7, numLines is 3; when collapsed the animation targets 7
        // and the flag becomes true, and the next tap targets 3. A 2-line text targets 2 both
        // ways, so nothing visibly changes but the flag still flips.
        if(descriptionView != null)
        {
            // collapsed state shows at most 3 lines
            final int collapsed = 3, actualLines = descriptionView.getLineCount(),
                    numLines = actualLines <= collapsed ? actualLines : collapsed;

            // animate
            final int endHeight = descriptionExpanded ? numLines : actualLines;
            // Animates the TextView's maxLines property through its setter over 200 ms.
            ObjectAnimator.ofInt(descriptionView, "maxLines", endHeight).setDuration(200).start();
            descriptionExpanded = !descriptionExpanded;
        }
    }

    /*
        Bind
     */
    public void bind(Resources resources, ImageLoader imageLoader, BaseHQCPPlayerActivity.NowPlaying nowPlaying, PlayerHeaderListener playerHeaderListener)
    {
        // If any argument is null the whole bind is skipped, leaving the views and stored state
        // from any earlier bind.
        if(resources != null && imageLoader != null && nowPlaying != null && playerHeaderListener != null)
        {
            this.resources = resources;
            this.listener = playerHeaderListener;
            // Stored so the label and icon helpers, which run later from clicks, know which
            // provider's wording to use.
            this.providerType = nowPlaying.mediaType;
            this.subscribed = nowPlaying.loaded;

            // set image if not null, else load from call back
            if(channelImage != null && nowPlaying.tagline != null)
                imageLoader.DisplayImage(nowPlaying.tagline, channelImage, false);
            else
                playerHeaderListener.loadChannelImage(nowPlaying.uploadDate, imageCallback);

            if(titleView != null && nowPlaying.title != null)
                titleView.setText(nowPlaying.title);

            if(dateView != null && nowPlaying.description != null)
                dateView.setText(nowPlaying.description);

            if(channelNameView != null && nowPlaying.viewCount != null)
                channelNameView.setText(nowPlaying.viewCount);

            if(viewCountView != null && nowPlaying.author != null)
                viewCountView.setText(nowPlaying.author);

            if(descriptionView != null)
            {
                // The literal string "null" is treated like a missing value and hides the
                // description.
                if(nowPlaying.channelName != null && !nowPlaying.channelName.equals("null"))
                {
                    // The expand toggle is wired only when there is a description to show.
                    descriptionView.setOnClickListener(descriptionClickListener);
                    descriptionView.setText(nowPlaying.channelName);
                    descriptionView.setVisibility(View.VISIBLE);
                }
                else
                    descriptionView.setVisibility(View.GONE);
            }

            // sub state
            updateSubscribeState();

            // The three click listeners are attached together or not at all; if any of these views
            // is missing, none becomes clickable.
            if(likeButton != null && dislikeButton != null && subscribeContainer != null)
            {
                likeButton.setOnClickListener(likeClickListener);
                dislikeButton.setOnClickListener(dislikeClickListener);
                subscribeContainer.setOnClickListener(subscribeClickListener);
            }
        }
    }

    /*
        Get Subscribe Text
     */
    private String getSubscribeText()
    {
        // Returns an empty string until bind has stored resources.
        return resources != null ? resources.getString((providerType == 1 ? R.string.follow_user : R.string.subscribe)) : "";
    }

    /*
        Get Unsubscribe Text
     */
    private String getUnsubscribeText()
    {
        return resources != null ? resources.getString((providerType == 1 ? R.string.stop_following_user : R.string.unsubscribe)) : "";
    }

    /*
        Get Resource for Sub Icon
     */
    private int getSubscribeIcon()
    {
        // Returns 0 for any provider type other than 0 or 1.
        return providerType == 1 ? R.drawable.subscribe_vimeo :
                (providerType == 0 ? R.drawable.subscribe_youtube : 0);
    }

    /*
        Get Resource for Unsub Icon
     */
    private int getUnsubscribeIcon()
    {
        return providerType == 1 ? R.drawable.unsubscribe_vimeo :
                (providerType == 0 ? R.drawable.unsubscribe_youtube : 0);
    }

    /*
        Update Subscribe Text
     */
    private void updateSubscribeState()
    {
        // A no-op before bind, because resources is still null then.
        if(resources != null && subscribeIcon != null && subscribeTextView != null)
        {
            if(subscribed)
            {
                subscribeIcon.setImageResource(getUnsubscribeIcon());
                subscribeTextView.setText(getUnsubscribeText());
            }
            else
            {
                subscribeIcon.setImageResource(getSubscribeIcon());
                subscribeTextView.setText(getSubscribeText());
            }
        }
    }
}
