package com.brivevio.tvlink.navmenu;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.viewholders.BaseViewHolder;

public class NavMenuViewHolder extends BaseViewHolder {
    private final TextView titleView;
    private final ImageView iconView;
    private final View itemView;

    // currently bound item
    private NavMenuItems.NavMenuItem item;

    // currently bound listener
    private NavMenuAdapter.OnNavItemSelectedListener listener;

    public NavMenuViewHolder(View itemView) {
        super(itemView);

        this.itemView = itemView;
        this.iconView = (ImageView) this.itemView.findViewById(R.id.nav_menu_item_icon);
        this.titleView = (TextView) this.itemView.findViewById(R.id.nav_menu_item_text);
    }

    @Override
    protected boolean useRipple() {
        return false;
    }

    /**
     * sets up the view
     *
     * @param item     The Item to bind to the viewholder
     * @param selected True if the item is selected, false otherwise
     * @param listener Listener to notify of user selection
     */
    public void bind(NavMenuItems.NavMenuItem item, boolean selected, NavMenuAdapter.OnNavItemSelectedListener listener) {

        // A null item leaves the previous item, listener, colors and content in place.
        if (item != null) {

            // bind variables
            this.item = item;
            this.listener = listener;

            // set colors
            this.itemView.setBackgroundColor(selected ? 0xFFEEEEEE : Color.TRANSPARENT);
            this.iconView.setAlpha(selected ? 1.0f : 0.7f);
            this.titleView.setAlpha(selected ? 1.0f : 0.7f);

            // set data
            this.iconView.setImageResource(item.iconRes);
            this.titleView.setText(item.title);

            // last, set the listener
            this.itemView.setOnClickListener(this.clickListener);

            // view is bound
            this.currentState = STATE_BOUND;
        }
    }

    @Override
    public void bindInvalidDataSet() {
        // no support
    }

    @Override
    public void setInitialDisplay(int angle) {
        // no support
    }

    @Override
    public void destroy() {
        // no support
    }

    /**
     * Reads item and listener when clicked, not when created, so this one instance reports
     * whatever was bound last.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // The listener may be null if the adapter was given none, and then clicks do nothing.
            if (NavMenuViewHolder.this.listener != null && NavMenuViewHolder.this.item != null) {

                NavMenuViewHolder.this.listener
                        .onItemSelected(NavMenuViewHolder.this.item.id);
            }
        }
    };
}
