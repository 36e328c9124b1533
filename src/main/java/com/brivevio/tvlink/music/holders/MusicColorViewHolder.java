/*
 * Binds a colored header row: a background color band, a square thumbnail sized from a pixel
 * value, and title and secondary text whose color follows the scheme flag. The row takes no
 * clicks. setInitialDisplay puts it in the waiting state, bindColorItem makes it visible and marks
 * it bound, and bindInvalidDataSet removes it from layout with GONE.
 */
package com.brivevio.tvlink.music.holders;

import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.music.list.AudioItemViews;
import com.brivevio.tvlink.util.ViewHelper;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.viewholders.BaseViewHolder;

public class MusicColorViewHolder extends BaseViewHolder {
    private final View itemView;
    private final ImageView thumb;
    private final RelativeLayout colorContainer;
    private final TextView title;
    private final TextView secondary;

    @Override
    public void destroy()
    {

    }

    @Override
    public boolean useRipple()
    {
        return false;
    }

    public MusicColorViewHolder(View itemView)
    {
        super(itemView);

        this.itemView = itemView;
        thumb = (ImageView)this.itemView.findViewById(R.id.media_audio_thumb);
        colorContainer = (RelativeLayout)this.itemView.findViewById(R.id.media_audio_color_container);
        title = (TextView)this.itemView.findViewById(R.id.media_audio_title);
        secondary = (TextView)this.itemView.findViewById(R.id.media_audio_secondary);
    }

    @Override
    public void setInitialDisplay(int flag)
    {
        currentState = STATE_WAITING;
    }

    @Override
    public void bindInvalidDataSet()
    {
        itemView.setVisibility(View.GONE);
    }

    /**
     * colorActionSpacePx sets the band height and both thumb dimensions, so the thumb stays square
     * and as tall as the band. For example, 120 gives a 120x120 thumb in a 120px-tall band.
     */
    public void bindColorItem(Resources res, ImageLoader imageLoader, int color, boolean isDarkScheme, int colorActionSpacePx, String thumbPath, String titleTxt, String secondaryTxt, boolean showThumb)
    {
        itemView.setVisibility(View.VISIBLE);
        colorContainer.setBackgroundColor(color);
        colorContainer.getLayoutParams().height = colorActionSpacePx;
        thumb.getLayoutParams().width = colorActionSpacePx;
        thumb.getLayoutParams().height = colorActionSpacePx;

        // The image loads only when both the path and the loader are present, and the path's
        // length is not checked. Otherwise the shared default thumbnail is applied.
        if(thumbPath != null && imageLoader != null)
        {
            thumb.setPadding(0, 0, 0, 0);
            imageLoader.DisplayImage(thumbPath, thumb, false);
        }
        else
        {
            AudioItemViews.applyDefaultThumb(res, thumb);
        }

        // INVISIBLE rather than GONE, so a hidden thumb still keeps its space and the text does
        // not shift sideways.
        thumb.setVisibility(!showThumb ? View.INVISIBLE : View.VISIBLE);

        // Null text becomes an empty string so a recycled row does not keep the previous item's
        // text.
        title.setText(titleTxt == null ? "" : titleTxt);
        secondary.setText(secondaryTxt == null ? "" : secondaryTxt);

        // Dark scheme gives both text fields secondary_black. Otherwise both use primary_white.
        if(isDarkScheme)
        {
            int primaryBlack = ViewHelper.getColorCompat(res, R.color.secondary_black);

            title.setTextColor(primaryBlack);
            secondary.setTextColor(primaryBlack);
        }
        else
        {
            int primaryWhite = ViewHelper.getColorCompat(res, R.color.primary_white);

            title.setTextColor(primaryWhite);
            secondary.setTextColor(primaryWhite);
        }

        currentState = STATE_BOUND;
    }
}
