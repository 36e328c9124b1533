package com.brivevio.tvlink.home.listitems;

import android.graphics.Color;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.TextView;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.home.base.BaseHomeFragment.HomeFragmentListener;
import com.brivevio.tvlink.home.card.FeatureViewHolder;
import com.brivevio.tvlink.util.ViewHelper;

/**
 * ViewHolder for the top feature cards in the Home screen.
 */
public class FeatureCardViewHolder extends FeatureViewHolder{

    private HomeFragmentListener listener;
    private final CardView card;
    private final FloatingActionButton iconButton;
    private final TextView titleText;
    private final TextView descriptionText;

    public FeatureCardViewHolder(View itemView) {
        super(itemView);
        // The item root itself must be a CardView, or this cast throws.
        this.card = (CardView) itemView;
        this.iconButton = (FloatingActionButton)this.card.findViewById(R.id.home_feature_icon);
        this.titleText = (TextView) this.card.findViewById(R.id.home_feature_title);
        this.descriptionText = (TextView) this.card.findViewById(R.id.home_feature_description);
    }

    /**
     * Populate method, binds the parameter data and listeners to the view holder.
     *
     * @param cornerRadius : card corner radius in px.
     * @param type : byte source type.
     * @param iconId : int res id of icon to use.
     * @param iconColors : int array of icon colours.
     * @param title : String feature title.
     * @param description : String description.
     * @param listener : HomeFragmentListener.
     */
    public void populate(final int cornerRadius,
                         final byte type,
                         final int iconId,
                         final int[] iconColors,
                         final String title,
                         final String description,
                         final HomeFragmentListener listener){

        //update listener reference
        this.listener = listener;

        //style the card
        ViewHelper.styleCard(this.card, cornerRadius, Color.WHITE, 2.0f);

        //populate and style the button
        if(this.iconButton != null){

            // The source type travels as a Byte tag on both the button and the card. The shared
            // click listener reads it back from whichever view was clicked.
            this.iconButton.setTag(type);
            this.iconButton.setImageResource(iconId);
            // The button and the card share one click listener, so both report the same display
            // type.
            ViewHelper.styleButton(this.iconButton, iconColors, null, this.clickListener);
        }

        //set title text
        if(this.titleText != null){

            this.titleText.setText(title == null ? "" : title);
        }

        //set description
        if(this.descriptionText != null){

            this.descriptionText.setText(description == null ? "" : description);
        }

        //set the card listener
        this.card.setTag(type);
        this.card.setOnClickListener(this.clickListener);
    }

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            //check free-ness
            if(FeatureCardViewHolder.this.listener == null || v == null){
                return;
            }

            //get display type from tag
            final Object tag = v.getTag();
            // Any tag that is not a Byte, including null, is ignored, so the cast below cannot
            // fail.
            if(tag == null || !(tag instanceof Byte)){
                return;
            }

            // The unboxed tag is the type given to populate.
            FeatureCardViewHolder.this.listener.onAction((byte) tag);
        }
    };

    /**
     * Clears any manually set references.
     */
    @Override
    public void destroy(){
        // Once the listener is cleared, clicks on the card or button are dropped by the null check
        // in the listener.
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

}
