/*
 * Binds a track row with album art, a title, and an optional subtitle and duration, plus the
 * favourite, overflow and action views handled by MediaActionViewHolder. bindItem stores the
 * listener, the extraPadding flag and a 16dp pixel offset. The shared click listener reads these
 * later, and it reads the item position from a RefTag set on the row. Clicks act only in
 * STATE_BOUND, which bindItem sets as its last step. When useTransition is on, the click hands the
 * receiver a callback that hides the row once it reports ready.
 */
package com.brivevio.tvlink.music.holders;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.music.list.AudioItemViews;
import com.brivevio.tvlink.music.list.MediaQuery;
import com.brivevio.tvlink.util.LayoutUtils;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.ui.SwitchableImageView;
import com.brivevio.tvlink.viewholders.MediaActionViewHolder;

public class MusicDurationViewHolder extends MediaActionViewHolder {

    private final View itemView;
    private final SwitchableImageView thumb;
    private final TextView title;
    private final TextView secondary;
    private final TextView duration;
    /**
     * Set on each bindItem and cleared in destroy. The click handler checks it for null before
     * use.
     */
    private SingleViewHolderEventListener listener;

    private boolean useTransition = false;
    private boolean extraPadding = false;
    /**
     * bindItem overwrites this with 16dp in pixels before the row can become bound, so the click
     * handler does not use the initial 48 in this class.
     */
    private float paddingPx = 48f;

    /**
     * One listener instance serves every rebind, because it reads the position from the tapped
     * view's tag rather than capturing it.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view)
        {
            if(currentState == STATE_BOUND)
            {
                if(listener != null && view != null)
                {
                    Object objt = view.getTag();

                    if(objt != null && objt instanceof RefTag)
                    {
                        RefTag refTag = (RefTag)objt;

                        // Measures the thumbnail's bounds relative to the row. The receiver gets
                        // these along with the position.
                        LayoutUtils.Bounds thumbBounds = LayoutUtils.getBounds(itemView, thumb, true);

                        if(extraPadding)
                        {
                            // Moves the reported top up by the stored offset. For example, at a
                            // density of 2, 16dp is 32px, so a y of 200 becomes 168.
                            thumbBounds.y -= paddingPx;
                        }

                        if(useTransition)
                        {
                            TransitionReadyListener transitionListener = new TransitionReadyListener() {
                                @Override
                                public void onReady()
                                {
                                    // Hides the row with GONE when the receiver signals that the
                                    // transition is ready.
                                    bindInvalidDataSet();
                                }
                            };

                            listener.onItemClick(refTag.pos, thumbBounds, transitionListener);
                        }
                        else
                        {
                            listener.onItemClick(refTag.pos, thumbBounds, null);
                        }
                    }
                }
            }
        }
    };

    /**
     * useTransition is fixed here for the life of the holder. bindItem and the click handler both
     * read it.
     */
    public MusicDurationViewHolder(View itemView, ExtendedApp.AnimationConfig config, boolean useTransition)
    {
        super(itemView, config, true, false);

        this.itemView = itemView;
        this.useTransition = useTransition;

        thumb = (SwitchableImageView)this.itemView.findViewById(R.id.media_audio_thumb);
        title = (TextView)this.itemView.findViewById(R.id.media_audio_title);
        secondary = (TextView)this.itemView.findViewById(R.id.media_audio_secondary);
        duration = (TextView)this.itemView.findViewById(R.id.media_audio_duration);
    }

    @Override
    public void destroy()
    {
        super.destroy();

        thumb.flush();
        listener = null;
    }

    @Override
    public boolean useRipple()
    {
        return false;
    }

    @Override
    public void setInitialDisplay(int flag)
    {
        currentState = STATE_WAITING;
    }

    /**
     * If the item or the context is null, the row is hidden and the state is left unchanged, so
     * clicks stay ignored.
     */
    public void bindItem(Context context, ImageLoader imageLoader, int placeholderRes, int pos, MediaQuery.MediaItem item, boolean extraPadding, boolean showOverflow, SingleViewHolderEventListener listener)
    {
        if(item != null && context != null)
        {
            paddingPx = LayoutUtils.dpToPx(context, 16);
            this.listener = listener;
            onHaveEventListener(listener);

            this.extraPadding = extraPadding;
            // The context's application must be an ExtendedApp, because of the cast. The album art
            // path is looked up by the item's albumId.
            final String localAlbumArtPath = ((ExtendedApp)context.getApplicationContext()).getAlbumArtPath(item.albumId);
            // getDimension returns pixels as a float, and the int cast truncates any fraction.
            final int thumbSize = (int)context.getResources().getDimension(R.dimen.media_audio_thumb_size);

            thumb.getLayoutParams().height = thumbSize;
            thumb.getLayoutParams().width = thumbSize;
            // The size is set on both the layout params and the switchable view, so both agree on
            // the thumb dimensions.
            thumb.setSize(thumbSize, thumbSize);

            // A null or empty path falls back to the default thumbnail on the view currently shown
            // by the switcher.
            if(localAlbumArtPath != null && localAlbumArtPath.length() > 0)
            {
                thumb.setPadding(0, 0, 0, 0);
                thumb.setBackgroundColor(0);
                thumb.swapImage(imageLoader, placeholderRes, localAlbumArtPath, null, false);
            }
            else
            {
                AudioItemViews.applyDefaultThumb(context.getResources(), thumb.getCurrentView());
            }

            // The duration is hidden with GONE when null or empty, so the title area can take its
            // place.
            if(item.duration != null && item.duration.length() > 0)
            {
                duration.setText(item.duration);
                duration.setVisibility(View.VISIBLE);
            }
            else
            {
                duration.setVisibility(View.GONE);
            }

            title.setText(item.title != null ? item.title : "");

            if(item.subtitle != null && item.subtitle.length() > 0)
            {
                secondary.setText(item.subtitle);
                secondary.setVisibility(View.VISIBLE);
            }
            else
            {
                secondary.setVisibility(View.GONE);
            }

            // The RefTag records this bind's position. The shared click listener reads it back
            // from the view.
            itemView.setTag(new RefTag(pos, 0));
            itemView.setOnClickListener(clickListener);
            // With extraPadding, the bottom padding copies the top padding (a 12px top gives a
            // 12px bottom). Without it, the bottom padding is zero.
            itemView.setPadding(itemView.getPaddingLeft(), itemView.getPaddingTop(), itemView.getPaddingRight(), extraPadding ? itemView.getPaddingTop() : 0);

            if(useTransition)
            {
                // With transitions on, visibility follows the item flag. An item flagged visible is
                // kept INVISIBLE.
                itemView.setVisibility(item.visible ? View.INVISIBLE : View.VISIBLE);
            }
            else
            {
                itemView.setVisibility(View.VISIBLE);
            }

            // set overflow visibility
            setOverflowDisplayState(showOverflow, false);

            // set favourite toggle
            setIsFavourite(item.checked);

            // apply click listeners to action views we have access to
            actionClickAssignments(pos);

            // Set last, so a click during binding is ignored until every view and field is
            // updated.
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
