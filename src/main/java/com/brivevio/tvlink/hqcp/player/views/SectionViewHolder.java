/*
 * A view holder for one video result row showing a thumbnail, length badge, title, channel and one
 * detail line, with taps reported to HQCPResultClickListener. setInitialDisplay hides the row and
 * resets currentState to 0; bindItem fills it from a JsonMapper.VideoItem, makes it visible and
 * sets currentState to 1, which the click handler requires. A null item is routed to
 * bindInvalidDataSet, which hides the row with GONE. destroy drops the listener so later taps are
 * ignored.
 */
package com.brivevio.tvlink.hqcp.player.views;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.data.MediaItem;
import com.brivevio.tvlink.data.MediaItemHelper;
import com.brivevio.tvlink.hqcp.model.JsonMapper;
import com.brivevio.tvlink.util.LayoutUtils;
import com.brivevio.tvlink.util.ViewHelper;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.viewholders.BaseViewHolder;

/**
    Section View Holder
 */
public class SectionViewHolder extends BaseViewHolder
{
    private final View itemView;
    private final ImageView thumbnail;
    private final TextView lengthView;
    private final TextView titleView;
    private final TextView channelView;
    private final TextView detailsView;
    private final RelativeLayout thumbnailContainer;
    private HQCPResultClickListener clickListener;
    /**
     * Kept so the click handler can pass the bound item back; replaced on each non-null bind.
     */
    private JsonMapper.VideoItem item;

    @Override
    public void destroy()
    {
        // After this, itemClickListener finds no listener and ignores taps.
        this.clickListener = null;
    }

    @Override
    public boolean useRipple()
    {
        return false;
    }

    /*
        New Instance.
     */
    public SectionViewHolder(View v)
    {
        super(v);

        this.itemView = v;
        this.thumbnailContainer = (RelativeLayout) itemView.findViewById(R.id.hqcp_section_thumb_container);
        this.thumbnail =  (ImageView) itemView.findViewById(R.id.hqcp_section_thumb);
        this.lengthView =  (TextView) itemView.findViewById(R.id.hqcp_section_length);
        this.titleView =  (TextView) itemView.findViewById(R.id.hqcp_section_title);
        this.channelView = (TextView) itemView.findViewById(R.id.hqcp_section_channel);
        this.detailsView =  (TextView) itemView.findViewById(R.id.hqcp_section_details);
    }

    @Override
    public void setInitialDisplay(int adapterPosition)
    {
        // State 0 blocks clicks until bindItem completes; INVISIBLE keeps the row's space, unlike
        // the GONE used for invalid data.
        this.currentState = 0;
        thumbnail.setImageResource(R.drawable.trans);
        itemView.setVisibility(View.INVISIBLE);
    }

    /*
    Bind with Data.
 */
    public void bindItem(final Context context, int adapterPosition, ImageLoader imageLoader, JsonMapper.VideoItem data, int imageWidth, HQCPResultClickListener listener)
    {
        if(data != null)
        {
            this.clickListener = listener;
            this.item = data;

            // bind thumb
            String thumbUrl = JsonMapper.thumbnailUrl(imageWidth, data);
            // Records whether a real image URL exists, which decides whether the icon style may
            // restyle the thumbnail below.
            boolean hasImage = false;
            if(thumbUrl != null && thumbUrl.length() > 0)
            {
                hasImage = true;
                // Clears any icon padding a previous bind left on this recycled view before the
                // image is drawn.
                thumbnail.setPadding(0, 0, 0, 0);
                imageLoader.DisplayImage(thumbUrl, thumbnail, false);
            }

            // only update thumb if necessary
            if(data.extra != null && context != null)
            {
                // determine if we need a box style thumbnail
                MediaItem mediaItem = new MediaItem();
                // Only the type is filled in; it is all iconStyleFor receives here.
                mediaItem.type = data.state;

                // The style is looked up only when data.extra is non-null; otherwise padding,
                // background and height are left as they were.
                MediaItemHelper.IconStyle iconStyle = MediaItemHelper.iconStyleFor(context, mediaItem);
                if(iconStyle != null && thumbnail != null)
                {
                    // get resources
                    Resources res = context.getResources();

                    // set correct view details here, only for non-image items
                    byte iconType = iconStyle.groupType;

                    // Only items without an image get the 16 dp padding, coloured background and
                    // optional drawable; a zero drawableRes keeps whatever image is already set.
                    if(!hasImage)
                    {
                        // set padding
                        int padding = LayoutUtils.dpToPxRes(res, 16);
                        thumbnail.setPadding(padding, padding, padding, padding);

                        // background
                        thumbnail.setBackgroundColor(ViewHelper.getColorCompat(res, iconStyle.colorRes));

                        if(iconStyle.drawableRes != 0)
                            thumbnail.setImageResource(iconStyle.drawableRes);
                    }

                    // Only groupType 2 touches the heights: the container and thumbnail both take
                    // the wide-width dimension.
                    if(iconType == 2 && thumbnailContainer != null)
                    {
                        // wide items use the wide dimension as height
                        int size = res.getDimensionPixelOffset(R.dimen.material_image_wide_width);
                        thumbnailContainer.getLayoutParams().height = size;
                        thumbnail.getLayoutParams().height = size;
                    }
                }
            }

            if(lengthView != null)
            {
                // A null or empty duration hides the badge entirely rather than showing blank
                // text.
                if(data.duration != null && data.duration.length() > 0)
                {
                    lengthView.setText(data.duration);
                    lengthView.setVisibility(View.VISIBLE);
                }
                else
                    lengthView.setVisibility(View.GONE);

            }

            // bind data
            titleView.setText(data.title != null ? data.title : "");

            // The channel line is removed from layout when empty, not left as a blank gap.
            if(data.channelName != null && data.channelName.length() > 0)
            {
                channelView.setText(data.channelName);
                channelView.setVisibility(View.VISIBLE);
            }
            else
                channelView.setVisibility(View.GONE);

            // pick which detail to show
            String detail = data.viewCount;

            // Falls back to userName only when viewCount is null or empty. If both are null, the
            // details view is cleared.
            if((detail == null || detail.length() == 0) && data.userName != null)
                detail = data.userName;

            detailsView.setText(detail != null ? detail : "");

            // set some tag data
            itemView.setVisibility(View.VISIBLE);
            // The tag stores a RefTag built from this adapter position.
            itemView.setTag(new RefTag(adapterPosition, 0));
            itemView.setOnClickListener(itemClickListener);

            // Set last, so a tap is accepted only once the row is fully bound.
            this.currentState = 1;
        }
        else
            bindInvalidDataSet();
    }

    @Override
    public void bindInvalidDataSet()
    {
        // GONE removes the row from layout, unlike the INVISIBLE used by setInitialDisplay.
        if(itemView != null)
            itemView.setVisibility(View.GONE);
    }

    /*
        Adapter Click Listener
     */
    private final View.OnClickListener itemClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // A tap is forwarded only when the row is bound, a listener is set and an item exists.
            if(currentState == 1 && clickListener != null && item != null)
                clickListener.onClick(item);
        }
    };
}
