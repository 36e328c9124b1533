package com.brivevio.tvlink.vimeo.holders2;

import android.content.res.Resources;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.util.LayoutUtils;
import com.brivevio.tvlink.util.ViewHelper;
import com.brivevio.tvlink.ui.Animations;
import com.brivevio.tvlink.viewholders.BaseViewHolder;
import com.brivevio.tvlink.vimeo.browse.VimeoListFragment;

/**
 * Displays the header for search requests
 */
public class SearchHeaderViewHolder extends BaseViewHolder {
    /**
     * Listens for when the header is collapsed
     */
    public interface SearchHeaderListener{
        /**
         * Called when the search header is collapsed
         */
        void onCollapsed();
    }

    /* flag indicating whether or not the type menu is showing */
    private boolean typeMenuExpanded = false;

    /* the text view that displays the search term */
    private final TextView termView;

    /* the text view that displays secondary header text info */
    private final TextView secondaryView;

    /* button container */
    private final RelativeLayout selectButtonContainer;

    /* the icon that shows the direction of the arrow for the button container */
    private final ImageView selectButtonIcon;

    /* the text view that displays the select type text */
    private final TextView selectButtonText;

    /* layout that contains the sort buttons */
    private final RelativeLayout typeContainer;

    /* button that sets the requested type of search to videos */
    private final TextView videosButton;

    /* button that sets the requested type of search to channel */
    private final TextView channelsButton;

    /* button that sets the requested type of search to user */
    private final TextView usersButton;

    /* button that sets the requested type of search to groups */
    private final TextView groupsButton;

    /* overlay icon */
    private final ImageView headerIconView;

    /* overlay loading view */
    private final ProgressBar loadingView;

    /* animation settings */
    private ExtendedApp.AnimationConfig settings;

    /* the selected type of seach */
    private byte selectedType;

    /* listens when there is a change to sort */
    private VimeoListFragment.SortChangeListener typeListener;

    /* resources for this view holder */
    private Resources resources;

    /* the listener for collapse events */
    private final SearchHeaderListener collapseListener = new SearchHeaderListener()
    {
        @Override
        public void onCollapsed() {
            // bind returns this listener so the owner can collapse the header. It has an effect
            // only after a bind that set resources and settings.
            animateHeader(true, true);
        }
    };

    /* listener for when the select type button is clicked */
    private final View.OnClickListener toggleClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v) {
            // Each tap flips the menu, animating whenever the state actually changes.
            animateTypeMenu(!typeMenuExpanded, true);
        }
    };

    /* listener for when the videos button is tapped */
    private final View.OnClickListener videosClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v) {
            // Type codes are 0 videos, 1 users, 2 groups and 3 channels. They must match typeLabel
            // and the values the sort listener expects.
            selectType((byte) 0);
        }
    };

    /* listener for when the channels button is tapped */
    private final View.OnClickListener channelsClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v) {
            selectType((byte) 3);
        }
    };

    /* listener for when the users button is tapped */
    private final View.OnClickListener usersClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v) {
            selectType((byte) 1);
        }
    };

    /* listener for when the groups button is tapped */
    private final View.OnClickListener groupsClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v) {
            selectType((byte) 2);
        }
    };

    /**
     * Creates a new instance of the view holder
     * @param view the header view
     */
    public SearchHeaderViewHolder(View view){
        super(view);
        termView = (TextView)view.findViewById(R.id.hqcp_search_header_term);
        secondaryView = (TextView)view.findViewById(R.id.hqcp_search_header_secondary);
        selectButtonContainer = (RelativeLayout)view.findViewById(R.id.hqcp_search_select_button_container);
        selectButtonIcon = (ImageView)view.findViewById(R.id.hqcp_search_select_button_icon);
        selectButtonText = (TextView)view.findViewById(R.id.hqcp_search_select_button_text);
        typeContainer = (RelativeLayout)view.findViewById(R.id.hqcp_search_select_type_container);
        videosButton = (TextView)view.findViewById(R.id.hqcp_search_select_type_videos);
        channelsButton = (TextView)view.findViewById(R.id.hqcp_search_select_type_channels);
        usersButton = (TextView)view.findViewById(R.id.hqcp_search_select_type_users);
        groupsButton = (TextView)view.findViewById(R.id.hqcp_search_selected_type_groups);
        headerIconView = (ImageView)view.findViewById(R.id.hqcp_search_header_icon);
        loadingView = (ProgressBar)view.findViewById(R.id.hqcp_search_header_loading);
    }

    /**
     * Updates the loading view widget tint
     * @param res the resources for this view
     */
    private void updateLoadingTint(Resources res){
        // Tinting is applied only on Lollipop and later. Older versions keep the default progress
        // colour.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                res != null && loadingView != null) {
            ViewHelper.tintProgressBar(loadingView, ViewHelper.getColorCompat(res, R.color.primary_white));
        }
    }

    /**
     * Binds a position to the view holder
     * @param res the resources to display text
     * @param anim the animation settings
     * @param selType the selected type when the header was created
     * @param searchTerm the search term
     * @param totalItems the total number of items returned in the search
     * @param listener the sort change listener
     * @return the listener to collapse the view
     */
    public SearchHeaderListener bind(Resources res, ExtendedApp.AnimationConfig anim, byte selType, String searchTerm, int totalItems, VimeoListFragment.SortChangeListener listener){
        // An early return leaves settings and resources unset, so both animate methods return
        // without doing anything until a full bind.
        if(res == null || searchTerm == null || anim == null){
            return collapseListener;
        }

        // The fields must be assigned before the two reset calls below. Otherwise those calls see
        // null settings or resources and return early.
        updateLoadingTint(res);
        settings = anim;
        resources = res;
        selectedType = selType;
        typeListener = listener;

        /* hide the views immediately */
        animateTypeMenu(false, false);
        animateHeader(false, false);

        if(termView != null){
            termView.setText(searchTerm);
        }

        if (secondaryView != null) {
            // Example: 42 results passes "42" into the count_items format string.
            secondaryView.setText(res.getString(R.string.count_items, Integer.toString(totalItems)));
        }

        if(selectButtonText != null){
            selectButtonText.setText(typeLabel(res, selType));
        }

        // Listeners are attached only when all five buttons exist. If any is missing, none of them
        // responds.
        if(selectButtonContainer != null &&
                videosButton != null &&
                channelsButton != null &&
                usersButton != null &&
                groupsButton != null){
            selectButtonContainer.setOnClickListener(toggleClickListener);
            videosButton.setOnClickListener(videosClickListener);
            channelsButton.setOnClickListener(channelsClickListener);
            usersButton.setOnClickListener(usersClickListener);
            groupsButton.setOnClickListener(groupsClickListener);
        }

        return collapseListener;
    }

    /**
     * Creates a type label
     * @param res the resources for this view
     * @param selType the selected type
     * @return the name of the type
     */
    private static String typeLabel(Resources res, byte selType){
        String label;

        /* set the button text to be the correct type selected */
        switch(selType){
            // Any code other than 0 to 3 gives an empty label.
            case 0:
                label = res.getString(R.string.videos);
                break;
            case 2:
                label = res.getString(R.string.groups);
                break;
            case 3:
                label = res.getString(R.string.channels);
                break;
            case 1:
                label = res.getString(R.string.users);
                break;
            default:
                label = "";
                break;
        }

        return label;
    }

    /**
     * Selects the type to search for and triggers the search
     * @param type the type to search for
     */
    private void selectType(byte type){
        // The menu closes before the listener is told, even when the same type is chosen again.
        animateTypeMenu(false, true);

        /* update button text if there is a change */
        if(type != selectedType && resources != null && selectButtonText != null){
            selectButtonText.setText(typeLabel(resources, type));
        }
        selectedType = type;

        /* notify the listener of the selected type */
        if(typeListener != null){
            typeListener.onSearchTypeChanged(type);
        }
    }

    @Override
    public void setInitialDisplay(int type) { }

    @Override
    public boolean useRipple() {
        return false;
    }

    /**
     * Binds an invalid dataset to the view holder
     */
    @Override
    public void bindInvalidDataSet() { }

    /**
     * Expands or contracts the sort type menu
     * @param expanded whether or not to set the menu in expanded mode
     * @param animated whether or not to animate the change
     */
    private void animateTypeMenu(boolean expanded, boolean animated){
        if(typeContainer == null || selectButtonIcon == null || settings == null){
            return;
        }

        // The menu animates only when the state changes and animation is requested. Every other
        // case sets the final state immediately.
        if(typeMenuExpanded != expanded && animated){
            if(expanded){
                /* get the measured height of the container so we can animate in properly */
                typeContainer.measure(
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                );

                int height = typeContainer.getMeasuredHeight();
                // The final WRAP_CONTENT argument lets the height follow the content after the
                // expand, instead of staying at the measured value.
                Animations.height(typeContainer, 0, height, null, settings.shortAnimTime, ViewGroup.LayoutParams.WRAP_CONTENT, settings);
            }
            else{
                Animations.height(typeContainer, typeContainer.getHeight(), 0, null, settings.shortAnimTime, 0, settings);
            }

            // Each animated toggle turns the arrow by 180 degrees.
            Animations.rightAngleRotation(selectButtonIcon, 180f, settings.shortAnimTime, settings);
        }
        else{
            typeContainer.setVisibility(expanded ? View.VISIBLE : View.GONE);
            // The instant path always resets the arrow to 0 degrees, even when it shows the menu
            // expanded.
            ViewHelper.setRotationCompat(selectButtonIcon, 0f);
        }

        // The flag is updated on both paths, so it always matches the last state that was
        // requested.
        typeMenuExpanded = expanded;
    }

    /**
     * Animates the header
     * @param collapsed whether or not to collapse or expand the header
     * @param animated whether or not to animate the change
     */
    private void animateHeader(boolean collapsed, boolean animated){
        // resources is set only by bind, so nothing happens before a bind that passed the null
        // checks.
        if(headerIconView == null || loadingView == null || resources == null){
            return;
        }

        if(animated){
            // Example: 24dp becomes the offset. On collapse the icon slides from 0 to -offset
            // while the loading view slides from +offset to 0. Expanding runs both in reverse.
            int offset = LayoutUtils.dpToPxRes(resources, 24);

            headerIconView.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.VISIBLE);

            /* slide the icon and the loading view */
            Animations.y(headerIconView, collapsed ? 0f : -offset, collapsed ? -offset : 0f, null, settings.shortAnimTime, settings);
            Animations.y(loadingView, collapsed ? offset : 0f, collapsed ? 0f : offset, null, settings.shortAnimTime, settings);
        }
        else{
            // Instant mode clears any slide offset and shows exactly one of the icon and the
            // loading view.
            headerIconView.setY(0f);
            loadingView.setY(0f);
            headerIconView.setVisibility(collapsed ? View.GONE : View.VISIBLE);
            loadingView.setVisibility(collapsed ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Releases resources
     */
    @Override
    public void destroy() { }
}
