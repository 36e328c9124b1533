/*
 * Displays a user with a portrait, a name, one detail line and a stop-following button, and
 * reports taps to its own UserActionListener. setInitialDisplay hides the row, tags it with its
 * position and sets currentState to 0. bindUser fills the views and sets currentState to 1. A row
 * tap calls onUserClick and the button calls onStopFollowingClick, each only while currentState is
 * 1 with a stored listener and user. destroy clears the listener, which stops both.
 */
package com.brivevio.tvlink.hqcp.playlist.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.ui.CircleImageView;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.viewholders.BaseViewHolder;
import com.brivevio.tvlink.vimeo.api.VimeoJson;

/**
 * class used to show a user entry
 */
public class UserViewHolder extends BaseViewHolder
{
    private VimeoJson.User user;
    private UserActionListener listener;

    // view references
    private final View rootView;
    private final CircleImageView thumbnail;
    private final TextView titleView;
    private final TextView detailsView;


    @Override
    public void destroy()
    {
        listener = null;
    }

    @Override
    public boolean useRipple()
    {
        return true;
    }

    /**
     * Both methods receive the user that was last bound to this holder.
     */
    public interface UserActionListener
    {
        public void onUserClick(VimeoJson.User video);
        public void onStopFollowingClick(VimeoJson.User video);
    }

    public UserViewHolder(View itemView)
    {
        super(itemView);
        rootView = itemView;
        rootView.setOnClickListener(clickListener);
        thumbnail = (CircleImageView)rootView.findViewById(R.id.hqcp_section_thumb);
        ImageView stopFollowingButton = (ImageView)rootView.findViewById(R.id.hqcp_stop_following_button);
        titleView = (TextView)rootView.findViewById(R.id.hqcp_section_title);
        detailsView = (TextView)rootView.findViewById(R.id.hqcp_section_details);
        // Both handlers are field initializers, so they already exist when the constructor
        // attaches them.
        stopFollowingButton.setOnClickListener(stopFollowingClickListener);
    }

    @Override
    public void setInitialDisplay(int pos)
    {
        currentState = 0;
        rootView.setVisibility(View.INVISIBLE);
        rootView.setTag(new RefTag(pos, 0));
    }

    public void bindUser(ImageLoader imageLoader, VimeoJson.User user, UserActionListener listener)
    {
        // The image loader is required as well as the user; if either is missing, the row is
        // hidden with GONE.
        if (user != null && imageLoader != null)
        {
            this.user = user;
            this.listener = listener;
            // thumbnail
            if (user.portrait != null && user.portrait.length() > 0)
            {
                imageLoader.DisplayImage(user.portrait, thumbnail, false);
            }
            else
            {
                // Without a portrait URL, a bundled default image is set, so a picture from an
                // earlier bind does not remain.
                thumbnail.setImageResource(R.drawable.default_user_vimeo);
            }

            // title
            titleView.setText((user.name != null) ? user.name : "");

            // details
            if (user.location != null)
            {
                // location wins over metaVideos. Only a null location falls through, so an empty
                // location still shows an empty, visible details line.
                detailsView.setVisibility(View.VISIBLE);
                detailsView.setText(user.location);
            }
            else if (user.metaVideos != null)
            {
                detailsView.setVisibility(View.VISIBLE);
                detailsView.setText(user.metaVideos);
            }
            else
            {
                detailsView.setVisibility(View.GONE);
            }

            // show
            rootView.setVisibility(View.VISIBLE);
            // Set last, so taps report only after the user, listener and views are all in place.
            currentState = 1;
        }
        else
        {
            // fail safe in-case we have a null view block
            bindInvalidDataSet();
        }
    }

    @Override
    public void bindInvalidDataSet()
    {
        if (rootView != null)
        {
            rootView.setVisibility(View.GONE);
        }
    }

    /**
     * click event for the user entry
     */
    private final View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            if (currentState == 1 && listener != null && user != null)
            {
                listener.onUserClick(user);
            }
        }
    };

    /**
     * click event for the stop following button
     */
    private final View.OnClickListener stopFollowingClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            if (currentState == 1 && listener != null && user != null)
            {
                listener.onStopFollowingClick(user);
            }
        }
    };

}
