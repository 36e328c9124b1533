/*
 * Binds a simple media row with a ripple effect, using the data package's MediaItem fields
 * displayName and secondary. A tap reports the bound position to the listener. bindItem sets the
 * text, the tag and the click handling. The thumbnail is set separately through bindThumb, so the
 * caller decides when and whether to load it.
 */
package com.brivevio.tvlink.music.holders;

import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.data.MediaItem;
import com.brivevio.tvlink.util.LayoutUtils;
import com.brivevio.tvlink.util.ViewHelper;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.viewholders.BaseViewHolder;

public class MusicRippleViewHolder extends BaseViewHolder {
    private final View itemView;
    private final ImageView thumb;
    private final TextView title;
    private final TextView secondary;
    private SingleViewHolderEventListener listener;

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view)
        {
            if(currentState == STATE_BOUND)
            {
                if(view != null)
                {
                    Object objt = view.getTag();

                    if(objt != null && objt instanceof RefTag)
                    {
                        RefTag refTag = (RefTag)objt;

                        if(listener != null)
                        {
                            listener.onItemClick(refTag.pos);
                        }
                    }
                }
            }
        }
    };

    @Override
    public void destroy()
    {
        // Only drops the listener reference. The thumbnail is left as it is.
        listener = null;
    }

    @Override
    public boolean useRipple()
    {
        return true;
    }

    public MusicRippleViewHolder(View itemView)
    {
        super(itemView);

        this.itemView = itemView;
        thumb = (ImageView)this.itemView.findViewById(R.id.media_audio_thumb);
        title = (TextView)this.itemView.findViewById(R.id.media_audio_title);
        secondary = (TextView)this.itemView.findViewById(R.id.media_audio_secondary);
    }

    @Override
    public void setInitialDisplay(int flag)
    {
        currentState = STATE_WAITING;
    }

    /**
     * Does not touch the thumbnail. A null item hides the row and leaves the state unchanged.
     */
    public void bindItem(int pos, MediaItem item, SingleViewHolderEventListener listener)
    {
        if(item != null)
        {
            this.listener = listener;

            // A null displayName shows an empty string. The secondary text is hidden with GONE
            // when null or empty.
            title.setText(item.displayName != null ? item.displayName : "");

            if(item.secondary != null && item.secondary.length() > 0)
            {
                secondary.setText(item.secondary);
                secondary.setVisibility(View.VISIBLE);
            }
            else
            {
                secondary.setVisibility(View.GONE);
            }

            itemView.setVisibility(View.VISIBLE);
            itemView.setTag(new RefTag(pos, 0));
            itemView.setOnClickListener(clickListener);
            currentState = STATE_BOUND;
        }
        else
        {
            bindInvalidDataSet();
        }
    }

    /**
     * When thumbPath is non-empty, imageLoader is dereferenced, so it must be non-null in that
     * case.
     */
    public void bindThumb(Resources res, String thumbPath, ImageLoader imageLoader)
    {
        if(thumbPath != null && thumbPath.length() > 0)
        {
            // Clears the placeholder padding before loading the image.
            thumb.setPadding(0, 0, 0, 0);
            imageLoader.DisplayImage(thumbPath, thumb, false);
        }
        else
        {
            // apply default placeholder for audio item
            int padding = LayoutUtils.dpToPxRes(res, 16);
            thumb.setPadding(padding, padding, padding, padding);
            thumb.setBackgroundColor(ViewHelper.getColorCompat(res, R.color.primary_blue));
            thumb.setImageResource(R.drawable.audio);
        }
    }

    @Override
    public void bindInvalidDataSet()
    {
        if(itemView != null)
        {
            itemView.setVisibility(View.GONE);
        }
    }
}
