/*
 * Binds one media item in a playlist that the user can reorder by dragging. configure stores the
 * item, Resources and PlaylistItemListener, loads a thumbnail, fills the duration, title and
 * secondary text, and wires the card click and the remove button to the listener, passing the
 * stored item. The thumbnail is either an image that ImageLoader fetches and that is sized once
 * its bitmap arrives, or a padded drawable on a coloured background. The MovableViewHolder hooks
 * allow moving but not swiping, and grey the card while it is dragged. configure must run before
 * the click and drag hooks, because they read the fields it sets.
 */
package com.brivevio.tvlink.home.listitems;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.data.MediaItem;
import com.brivevio.tvlink.data.MediaItemHelper;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.ui.recyclerviewdragdrop.MovableViewHolder;
import com.brivevio.tvlink.util.AspectRatio;
import com.brivevio.tvlink.util.LayoutUtils;
import com.brivevio.tvlink.util.ViewHelper;

/**
 * View holder for single playlist item.
 */
public class PlaylistItemViewHolder extends MovableViewHolder {

    private final CardView card;
    private final ImageView thumbView;
    private final ImageView removeButton;
    private final TextView lengthText;
    private final TextView titleText;
    private final TextView secondaryText;
    private final RelativeLayout textContainer;

    /**
     * Kept so that the image-loaded callback and the drag hooks can resolve colours and dimensions
     * after configure returns.
     */
    private Resources resources;
    private PlaylistItemListener listener;
    /**
     * The item of the latest bind. Both click handlers pass this to the listener.
     */
    private MediaItem item;

    public PlaylistItemViewHolder(CardView itemView) {
        super(itemView);

        //get the containing card
        this.card = itemView;

        //get other views
        this.thumbView = (ImageView) itemView.findViewById(R.id.single_playlist_management_item_thumb);
        this.removeButton = (ImageView) itemView.findViewById(R.id.single_playlist_management_item_remove_button);
        this.lengthText = (TextView) itemView.findViewById(R.id.single_playlist_management_item_length);
        this.titleText = (TextView) itemView.findViewById(R.id.single_playlist_management_item_title);
        this.secondaryText = (TextView) itemView.findViewById(R.id.single_playlist_management_item_secondary);
        this.textContainer = (RelativeLayout) itemView.findViewById(R.id.single_playlist_management_item_text_container);
    }

    /**
     * Configure method. Loads parameter data into the view.
     */
    public void configure(final ImageLoader loader,
                          final MediaItem item,
                          final Context context,
                          final Resources resources,
                          final PlaylistItemListener listener){

        //check data
        if(item == null){
            // A null item leaves the previous item, listener and views in place.
            return;
        }

        //style the card
        ViewHelper.styleCard(this.card, LayoutUtils.dpToPx(context, 2), Color.WHITE, 2.0f);

        //store references
        this.item = item;
        // Must be set before loadThumbnail, whose colour branch and sizing read this.resources,
        // not the method argument.
        this.resources = resources;
        this.listener = listener;

        //load thumb
        loadThumbnail(context, loader, item);

        //set length
        if(item.duration != null && item.duration.length() > 0){

            // The length label is shown only when the duration text is non-empty. Otherwise it is
            // hidden rather than left blank.
            this.lengthText.setText(item.duration);
            this.lengthText.setVisibility(View.VISIBLE);

        }else {

            //hide it
            this.lengthText.setVisibility(View.GONE);
        }

        //remove button listener
        this.removeButton.setOnClickListener(this.removeClickListener);

        //title
        this.titleText.setText(item.displayName != null ? item.displayName : "");

        //secondary text
        boolean singleLine = false;
        // A type of 0 gives a one-line row: the secondary text is hidden and the text block is
        // centred against the thumbnail.
        if(item.type == 0){

            //single line representation
            this.secondaryText.setVisibility(View.GONE);
            singleLine = true;

        }else{

            //two line, show
            this.secondaryText.setVisibility(View.VISIBLE);
            this.secondaryText.setText(item.secondary != null ? item.secondary : "");
        }

        //rule container align relative to thumbnail
        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) this.textContainer.getLayoutParams();
        if(singleLine){

            // The centring rule is set on the text container's existing RelativeLayout params.
            rlp.addRule(RelativeLayout.CENTER_VERTICAL);

        }else{

            // Passing 0 removes the centring rule, so a reused holder that last showed a one-line
            // row does not keep it.
            rlp.addRule(RelativeLayout.CENTER_VERTICAL, 0);
        }
        this.textContainer.setLayoutParams(rlp);

        //set listener
        this.card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(PlaylistItemViewHolder.this.listener != null && PlaylistItemViewHolder.this.item != null){

                    PlaylistItemViewHolder.this.listener.onItemClicked(PlaylistItemViewHolder.this.item);
                }
            }
        });
    }

    private void loadThumbnail(final Context context,
                               final ImageLoader loader,
                               final MediaItem media){

        // With no context, loader or media, the thumbnail keeps whatever the previous bind set.
        if(context == null || loader == null || media == null){
            return;
        }

        // A remote image is used only when the style has no colour resource and has an image path.
        // Every other case draws the style's drawable on its colour.
        final MediaItemHelper.IconStyle styling = MediaItemHelper.iconStyleFor(context, media);

        //load the image if no colour is given
        if(styling.colorRes == 0 && styling.imagePath != null){

            // Loaded images fill the view with no padding. The padding from an earlier drawable
            // bind is removed.
            this.thumbView.setPadding(0, 0, 0, 0);

            loader.DisplayImage(styling.imagePath, thumbView, new ImageLoader.OnImageLoadedListener() {

                @Override
                public void onImageLoaded(ImageView imageView, Bitmap bitmap) {

                    if(bitmap != null){

                        byte aspectRatio = AspectRatio.classify(bitmap.getWidth(), bitmap.getHeight());
                        // The size comes from the real bitmap dimensions, and is applied to this
                        // holder's thumbView rather than to the view passed to the callback.
                        applyThumbSize(PlaylistItemViewHolder.this.resources, PlaylistItemViewHolder.this.thumbView, aspectRatio);
                    }
                }
            }, false);

        }else{

            //pad the icon
            int padding = LayoutUtils.dpToPx(context, 8);
            // Drawable icons are inset by 8dp on each side, so the coloured background shows
            // around them.
            this.thumbView.setPadding(padding, padding, padding, padding);

            this.thumbView.setBackgroundColor(ViewHelper.getColorCompat(this.resources, styling.colorRes));
            if(styling.drawableRes != 0){

                this.thumbView.setImageResource(styling.drawableRes);
                // Here the style's groupType is used as the size code, in place of a ratio
                // measured from a bitmap.
                applyThumbSize(this.resources, this.thumbView, styling.groupType);
            }
        }
    }

    /**
     * Writes a width and height straight into the view's existing layout params, both scaled to
     * 70%. The width is always based on varied_record_image_width. Code 0 gives the tallest box, 1
     * a shorter one, 2 a box whose height is the width dimension. Any other code leaves the height
     * at 0.
     */
    private static void applyThumbSize(final Resources resources, final ImageView imageView, final byte aspectRatio){

        if(imageView == null || resources == null){
            return;
        }

        float height = 0f;

        switch (aspectRatio){

            case 0 :

                // For example, with an image height of 100px and 32dp at 64px, the height is
                // 164px, which becomes round(164 × 0.7) = 115px.
                height = resources.getDimension(R.dimen.varied_record_image_height) + LayoutUtils.dpToPxRes(resources, 32);
                break;

            case 1 :

                height = resources.getDimension(R.dimen.varied_record_image_height);
                break;

            case 2 :

                height = resources.getDimension(R.dimen.varied_record_image_width);
                break;
        }

        // For example, a width dimension of 140px gives round(98.0) = 98px.
        imageView.getLayoutParams().width = Math.round(resources.getDimension(R.dimen.varied_record_image_width) * 0.7f);
        imageView.getLayoutParams().height = Math.round(height * 0.7f);
    }

    @Override
    public void destroy(){
        // The item reference is kept; only resources and the listener are dropped.
        this.resources = null;
        this.listener = null;
    }

    @Override
    public void setInitialDisplay(int i) {

    }

    @Override
    public void bindInvalidDataSet() {

    }

    @Override
    public boolean useRipple(){
        return true;
    }

    @Override
    public boolean canMove() {
        // Rows can be dragged to reorder but never swiped away.
        return true;
    }

    @Override
    public boolean canSwipe() {
        return false;
    }

    @Override
    public void onStartedMoving() {

        if(this.card != null){
            // The grey background marks the row being dragged. It reads this.resources, so it
            // depends on configure having run.
            this.card.setCardBackgroundColor(ViewHelper.getColorCompat(this.resources, R.color.negative_grey));
        }
    }

    @Override
    public void onStoppedMoving() {

        if(this.card != null){
            // Restores the white card colour set by styleCard in configure.
            this.card.setCardBackgroundColor(ViewHelper.getColorCompat(this.resources, R.color.full_white));
        }
    }

    /** BEGIN LISTENER DEFINITIONS **/

    private final View.OnClickListener removeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Reports the item of the latest bind. Does nothing once destroy has cleared the
            // listener.
            if(v != null && PlaylistItemViewHolder.this.listener != null && PlaylistItemViewHolder.this.item != null){

                PlaylistItemViewHolder.this.listener.onRemoveClicked(PlaylistItemViewHolder.this.item);
            }
        }
    };

    /**
     * Implemented by the screen that owns the list, which gets the bound MediaItem for a tap on
     * the row or on its remove button.
     */
    public interface PlaylistItemListener{

        void onItemClicked(final MediaItem item);
        void onRemoveClicked(final MediaItem item);
    }

    /** END LISTENER DEFINITIONS **/
}
