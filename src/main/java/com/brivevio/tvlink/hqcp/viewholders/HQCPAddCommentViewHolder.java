/*
 * Shows a row for adding a comment. bindData tints a floating action button in the primary green
 * for all three colour slots, sets a comment icon on it, and wires the button and the whole row to
 * one click handler. A tap calls onLoadMore on the HQCPCommentsAdapter.RowListener passed to the
 * latest bindData call, or does nothing once destroy has cleared that listener.
 */
package com.brivevio.tvlink.hqcp.viewholders;

import android.content.res.Resources;
import android.support.design.widget.FloatingActionButton;
import android.view.View;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.hqcp.adapters.HQCPCommentsAdapter;
import com.brivevio.tvlink.util.ViewHelper;
import com.brivevio.tvlink.viewholders.BaseViewHolder;

/**
 * contains the view holder for adding a comment
 */
public class HQCPAddCommentViewHolder extends BaseViewHolder {

    // listens for events
    private HQCPCommentsAdapter.RowListener eventListener;

    // add comment icon view
    private final FloatingActionButton addIcon;

    // layout
    private final View rootView;

    @Override
    public void destroy() {
        eventListener = null;
    }

    @Override
    public boolean useRipple() {
        return true;
    }

    @Override
    public void setInitialDisplay(int type) {
        // do nothing
    }

    public HQCPAddCommentViewHolder(View view) {
        super(view);
        rootView = view;
        // The icon may be absent from the layout, which is why bindData checks it for null before
        // styling.
        addIcon = (FloatingActionButton) rootView.findViewById(R.id.hqcp_add_comment_icon);
    }

    public void bindData(final Resources resources, HQCPCommentsAdapter.RowListener listener) {

        eventListener = listener;

        // action group button coloring
        final int btnIconColor = ViewHelper.getColorCompat(resources, R.color.primary_green);

        // add comment button
        if(addIcon != null) {
            // The same three-colour array fills every slot, and the same addClick handler used for
            // the row is passed to styleButton.
            ViewHelper.styleButton(addIcon, new int[] { btnIconColor, btnIconColor, btnIconColor }, null, addClick);
            addIcon.setImageResource(R.drawable.comment);
        }

        // root click event
        rootView.setOnClickListener(addClick);
    }

    @Override
    public void bindInvalidDataSet() {

        if(rootView != null) {
            rootView.setVisibility(View.GONE);
        }
    }

    // ui actions //////////////////////////////////////////////////////////////////
    private final View.OnClickListener addClick  = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (eventListener != null) {
                // The call is skipped when no listener has been bound or destroy has cleared it.
                eventListener.onLoadMore();
            }
        }
    };
}
