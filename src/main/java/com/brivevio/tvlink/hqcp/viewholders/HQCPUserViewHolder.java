package com.brivevio.tvlink.hqcp.viewholders;

import android.view.View;
import android.widget.TextView;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.ui.CircleImageView;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.viewholders.BaseViewHolder;
import com.brivevio.tvlink.vimeo.api.VimeoJson;

/**
 * used to display Vimeo user data
 */
public class HQCPUserViewHolder extends BaseViewHolder {

    private final View rootView;
    private final CircleImageView thumb;
    private final TextView channelName;
    private final TextView details;
    private SimpleItemClickListener eventListener;

    /**
     * @return whether the ripple effect is used for this view holder
     */
    @Override
    public boolean useRipple() { return true; }

    /**
     * HQCPUserViewHolder constructor
     * @param row root view for view holder
     */
    public HQCPUserViewHolder(View row) {
        // The click listener is attached once here, not on every bind. What it does still depends
        // on the eventListener set in bindData.
        super(row);
        rootView = row;
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // do nothing if the view is not in the content state
                if(currentState == 1 && view != null
                        && eventListener != null) {

                    final Object o = view.getTag();

                    if(o != null && o instanceof RefTag) {
                        final RefTag holder = (RefTag) o;
                        eventListener.onClick(holder.pos);
                    }
                }
            }
        });

        thumb = (CircleImageView) rootView.findViewById(R.id.hqcp_section_thumb);
        channelName = (TextView) rootView.findViewById(R.id.hqcp_section_title);
        details = (TextView) rootView.findViewById(R.id.hqcp_section_details);
    }

    /**
     * clears the event listener when the view holder is no longer needed
     */
    @Override
    public void destroy() {
        // Once this is null, the root click handler does nothing.
        eventListener = null;
    }

    /**
     * used to set data in the view hold to an initial state where no view binding has occurred for the
     * context.
     * @param position the position that equals this set of data in the list/grid on which the view
     *                 holder is used
     */
    @Override
    public void setInitialDisplay(int position) {
        // State 0 blocks clicks until bindData completes, even though the tag below is already
        // set.
        currentState = 0;
        rootView.setVisibility(View.INVISIBLE);
        // The position tag is set before binding, so it is ready when the row becomes clickable.
        rootView.setTag(new RefTag(position, 0));
    }

    /**
     * used to bind data to the views in the view holder
     * @param position position in the list/gird on which the view holder is used and from where the
     *                 location of the appropriate data set was acquired
     * @param loader supported image loader class used to get image data and prepare it for display
     *               in the view holder instance.
     * @param user Vimeo user instance bound to the view
     */
    public void bindData(final int position, final ImageLoader loader, final VimeoJson.User user, final SimpleItemClickListener eventListener) {
        // Unlike the other holders here, a null loader is also treated as invalid data and hides
        // the row.
        if(user != null && loader != null) {
            this.eventListener = eventListener;
            // With no picture, the default drawable replaces any image left from an earlier
            // binding.
            if(user.portrait != null && user.portrait.length() > 0) {
                loader.DisplayImage(user.portrait, thumb, false);
            } else {
                thumb.setImageResource(R.drawable.default_user_vimeo);
            }
            channelName.setText(user.name != null ? user.name : "");

            // location takes precedence over metaVideos, and an empty string still counts as
            // present. With neither, GONE removes the line from the layout.
            if(user.location != null) {
                details.setVisibility(View.VISIBLE);
                details.setText(user.location);
            } else if(user.metaVideos != null) {
                details.setVisibility(View.VISIBLE);
                details.setText(user.metaVideos);
            } else {
                details.setVisibility(View.GONE);
            }

            rootView.setTag(new RefTag(position, 0));
            rootView.setVisibility(View.VISIBLE);

            // Set after tag and visibility, so the click listener only ever sees a fully bound
            // row.
            currentState = 1;
        } else {
            bindInvalidDataSet();
        }
    }

    /**
     * used to bind an invalid data set set to the list view. hides the root view to remove views
     * from prior bindings when bad data has been received
     */
    @Override
    public void bindInvalidDataSet() {
        if(rootView != null) {
            rootView.setVisibility(View.GONE);
        }
    }
}
