package com.brivevio.tvlink.records;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.data.MediaItem;
import com.brivevio.tvlink.data.MediaItemHelper;
import com.brivevio.tvlink.home.base.FavouritesFragment.FavouritesListener;
import com.brivevio.tvlink.ui.CircleImageView;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.ui.recyclerviewdragdrop.MovableViewHolder;
import com.brivevio.tvlink.util.LayoutUtils;
import com.brivevio.tvlink.util.ViewHelper;

/**
 A ViewHolder implementation for media record items that contain a title, a round thumbnail, and
 a secondary line of text.
 */
public class MediaRecordViewHolder extends MovableViewHolder {

    // VIEWS //
    private final CardView card;
    private final CircleImageView thumb;
    private final TextView title;
    private final TextView secondary;
    private final ImageView removeButton;
    private final RelativeLayout padContainer;

    // THEME //
    private Resources resources;

    // LISTENER //
    private FavouritesListener listener;

    // MEDIA ITEM //
    private MediaItem item;

    /**
     Releases the listener reference.
     */
    @Override
    public void destroy()
    {
        // Only the listener is released, so resources stay set and the move recoloring keeps
        // working after destroy.
        this.listener = null;
    }

    /**
     @return - value if item needs a bounding background click drawable.
     */
    @Override
    public boolean useRipple()
    {
        return true;
    }

    /**
     Main view holder constructor.  Looks up the child views of the card.

     @param view - the item's root view, should always be a CardView.
     */
    public MediaRecordViewHolder(CardView view)
    {
        super(view);

        // Child views are looked up once here so bind does not search the view tree on every
        // rebind.
        this.card = view;
        this.thumb = (CircleImageView)view.findViewById(R.id.media_record_thumb);
        this.title = (TextView)view.findViewById(R.id.media_record_title);
        this.secondary = (TextView)view.findViewById(R.id.media_record_secondary);
        this.removeButton = (ImageView)view.findViewById(R.id.media_record_remove_button);
        this.padContainer = (RelativeLayout)view.findViewById(R.id.media_record_pad_container);
    }

    /**
     Binds the supplied MediaItem, resources, image loader, and favourites listener to the current
     view properties.

     @param largeMargin - should the top margin be the larger one.
     @param loader - the image loader.
     @param item - the media item to display.
     @param context - the context.
     @param contextResources - the resources instance used for the top margin.
     @param listener - the viewholder interaction listener.
     @param hideRemove - should we hide the remove button or display it?
     */
    public void bind(
        boolean largeMargin,
        ImageLoader loader,
        MediaItem item,
        Context context,
        Resources contextResources,
        FavouritesListener listener,
        boolean hideRemove)
    {
        // Binding is skipped entirely when item, card or context is null, so the holder keeps
        // whatever the previous bind showed.
        if (item != null && this.card != null && context != null)
        {
            // Resources come from the context, not from contextResources. onStartedMoving and
            // onStoppedMoving need this non-null before they recolor the card.
            this.resources = context.getResources();

            ViewHelper.styleCard(this.card, LayoutUtils.dpToPx(context,2), -1, 2.0f);

            if (this.padContainer != null)
            {
                // update padding //
                try
                {
                    // The cast throws if the pad container's parent is not a RelativeLayout. The
                    // catch swallows any failure, so the top margin stays as it was.
                    RelativeLayout.LayoutParams params =
                        ((RelativeLayout.LayoutParams)this.padContainer.getLayoutParams());
                    // The top margin is 16 dp when largeMargin is set, otherwise 8 dp, converted
                    // through contextResources.
                    params.topMargin = LayoutUtils.dpToPxRes(
                        contextResources,
                        (largeMargin ? 16 : 8));
                    // The params must be set back on the view to request a new layout; changing
                    // the margin field alone does not re-measure.
                    this.padContainer.setLayoutParams(params);
                }
                catch(Exception e) {}
            }

            // save object for view used for listener //
            this.item = item;
            this.listener = listener;

            // load image //
            this.loadThumbnail(context, loader, item);

            // set data //
            this.title.setText(item.displayName != null ? item.displayName : "");
            this.secondary.setText(item.secondary != null ? item.secondary : "");

            // attach listener //
            this.card.setOnClickListener(this.itemClickListener);
            // The hidden path leaves the old click listener attached, which does no harm because a
            // GONE view receives no clicks.
            if (hideRemove)
            {
                // hide remove button //
                this.removeButton.setVisibility(View.GONE);
            }
            else
            {
                // show remove button //
                this.removeButton.setVisibility(View.VISIBLE);
                // The same listener instance is attached on every bind. It reads the item field at
                // click time, so a rebound holder reports its current item.
                this.removeButton.setOnClickListener(this.removeClickListener);
            }
        }
    }

    /**
     Loads the thumbnail either through the image loader or as a static icon resource, based on
     the item's icon style.

     @param context - the context to retrieve the resource icon if one is needed.
     @param loader - the image loader.
     @param mediaItem - the media item.
     */
    private void loadThumbnail(Context context, ImageLoader loader, MediaItem mediaItem)
    {
        // If any argument is null the thumbnail is not touched and still shows the previously
        // bound image.
        if (context != null && loader != null && mediaItem != null)
        {
            MediaItemHelper.IconStyle iconStyle =
                MediaItemHelper.iconStyleFor(context, mediaItem);
            // The loader is used only when the style has no color and has text; the text is passed
            // to the loader as the image source.
            if (iconStyle.colorRes == 0 && iconStyle.imagePath != null)
            {
                // set padding //
                this.thumb.setPadding(0, 0, 0, 0);

                // load thumbnail through the image loader //
                loader.DisplayImage(
                    iconStyle.imagePath,
                    this.thumb,
                    null,
                    false);
            }
            else
            {
                // set padding //
                int padding = LayoutUtils.dpToPx(context,8);
                // The static icon is inset by 8 dp inside the circle, while the loader path above
                // resets padding to 0 so the bitmap fills it.
                this.thumb.setPadding(padding, padding, padding, padding);

                // fetch static icon resource //
                if (iconStyle.drawableRes != 0)
                {
                    // load icon //
                    this.thumb.setImageResource(iconStyle.drawableRes);
                }
            }
        }
    }

    /**
     Instructs the implementation class on whether or not it should provide functionality for
     moving items within their parent RecyclerView.

     @return - value indicating if move functionality should be enabled.
     */
    @Override
    public boolean canMove()
    {
        // Items can be dragged to reorder but not swiped; removal goes only through the remove
        // button.
        return true;
    }

    /**
     Instructs the implementation class on whether or not it should provide functionality based off
     swipe gestures.

     @return value indicating if swipe functionality should be enabled.
     */
    @Override
    public boolean canSwipe()
    {
        return false;
    }

    @Override
    public void setInitialDisplay(int height) {}

    @Override
    public void bindInvalidDataSet()
    {
    }

    // LISTENER METHODS //

    /**
     Called when the item starts moving.
     */
    @Override
    public void onStartedMoving()
    {
        // Resources stay null until the first successful bind, so a drag before that leaves the
        // card color unchanged.
        if (this.card != null && this.resources != null)
        {
            this.card.setCardBackgroundColor(
                ViewHelper.getColorCompat(
                    this.resources,
                    R.color.negative_grey));
        }
    }

    /**
     Called when the item has stopped moving.
     */
    @Override
    public void onStoppedMoving()
    {
        if (this.card != null && this.resources != null)
        {
            // Restores the white background that onStartedMoving replaced with grey.
            this.card.setCardBackgroundColor(ViewHelper.getColorCompat(
                this.resources,
                R.color.full_white));
        }
    }

    // ITEM EVENT LISTENERS //

    /**
     * Listener for when our remove button is clicked.
     */
    private final View.OnClickListener removeClickListener
        = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // Clicks after destroy or before the first bind are ignored.
            if (listener != null && item != null)
            {
                listener.onItemRemoved(item);
            }
        }
    };

    /**
     * Listener for when our parent container is tapped.
     */
    private final View.OnClickListener itemClickListener
        = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            if (listener != null && item != null)
            {
                listener.onItemTapped(item);
            }
        }
    };
}
