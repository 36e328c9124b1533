/*
 * Displays one group in a list with a round thumbnail, a name, a one-line detail and a leave
 * button. setInitialDisplay hides the row and sets currentState to 0. bindGroup fills the views,
 * stores the group and listener, shows the row and sets currentState to 1. Both click handlers
 * report only while currentState is 1 and a listener and group are stored, so taps on a row that
 * is hidden or was never bound are ignored. destroy drops the listener, which silences both
 * handlers.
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
 * class used to show a group entry
 */
public class GroupViewHolder extends BaseViewHolder
{
    private VimeoJson.Group group;
    private GroupActionListener listener;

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

    public interface GroupActionListener
    {
        public void onGroupClick(VimeoJson.Group group);
        public void onLeaveGroupClick(VimeoJson.Group group);
    }

    public GroupViewHolder(View itemView)
    {
        super(itemView);
        rootView = itemView;
        // clickListener is a field initializer, so it already exists when the constructor body
        // runs, even though it is declared further down.
        rootView.setOnClickListener(clickListener);
        thumbnail = (CircleImageView)rootView.findViewById(R.id.hqcp_section_thumb);
        titleView = (TextView)rootView.findViewById(R.id.hqcp_section_title);
        detailsView = (TextView)rootView.findViewById(R.id.hqcp_section_details);
        ImageView leaveButton = (ImageView)rootView.findViewById(R.id.hqcp_leave_group_button);
        leaveButton.setOnClickListener(leaveClickListener);
    }

    @Override
    public void setInitialDisplay(int pos)
    {
        currentState = 0;
        rootView.setVisibility(View.INVISIBLE);
        rootView.setTag(new RefTag(pos, 0));
    }

    public void bindGroup(ImageLoader imageLoader, VimeoJson.Group group, GroupActionListener listener)
    {
        // Both the group and the image loader are required; if either is null, the row is hidden
        // with GONE instead of being filled.
        if (group != null && imageLoader != null)
        {
            this.group = group;
            this.listener = listener;
            // thumbnail
            if (group.defaultThumb != null && group.defaultThumb.length() > 0)
            {
                imageLoader.DisplayImage(group.defaultThumb, thumbnail, false);
            }
            else
            {
                // With no thumbnail URL the image view is cleared.
                thumbnail.setImageDrawable(null);
            }

            // title
            titleView.setText((group.name != null) ? group.name : "");

            // subscribers
            if (group.subscriberCount != null)
            {
                // subscriberCount wins over videoCount: with both set, only the subscriber text is
                // shown. Each branch sets visibility explicitly because bindGroup may run again on
                // the same holder with another group.
                detailsView.setVisibility(View.VISIBLE);
                detailsView.setText(group.subscriberCount);
            }
            else if (group.videoCount != null)
            {
                detailsView.setVisibility(View.VISIBLE);
                detailsView.setText(group.videoCount);
            }
            else
            {
                // With neither count, the details view is removed from the layout with GONE rather
                // than left blank.
                detailsView.setVisibility(View.GONE);
            }

            // show
            rootView.setVisibility(View.VISIBLE);
            // Set only after all views are filled, so the click handlers start reporting only for
            // a fully bound row.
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
     * click event for group chip
     */
    private final View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            if (currentState == 1 && listener != null && group != null)
            {
                listener.onGroupClick(group);
            }
        }
    };

    /**
     * click event for the leave group button
     */
    private final View.OnClickListener leaveClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            if (currentState == 1 && listener != null && group != null)
            {
                listener.onLeaveGroupClick(group);
            }
        }
    };

}
