/*
 * Fills an account header row with the signed-in user's avatar, display name and email, and
 * forwards taps on the sign-out text to a HeaderViewHolderEventListener. The row can be hidden by
 * bindInvalidDataSet, and a later bindData call makes it visible again. The click handler reads
 * the listener field only at tap time, so destroy, which nulls that field, makes later taps do
 * nothing.
 */
package com.brivevio.tvlink.hqcp.viewholders;

import android.view.View;
import android.widget.TextView;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.ui.CircleImageView;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.viewholders.BaseViewHolder;
import com.brivevio.tvlink.youtube.api.ChannelJsonCodec;

/**
 * Header view holder    holds the header for an account section with the ability to
 * sign out of their account
 */
public class HQCPAccountHeaderViewHolder extends BaseViewHolder {

    // listens for events
    private HeaderViewHolderEventListener eventListener;

    // views/layout
    private final CircleImageView userThumb;
    private final TextView userName;
    private final TextView userEmail;
    private final TextView signoutButton;
    private final View viewRoot;

    @Override
    public void destroy() {
        eventListener = null;
    }

    @Override
    public boolean useRipple() {
        return false;
    }

    @Override
    public void setInitialDisplay(int type) {
        // do nothing
    }

    public HQCPAccountHeaderViewHolder(View view) {
        super(view);
        viewRoot = view;
        userThumb = (CircleImageView)viewRoot.findViewById(R.id.hqcp_account_header_thumb);
        userName = (TextView)viewRoot.findViewById(R.id.hqcp_account_header_display_name);
        userEmail = (TextView)viewRoot.findViewById(R.id.hqcp_account_header_display_email);
        signoutButton = (TextView)viewRoot.findViewById(R.id.hqcp_account_header_signout);
    }

    public void bindData(ChannelJsonCodec.AccountInfo accountInfo, ImageLoader loader, HeaderViewHolderEventListener eventListener) {
        // The listener is replaced on every bind, so a recycled holder always reports to the
        // listener passed most recently.
        this.eventListener = eventListener;

        // bind data
        if(accountInfo.imageUrl != null && accountInfo.imageUrl.length() > 0) {
            // A null or empty URL skips the load, so the avatar view keeps whatever it already
            // shows.
            loader.DisplayImage(accountInfo.imageUrl, userThumb, false);
        }

        if(accountInfo.displayName != null) {
            userName.setText(accountInfo.displayName);
        }

        if(accountInfo.email != null) {
            userEmail.setText(accountInfo.email);
        }

        // sign out button
        signoutButton.setOnClickListener(signoutClick);

        // This undoes bindInvalidDataSet, which sets the root to GONE; without it a recycled row
        // that was once invalid would stay hidden.
        if(viewRoot.getVisibility() != View.VISIBLE) {
            viewRoot.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void bindInvalidDataSet() {
        if(viewRoot != null) {
            viewRoot.setVisibility(View.GONE);
        }
    }

    private final View.OnClickListener signoutClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // A tap arriving after destroy, or before the first bindData call, finds a null
            // listener and is dropped.
            if (eventListener != null) {
                eventListener.onSignout();
            }
        }
    };
}
