/*
 * Shows the search header: the search term, a result count, an icon that swaps with a progress bar
 * while searching, and a checkbox to include online results. configure stores Resources, the app's
 * animation config and the SearchModeListener, fills the text, and sets the checkbox. It then
 * returns a SearchHeaderListener the owner uses to push later changes of search state, count and
 * term. A tap on the checkbox or on its container reports the new checked state through
 * onSearchModeChanged.
 */
package com.brivevio.tvlink.home.listitems;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Build;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.home.base.HomeSearchFragment.SearchModeListener;
import com.brivevio.tvlink.ui.Animations;
import com.brivevio.tvlink.util.LayoutUtils;
import com.brivevio.tvlink.util.ViewHelper;
import com.brivevio.tvlink.viewholders.BaseViewHolder;

/**
 * Search header item. Contains a checkbox to toggle between online results and
 * just local.
 */
public class SearchHeaderViewHolder extends BaseViewHolder {

    private final CardView card;
    private final CheckBox checkBox;
    private final TextView secondaryText;
    private final TextView termText;
    private final ProgressBar progressBar;
    private final ImageView iconView;

    /**
     * Resources and animationConfig are null until configure runs; the update helpers check for
     * that and do nothing before then.
     */
    private Resources resources;
    private ExtendedApp.AnimationConfig animationConfig;
    private SearchModeListener listener;

    public SearchHeaderViewHolder(View itemView) {
        super(itemView);

        this.card = (CardView) itemView;
        this.checkBox = (CheckBox) itemView.findViewById(R.id.home_search_include_online_results_checkbox);
        this.secondaryText = (TextView) itemView.findViewById(R.id.home_search_header_secondary);
        this.termText = (TextView) itemView.findViewById(R.id.home_search_header_term);
        this.progressBar = (ProgressBar) itemView.findViewById(R.id.home_search_searching_indicator);
        this.iconView = (ImageView) itemView.findViewById(R.id.home_search_header_icon);
    }

    public SearchHeaderListener configure(final Context context,
                                           final boolean onlineResults,
                                           final String searchTerm,
                                           final int totalResults,
                                           final SearchModeListener listener){

        if(context == null){

            // A null context returns null rather than the callbacks, so callers have to handle a
            // null result.
            return null;
        }

        //store references
        this.resources = context.getResources();
        // The application context must be an ExtendedApp, or this cast throws.
        this.animationConfig = ((ExtendedApp)context.getApplicationContext()).getScreenConfig(context);

        //style the card
        this.card.setCardBackgroundColor(ViewHelper.getColorCompat(this.resources, R.color.negative_deep_grey));

        //store listener
        this.listener = listener;

        //set text states
        updateTerm(searchTerm);
        // The term is set before the count. updateTerm ignores an empty term, so the previous term
        // stays shown.
        updateCount(totalResults);

        //add listeners
        final RelativeLayout container = (RelativeLayout) card.findViewById(R.id.home_search_include_online_results_container);
        this.checkBox.setChecked(onlineResults);
        this.checkBox.setOnClickListener(this.checkBoxClickListener);
        container.setOnClickListener(this.containerClickListener);

        //tint on API 21+
        tintCheckbox(this.resources);

        // The same callback object is returned on every configure, and routes to this holder's
        // update methods.
        return this.callbacks;
    }

    private void updateCount(final int count){

        if(this.secondaryText != null && this.resources != null){

            // A count of 0 or less clears the label. For example, 12 formats count_items with the
            // string "12".
            this.secondaryText.setText(count > 0 ? this.resources.getString(R.string.count_items, Integer.toString(count)) : "");
        }
    }

    private void updateTerm(final String term){

        if(this.termText != null && term != null && term.length() > 0){

            this.termText.setText(term);
        }
    }

    private void animateToggle(final boolean searching, final boolean animate){

        // Does nothing until configure has set animationConfig.
        if(this.progressBar == null || this.iconView == null || this.animationConfig == null){
            return;
        }

        //animate
        if(animate){

            //prepare
            final float moveAmount = LayoutUtils.dpToPxRes(this.resources, 56);

            //animate
            Animations.y(this.progressBar, searching ? -moveAmount : 0f, searching ? 0f : -moveAmount, null, this.animationConfig.shortAnimTime, this.animationConfig);
            Animations.y(this.iconView, searching ? 0f : moveAmount, searching ? moveAmount : 0f, null, this.animationConfig.shortAnimTime, this.animationConfig);

        }else{

            // Without animation, one view is shown and the other hidden, so exactly one is
            // visible.
            this.progressBar.setVisibility(searching ? View.VISIBLE : View.GONE);
            this.iconView.setVisibility(searching ? View.GONE : View.VISIBLE);
        }
    }

    private void notifyChecked(final boolean checked){

        if(this.listener != null){

            this.listener.onSearchModeChanged(checked);
        }
    }

    @SuppressLint("NewApi")
    @TargetApi(21)
    private void tintCheckbox(final Resources resources){

        //tint checkbox on Lollipop and up
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && this.checkBox != null && resources != null && this.progressBar != null){

            final int color = ViewHelper.getColorCompat(resources, R.color.primary_white);
            this.checkBox.setButtonTintList(ColorStateList.valueOf(color));
            ViewHelper.tintProgressBar(this.progressBar, color);
        }
    }

    //** BEGIN LISTENER DEFINITIONS **

    public interface SearchHeaderListener{

        void onSearchingChanged(final boolean searching, final boolean animate);

        void onCountChanged(final int count);

        void onTermChanged(final String newTerm);
    }

    /**
     * Lets the owner update the header in place after configure, as the search progresses.
     */
    private final SearchHeaderListener callbacks = new SearchHeaderListener() {
        @Override
        public void onSearchingChanged(boolean searching, boolean animate) {
            animateToggle(searching, animate);
        }

        @Override
        public void onCountChanged(int count) {
            updateCount(count);
        }

        @Override
        public void onTermChanged(String newTerm) {
            updateTerm(newTerm);
        }
    };

    private final View.OnClickListener checkBoxClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(SearchHeaderViewHolder.this.checkBox != null){
                // A CheckBox has already toggled itself when its click listener runs, so isChecked
                // is the new state.
                notifyChecked(SearchHeaderViewHolder.this.checkBox.isChecked());
            }
        }
    };

    private final View.OnClickListener containerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if(SearchHeaderViewHolder.this.checkBox != null){

                //toggle state
                SearchHeaderViewHolder.this.checkBox.setChecked(!SearchHeaderViewHolder.this.checkBox.isChecked());

                //report change
                notifyChecked(SearchHeaderViewHolder.this.checkBox.isChecked());
            }
        }
    };

    //** END LISTENER DEFINITIONS **

    @Override
    public boolean useRipple() {
        return false;
    }

    @Override
    public void setInitialDisplay(int i) {

    }

    @Override
    public void bindInvalidDataSet() {

    }

    @Override
    public void destroy() {

    }
}
