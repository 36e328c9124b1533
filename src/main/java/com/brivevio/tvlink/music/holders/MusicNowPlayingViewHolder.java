/*
 * Binds a queue row that shows either a track number or a now-playing animation, plus the
 * MediaActionViewHolder favourite, overflow and action views. bindItem sets the listener, the
 * texts, the playback indicator and a RefTag with the position. The shared click listener then
 * reports only that position, and only in STATE_BOUND. Null input hides the row with GONE.
 */
package com.brivevio.tvlink.music.holders;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.music.list.MediaQuery;
import com.brivevio.tvlink.ui.GifView;
import com.brivevio.tvlink.viewholders.MediaActionViewHolder;

public class MusicNowPlayingViewHolder extends MediaActionViewHolder {
    private final View itemView;
    private final TextView title;
    private final TextView secondary;
    private final TextView trackNumber;
    private final GifView nowPlayingGif;
    private SingleViewHolderEventListener listener;

    /**
     * Reports only the position, with no thumbnail bounds or transition callback.
     */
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
        super.destroy();
        listener = null;
    }

    @Override
    public boolean useRipple()
    {
        return false;
    }

    public MusicNowPlayingViewHolder(View itemView, ExtendedApp.AnimationConfig config)
    {
        super(itemView, config, true, true);

        this.itemView = itemView;
        title = (TextView)this.itemView.findViewById(R.id.media_audio_title);
        secondary = (TextView)this.itemView.findViewById(R.id.media_audio_secondary);
        trackNumber = (TextView)this.itemView.findViewById(R.id.media_audio_track_number);
        nowPlayingGif = (GifView)this.itemView.findViewById(R.id.media_audio_track_now_playing);
    }

    @Override
    public void setInitialDisplay(int flag)
    {
        currentState = STATE_WAITING;
    }

    /**
     * The item and the context must both be non-null. Otherwise the row is hidden and stays
     * unbound.
     */
    public void bindItem(Context context, int pos, MediaQuery.MediaItem item, boolean extraBottomPadding, boolean showOverflow, boolean nowPlaying, boolean playing, boolean paused, SingleViewHolderEventListener listener)
    {
        if(item != null && context != null)
        {
            this.listener = listener;

            // notify parent of listener availability
            onHaveEventListener(listener);

            // set item title
            title.setText(item.title != null ? item.title : "");

            // set secondary field visibility (artist name). do not display if not available.
            if(item.subtitle != null && item.subtitle.length() > 0)
            {
                secondary.setText(item.subtitle);
                secondary.setVisibility(View.VISIBLE);
            }
            else
            {
                secondary.setVisibility(View.GONE);
            }

            // When paused is true, the paused image is shown and stopped, whatever the value of
            // playing. When paused is false, the animation is loaded and plays only if playing is
            // true. For example, playing false and paused false gives a stopped animation.
            if(nowPlaying)
            {
                if(paused)
                {
                    nowPlayingGif.stop();
                    nowPlayingGif.setGif(R.drawable.now_playing_paused);
                }
                else
                {
                    nowPlayingGif.setGif(R.drawable.now_playing_anim);

                    if(playing)
                    {
                        nowPlayingGif.play();
                    }
                    else
                    {
                        nowPlayingGif.stop();
                    }
                }
            }
            else
            {
                // Shows the 1-based number, with a space on each side for single digits. For
                // example, pos 0 gives " 1 ", pos 8 gives " 9 ", and pos 9 gives "10".
                String formatPos = (pos < 9 ? " " + Integer.toString(pos + 1) + " " : Integer.toString(pos + 1));
                trackNumber.setText(formatPos);
            }

            // The animation and the number are mutually exclusive. When nowPlaying is true, the
            // number keeps stale text but is hidden.
            nowPlayingGif.setVisibility(nowPlaying ? View.VISIBLE : View.GONE);
            trackNumber.setVisibility(nowPlaying ? View.GONE : View.VISIBLE);

            itemView.setVisibility(View.VISIBLE);
            itemView.setTag(new RefTag(pos, 0));
            itemView.setOnClickListener(clickListener);
            // With extraBottomPadding, the bottom padding copies the top padding. Otherwise the
            // bottom padding is zero.
            itemView.setPadding(itemView.getPaddingLeft(), itemView.getPaddingTop(), itemView.getPaddingRight(), extraBottomPadding ? itemView.getPaddingTop() : 0);

            // set overflow visibility
            setOverflowDisplayState(showOverflow, false);

            // set favourite toggle
            setIsFavourite(item.checked);

            // apply click listeners to action views we have access to
            actionClickAssignments(pos);

            // update current state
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
