package com.brivevio.tvlink.vimeo.holders2;

import android.content.res.Resources;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.widget.TextView;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.util.ThumbnailCache;
import com.brivevio.tvlink.util.ViewHelper;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.viewholders.BaseViewHolder;
import com.brivevio.tvlink.vimeo.api.VimeoJson;

/**
 * Displays a fallback letter icon
 */
public class ThumbFallbackViewHolder extends BaseViewHolder {
    /* full view */
    private final View itemView;

    /* the floating action button behind the letter */
    private final FloatingActionButton fallbackIconView;

    /* the text view to display the letter */
    private final TextView fallbackTextView;

    /* the name of the showcase */
    private final TextView titleView;

    /* the number of videos in the showcase */
    private final TextView secondaryView;

    /* the click listener for this view */
    private SimpleItemClickListener itemClickListener;

    /* onclick listener */
    private final View.OnClickListener tagClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v) {
            // Reports the position stored in the RefTag of whichever view was clicked, whether the
            // row or the letter button.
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
    public ThumbFallbackViewHolder(View view){
        super(view);

        itemView = view;

        fallbackIconView = (FloatingActionButton)view.findViewById(R.id.hqcp_section_thumb_fallback_icon);
        fallbackTextView = (TextView)view.findViewById(R.id.hqcp_section_thumb_fallback_text);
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
    public void bind(Resources res, ImageLoader loader, int position, VimeoJson.Showcase item, SimpleItemClickListener listener){
        // A null name aborts the bind, because the palette, the letter and the title all come from
        // it.
        if(itemView == null || res == null || loader == null || item == null || item.name == null || fallbackIconView == null || fallbackTextView == null || titleView == null || secondaryView == null){
            return;
        }

        itemClickListener = listener;

        // The colours depend only on the name's letter group, so every showcase whose letter maps
        // to the same group gets the same scheme.
        ThumbnailCache.ColorScheme scheme = ThumbnailCache.paletteFor(res, ThumbnailCache.groupForLetter(item.name));

        // The button gets the same RefTag and listener as the row, so tapping the letter reports
        // the same position.
        ViewHelper.styleButton(
                fallbackIconView,
                new int[]{scheme.primaryColor, scheme.negativeColor, scheme.positiveColor},
                new RefTag(position, 0),
                tagClickListener
        );

        try{
            // Example: "music" shows "M". A one-character name is uppercased whole, and an empty
            // name shows no letter.
            fallbackTextView.setText(item.name.length() > 1 ? item.name.substring(0, 1).toUpperCase() : item.name.toUpperCase());
        }
        catch(Exception e){
            // Any exception while building the letter shows a fixed "P" instead.
            fallbackTextView.setText("P");
        }

        titleView.setText(item.name);
        // A null or empty count text leaves the line blank, clearing any text from an earlier
        // bind.
        secondaryView.setText(item.videoCount != null && item.videoCount.length() > 0 ? item.videoCount : "");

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
        // After destroy, clicks reach the listener but report nothing.
        itemClickListener = null;
    }
}
