/*
 * Binds a track row whose leading slot shows a track number, a now-playing animation or a type
 * icon, with colors picked by a scheme flag. bindItem sets the listener, the texts, the leading
 * slot, the RefTag holding the raw position, and the padding. The shared click listener then
 * reports that position, but only in STATE_BOUND and only with a listener present. Null items hide
 * the row with GONE.
 */
package com.brivevio.tvlink.music.holders;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.music.list.MediaQuery;
import com.brivevio.tvlink.util.LayoutUtils;
import com.brivevio.tvlink.util.ViewHelper;
import com.brivevio.tvlink.ui.GifView;
import com.brivevio.tvlink.viewholders.BaseViewHolder;

public class MusicTrackViewHolder extends BaseViewHolder {
    private final View itemView;
    private final TextView title;
    private final TextView secondary;
    private final TextView trackNumber;
    private final GifView nowPlayingGif;
    private final ImageView refIcon;
    private SingleViewHolderEventListener listener;

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view)
        {
            // The listener is checked up front, so a bound row with no listener ignores taps.
            if(currentState == STATE_BOUND && listener != null)
            {
                if(view != null)
                {
                    Object objt = view.getTag();

                    if(objt != null && objt instanceof RefTag)
                    {
                        RefTag refTag = (RefTag)objt;

                        listener.onItemClick(refTag.pos);
                    }
                }
            }
        }
    };

    @Override
    public void destroy()
    {
        listener = null;
    }

    @Override
    public boolean useRipple()
    {
        return false;
    }

    public MusicTrackViewHolder(View itemView)
    {
        super(itemView);

        this.itemView = itemView;
        title = (TextView)this.itemView.findViewById(R.id.media_audio_title);
        secondary = (TextView)this.itemView.findViewById(R.id.media_audio_secondary);
        trackNumber = (TextView)this.itemView.findViewById(R.id.media_audio_track_number);
        nowPlayingGif = (GifView)this.itemView.findViewById(R.id.media_audio_track_now_playing);
        refIcon = (ImageView)this.itemView.findViewById(R.id.media_audio_ref_icon);
    }

    @Override
    public void setInitialDisplay(int flag)
    {
        currentState = STATE_WAITING;
    }

    /**
     * The item must be non-null, and the context is then dereferenced without a check. The two
     * padding flags pick 16dp or 8dp for the top and bottom.
     */
    public void bindItem(Context context, int pos, MediaQuery.MediaItem item, boolean largePadT, boolean largePadB, boolean darkScheme, boolean offsetByOne, boolean nowPlaying, boolean playing, boolean paused, SingleViewHolderEventListener listener)
    {
        if(item != null)
        {
            this.listener = listener;
            Resources res = context.getResources();

            // Dark scheme gives a primary_black title and a secondary_black subtitle. Otherwise
            // they are primary_white and secondary_white.
            title.setTextColor(ViewHelper.getColorCompat(res, darkScheme ? R.color.primary_black : R.color.primary_white));
            secondary.setTextColor(ViewHelper.getColorCompat(res, darkScheme ? R.color.secondary_black : R.color.secondary_white));

            title.setText(item.title != null ? item.title : "");

            // offsetByOne shifts only the displayed number. With offsetByOne, pos 3 becomes
            // trackPos 2 and shows " 3 ". The RefTag still gets pos 3.
            int trackPos = (offsetByOne ? pos - 1 : pos);

            // Any non-null sectionKey, even an empty one, switches the slot to the icon and hides the
            // number and the animation.
            boolean inverseRef = item.sectionKey != null;

            // The animation state is updated even when a sectionKey is set, but the icon branch
            // below then hides the animation.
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
            else if(!inverseRef)
            {
                // Shows the 1-based number, with a space on each side for single digits. For
                // example, trackPos 0 gives " 1 " and trackPos 9 gives "10".
                String formatPos = (trackPos < 9 ? " " + Integer.toString(trackPos + 1) + " " : Integer.toString(trackPos + 1));
                trackNumber.setText(formatPos);
            }

            if(inverseRef)
            {
                refIcon.setVisibility(View.VISIBLE);

                // The icon defaults to queue_dark. kind 7 or 8 gives nav_youtube, kind 0 or 1
                // gives video_large_inverted_dark, and kind 12 or 16 gives nav_vimeo. Any other
                // kind keeps the default.
                int iconRes = R.drawable.queue_dark;

                if(item.kind == 8 || item.kind == 7)
                {
                    iconRes = R.drawable.nav_youtube;
                }
                else if(item.kind == 0 || item.kind == 1)
                {
                    iconRes = R.drawable.video_large_inverted_dark;
                }
                else if(item.kind == 16 || item.kind == 12)
                {
                    iconRes = R.drawable.nav_vimeo;
                }

                refIcon.setImageResource(iconRes);

                nowPlayingGif.setVisibility(View.GONE);
                trackNumber.setVisibility(View.GONE);
            }
            else
            {
                refIcon.setVisibility(View.GONE);

                // Without a sectionKey, the animation and the number are mutually exclusive,
                // chosen by nowPlaying.
                nowPlayingGif.setVisibility(nowPlaying ? View.VISIBLE : View.GONE);
                trackNumber.setVisibility(nowPlaying ? View.GONE : View.VISIBLE);
            }

            // The subtitle is hidden with GONE when null or empty.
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
            // Tags the raw pos, not the offset trackPos, so clicks report the adapter position.
            itemView.setTag(new RefTag(pos, 0));
            itemView.setOnClickListener(clickListener);

            // Top and bottom padding are set independently to 16dp or 8dp. For example, largePadT
            // true with largePadB false gives 16dp on top and 8dp on the bottom.
            itemView.setPadding(itemView.getPaddingLeft(), LayoutUtils.dpToPxRes(res, largePadT ? 16 : 8), itemView.getPaddingRight(), LayoutUtils.dpToPxRes(res, largePadB ? 16 : 8));

            // Set last, so taps act only once the tag and the listener are in place.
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
