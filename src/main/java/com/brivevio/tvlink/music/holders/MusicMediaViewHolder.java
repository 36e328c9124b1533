/*
 * Binds a media card with album art at a fixed size given at construction, a title, a subtitle, a
 * color band and the MediaActionViewHolder actions. bindItem stores the listener, the extraPadding
 * flag and an 8dp offset that the shared click listener reads through the RefTag flow.
 * setColorScheme and setDefaultColorScheme recolor the text, the band and the actions separately
 * from binding, so they can be called before or after bindItem. Invalid data hides the card with
 * INVISIBLE, so its space is kept.
 */
package com.brivevio.tvlink.music.holders;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.music.list.AudioItemViews;
import com.brivevio.tvlink.music.list.MediaQuery;
import com.brivevio.tvlink.util.LayoutUtils;
import com.brivevio.tvlink.util.ViewHelper;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.ui.SwitchableImageView;
import com.brivevio.tvlink.viewholders.MediaActionViewHolder;

public class MusicMediaViewHolder extends MediaActionViewHolder {
    private final View itemView;
    /**
     * Set from the constructor's size argument. Each bind applies it as both thumb width and
     * height.
     */
    private final int thumbSize;
    private final SwitchableImageView thumb;
    private final TextView title;
    private final TextView secondary;
    private final RelativeLayout colorContainer;
    private SingleViewHolderEventListener listener;

    private boolean useTransition = false;
    private boolean extraPadding = false;
    /**
     * Replaced by 8dp in pixels at the start of each bindItem.
     */
    private float paddingPx = 24f;

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view)
        {
            // Taps are ignored unless the card is bound and the view is non-null.
            if(currentState == STATE_BOUND && view != null)
            {
                Object objt = view.getTag();

                if(objt != null && objt instanceof RefTag)
                {
                    RefTag refTag = (RefTag)objt;

                    if(listener != null)
                    {
                        // Measures the thumbnail's bounds relative to the card. The receiver gets
                        // these with the position.
                        LayoutUtils.Bounds thumbBounds = LayoutUtils.getBounds(itemView, thumb, true);

                        // Shifts the reported top up by the 8dp pixel value that bindItem stored.
                        // Within this class only bindItem sets state 1, and it sets paddingPx
                        // first, so the initial 24 never reaches here.
                        if(extraPadding)
                        {
                            thumbBounds.y -= paddingPx;
                        }

                        if(useTransition)
                        {
                            TransitionReadyListener transitionListener = new TransitionReadyListener() {
                                @Override
                                public void onReady()
                                {
                                    // Hides the card with INVISIBLE once the receiver signals that
                                    // the transition is ready.
                                    bindInvalidDataSet();
                                }
                            };

                            listener.onItemClick(refTag.pos, thumbBounds, transitionListener);
                        }
                        else
                        {
                            // Without a transition, the overload without a ready callback is used.
                            listener.onItemClick(refTag.pos, thumbBounds);
                        }
                    }
                }
            }
        }
    };

    /**
     * size becomes the thumbnail's width and height on every bind. useTransition is fixed for the
     * holder's life.
     */
    public MusicMediaViewHolder(View itemView, ExtendedApp.AnimationConfig config, int size, boolean useTransition)
    {
        super(itemView, config, true, true);

        this.itemView = itemView;
        this.thumbSize = size;
        this.useTransition = useTransition;

        thumb = (SwitchableImageView)this.itemView.findViewById(R.id.media_audio_thumb);
        title = (TextView)this.itemView.findViewById(R.id.media_audio_title);
        secondary = (TextView)this.itemView.findViewById(R.id.media_audio_secondary);
        colorContainer = (RelativeLayout)this.itemView.findViewById(R.id.media_audio_color_container);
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
     * Only the item is null-checked here. The context is dereferenced straight away, so it must be
     * non-null whenever the item is.
     */
    public void bindItem(Context context, ImageLoader imageLoader, int placeholderRes, int pos, MediaQuery.MediaItem item, boolean extraPadding, boolean showOverflow, SingleViewHolderEventListener listener)
    {
        if(item != null)
        {
            paddingPx = LayoutUtils.dpToPx(context, 8);
            this.listener = listener;
            onHaveEventListener(listener);

            // The application must be an ExtendedApp, because of the cast. The art path is looked
            // up by the item's albumId.
            final String localAlbumArtPath = ((ExtendedApp)context.getApplicationContext()).getAlbumArtPath(item.albumId);

            // set sizing
            thumb.getLayoutParams().height = thumbSize;
            thumb.getLayoutParams().width = thumbSize;
            thumb.setSize(thumbSize, thumbSize);

            // A null or empty path applies the default thumbnail to the switcher's current view
            // instead of loading an image.
            if(localAlbumArtPath != null && localAlbumArtPath.length() > 0)
            {
                thumb.setBackgroundColor(0);
                thumb.setPadding(0, 0, 0, 0);
                thumb.swapImage(imageLoader, placeholderRes, localAlbumArtPath, null, false);
            }
            else
            {
                AudioItemViews.applyDefaultThumb(context.getResources(), thumb.getCurrentView());
            }

            title.setText(item.title != null ? item.title : "");
            // Unlike the title-only rows, the subtitle stays visible and shows an empty string
            // when the subtitle is null.
            secondary.setText(item.subtitle != null ? item.subtitle : "");

            itemView.setTag(new RefTag(pos, 0));
            itemView.setOnClickListener(clickListener);
            // With extraPadding, the bottom padding copies the top padding. Otherwise the bottom
            // padding is zero.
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

            // Stored before STATE_BOUND is set, so the click handler reads this bind's value.
            this.extraPadding = extraPadding;

            // set favourite toggle
            setIsFavourite(item.checked);

            // set overflow display state
            setOverflowState(showOverflow, false);

            // apply click listeners to action views we have access to
            actionClickAssignments(pos);

            // Set last, so clicks act only after the tag, the listener and the padding offset are
            // all in place.
            currentState = STATE_BOUND;
        }
        else
        {
            bindInvalidDataSet();
        }
    }

    /**
     * Dark scheme gives both text fields secondary_black. Otherwise both use primary_white. The
     * band takes the given color, and the action views are recolored to match the scheme.
     */
    public void setColorScheme(Context context, int color, boolean isDarkScheme)
    {
        // set dark scheme
        setIsDarkScheme(isDarkScheme);

        Resources res = context.getResources();

        title.setTextColor(ViewHelper.getColorCompat(res, isDarkScheme ? R.color.secondary_black : R.color.primary_white));
        secondary.setTextColor(ViewHelper.getColorCompat(res, isDarkScheme ? R.color.secondary_black : R.color.primary_white));
        colorContainer.setBackgroundColor(color);

        setActionsColorScheme(context, isDarkScheme, false);
    }

    /**
     * The default is the primary_blue_grey band with the light-scheme text, meaning white text.
     */
    public void setDefaultColorScheme(Context context)
    {
        // set color to default
        setColorScheme(context, ViewHelper.getColorCompat(context.getResources(), R.color.primary_blue_grey), false);
    }

    @Override
    public void bindInvalidDataSet()
    {
        if(itemView != null)
        {
            // INVISIBLE keeps the card's layout space, so neighbouring cards do not move while it
            // is hidden.
            itemView.setVisibility(View.INVISIBLE);
        }
    }
}
