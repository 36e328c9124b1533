/*
 * Binds a header row with a title and an optional subtitle. It has no listener, tag or click
 * handling. A null item hides the row with GONE and leaves it in the waiting state set by
 * setInitialDisplay.
 */
package com.brivevio.tvlink.music.holders;

import android.view.View;
import android.widget.TextView;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.music.list.MediaQuery;
import com.brivevio.tvlink.viewholders.BaseViewHolder;

public class MusicTitleViewHolder extends BaseViewHolder {
    private final View itemView;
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

    public MusicTitleViewHolder(View itemView)
    {
        super(itemView);

        this.itemView = itemView;
        title = (TextView)this.itemView.findViewById(R.id.media_audio_title);
        secondary = (TextView)this.itemView.findViewById(R.id.media_audio_secondary);
    }

    @Override
    public void setInitialDisplay(int flag)
    {
        currentState = STATE_WAITING;
    }

    /**
     * A null title shows an empty string so a recycled row does not keep the previous text.
     */
    public void bindItem(MediaQuery.MediaItem item)
    {
        if(item != null)
        {
            title.setText(item.title != null ? item.title : "");

            // The subtitle is hidden with GONE when null or empty, so the title stands alone.
            if(item.subtitle != null && item.subtitle.length() > 0)
            {
                secondary.setText(item.subtitle);
                secondary.setVisibility(View.VISIBLE);
            }
            else
            {
                secondary.setVisibility(View.GONE);
            }

            itemView.setVisibility(View.VISIBLE);
            // Only this method moves the holder out of the waiting state.
            currentState = STATE_BOUND;
        }
        else
        {
            bindInvalidDataSet();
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
