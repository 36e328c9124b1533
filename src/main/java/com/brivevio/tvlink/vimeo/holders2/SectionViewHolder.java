package com.brivevio.tvlink.vimeo.holders2;

import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.util.LayoutUtils;
import com.brivevio.tvlink.util.ViewHelper;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.viewholders.BaseViewHolder;
import com.brivevio.tvlink.vimeo.api.VimeoJson;

/**
 * Displays a section's thumbnail, title and video count
 */
public class SectionViewHolder extends BaseViewHolder {
    /* full view */
    private final View itemView;

    /* the thumbnail image for the section */
    private final ImageView thumbView;

    /* the name of the section */
    private final TextView titleView;

    /* the number of videos in the section */
    private final TextView secondaryView;

    /* the click listener for this view */
    private SimpleItemClickListener itemClickListener;

    /* onclick listener */
    private final View.OnClickListener tagClickListener = new View.OnClickListener()
    {
        // Reports the position stored in the view's RefTag, so one listener serves every bind of
        // this holder.
        @Override
        public void onClick(View v) {
            if(itemClickListener != null && v != null){
                Object obj = v.getTag();
                if(obj != null && obj instanceof RefTag){
                    RefTag tag = (RefTag) obj;
                    itemClickListener.onClick(tag.pos);
                }
            }
        }
    };

    /**
     * Constructor
     * @param view the view
     */
    public SectionViewHolder(View view){
        super(view);

        // The holder keeps its own reference so that bind can set the tag and click listener on
        // the whole row.
        itemView = view;

        thumbView = (ImageView)view.findViewById(R.id.hqcp_section_thumb);
        titleView = (TextView)view.findViewById(R.id.hqcp_section_title);
        secondaryView = (TextView)view.findViewById(R.id.hqcp_section_secondary);
    }

    /**
     * Binds a position to the view holder
     * @param res the resources for this view holder
     * @param loader the image loader
     * @param position the position of the view
     * @param item the item to display using the view holder
     * @param listener the click listener for this view holder
     */
    public void bind(Resources res, ImageLoader loader, int position, VimeoJson.Channel item, SimpleItemClickListener listener){
        // If any view or input is missing, nothing is rebound, and the listener from an earlier
        // bind stays in place.
        if(itemView == null || res == null || loader == null || item == null || thumbView == null || titleView == null || secondaryView == null){
            return;
        }

        itemClickListener = listener;

        if(item.thumbLink != null){
            // Clears the padding left by the placeholder branch in case this view is recycled
            // after showing the placeholder.
            thumbView.setPadding(0, 0, 0, 0);
            loader.DisplayImage(item.thumbLink, thumbView, false);
        }
        else{
            thumbView.setBackgroundColor(ViewHelper.getColorCompat(res, R.color.primary_black));
            // Example: 16dp becomes padding of 32dp on the left and right and 16dp on the top and
            // bottom, which shrinks the placeholder icon.
            int padding = LayoutUtils.dpToPxRes(res, 16);
            thumbView.setPadding(padding * 2, padding, padding * 2, padding);
            thumbView.setImageResource(R.drawable.video_large_inverted);
        }

        titleView.setText(item.name != null ? item.name : "");
        secondaryView.setText(res.getString(R.string.count_videos, Integer.toString(item.videoCount)));

        /* bind click listener to view */
        itemView.setTag(new RefTag(position, 0));
        itemView.setOnClickListener(tagClickListener);
    }

    @Override
    public void setInitialDisplay(int pos) { }

    @Override
    public boolean useRipple() {
        return true;
    }

    @Override
    public void bindInvalidDataSet() { }

    @Override
    public void destroy() {
        // After destroy, clicks still reach tagClickListener but report nothing.
        itemClickListener = null;
    }
}
