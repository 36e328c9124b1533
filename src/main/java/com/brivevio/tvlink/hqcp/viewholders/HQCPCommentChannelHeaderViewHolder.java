/*
 * Fills the channel header of the comments list with the channel's HD icon, title and description;
 * a null info leaves the views untouched, and bindInvalidDataSet hides the row. The holder has no
 * click handling and no state, and setInitialDisplay and destroy do nothing.
 */
package com.brivevio.tvlink.hqcp.viewholders;

import android.view.View;
import android.widget.TextView;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.hqcp.model.JsonMapper;
import com.brivevio.tvlink.ui.CircleImageView;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.viewholders.BaseViewHolder;

/**
 * ViewHolder responsible for the channel header of the Comments screen
 */
public class HQCPCommentChannelHeaderViewHolder extends BaseViewHolder {

    private final TextView title, description;
    private final CircleImageView thumb;
    private final View viewRoot;

    @Override
    public boolean useRipple() {
        return false;
    }

    public HQCPCommentChannelHeaderViewHolder(View viewIn) {
        super(viewIn);
        this.viewRoot = viewIn;
        this.thumb = (CircleImageView) this.viewRoot.findViewById(R.id.hqcp_comment_header_thumb);
        this.title = (TextView) this.viewRoot.findViewById(R.id.hqcp_comment_header_title);
        this.description = (TextView) this.viewRoot.findViewById(R.id.hqcp_comment_header_description);
    }

    public void bindData(JsonMapper.ChannelInfo info, ImageLoader imageLoader) {
        if (info != null) {
            // With no HD icon URL or no loader the thumb is not reset, so a reused holder keeps
            // whatever image it last showed.
            if (info.channelIconHD != null && info.channelIconHD.length() > 0 && imageLoader != null) {
                imageLoader.DisplayImage(info.channelIconHD, this.thumb, false);
            }

            // A null title or description is shown as empty text rather than leaving the previous
            // text in place.
            this.title.setText((info.title != null) ? info.title : "");
            this.description.setText((info.description != null) ? info.description : "");
        }
    }

    @Override
    public void setInitialDisplay(int adapterPosition) {
        /* do nothing on load */
    }

    @Override
    public void destroy() {
        /* do nothing on destroy */
    }

    @Override
    public void bindInvalidDataSet() {
        if (this.viewRoot != null) {
            this.viewRoot.setVisibility(View.GONE);
        }
    }
}
