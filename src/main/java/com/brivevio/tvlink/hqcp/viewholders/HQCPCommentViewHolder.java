/*
 * Shows one comment with the author picture, name, body, date and an optional replies link, and
 * lets taps expand or collapse the body and open the replies. setInitialDisplay hides the row and
 * sets state 0. bindData fills the row, applies the expanded state passed in and sets state 1.
 * Both click listeners read the adapter position from the RefTag on the tapped view and report to
 * the adapter's RowListener. The expansion listener also animates the body's line limit and
 * reports the new state through onExpandedChange.
 */
package com.brivevio.tvlink.hqcp.viewholders;

import android.animation.ObjectAnimator;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.hqcp.adapters.HQCPCommentsAdapter;
import com.brivevio.tvlink.hqcp.model.JsonMapper;
import com.brivevio.tvlink.ui.CircleImageView;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.viewholders.BaseViewHolder;

/**
 * ViewHolder responsible for an item containing a comment
 */
public class HQCPCommentViewHolder extends BaseViewHolder {

    private final TextView authorName, commentBody, date, repliesText;
    private final CircleImageView authorPicture;
    private final ImageView replyButton;
    private final View rootView;
    private HQCPCommentsAdapter.RowListener eventListener;
    /**
     * Tracks whether the body is expanded; set in bindData and flipped on each body tap that
     * reaches the listener.
     */
    private boolean isExpanded;

    @Override
    public boolean useRipple() {
        return false;
    }

    public HQCPCommentViewHolder(View viewIn) {
        super(viewIn);
        this.rootView = viewIn;
        this.authorPicture = (CircleImageView) this.rootView.findViewById(R.id.hqcp_comment_author_thumb);
        this.replyButton = (ImageView) this.rootView.findViewById(R.id.hqcp_comment_reply_button);
        this.authorName = (TextView) this.rootView.findViewById(R.id.hqcp_comment_author_name);
        this.commentBody = (TextView) this.rootView.findViewById(R.id.hqcp_comment_body);
        this.date = (TextView) this.rootView.findViewById(R.id.hqcp_comment_date);
        this.repliesText = (TextView) this.rootView.findViewById(R.id.hqcp_comment_replies);
    }

    @Override
    public void bindInvalidDataSet() {
        if (this.rootView != null) {
            this.rootView.setVisibility(View.GONE);
        }
    }

    public void bindData(int adapterPosition, ImageLoader imageLoader, JsonMapper.Comment comment, boolean isExpanded, boolean hideReplies, HQCPCommentsAdapter.RowListener eventListener ) {
        if (comment == null) {
            bindInvalidDataSet();
            return;
        }

        this.eventListener = eventListener;
        this.rootView.setVisibility(View.VISIBLE);

        // Without a profile URL, a bundled default avatar is set instead of loading an image.
        if (comment.authorProfileUrl != null && comment.authorProfileUrl.length() > 0) {
            imageLoader.DisplayImage(comment.authorProfileUrl, this.authorPicture, false);
        } else {
            this.authorPicture.setImageResource(R.drawable.default_user_vimeo);
        }

        this.authorName.setText((comment.authorName != null) ? comment.authorName : "");
        this.commentBody.setText((comment.commentBody != null) ? comment.commentBody : "");
        // Expanded bodies allow up to 500 lines and collapsed bodies 3, matching the collapse
        // limit used by the expansion listener.
        this.commentBody.setMaxLines((isExpanded) ? 500 : 3);
        this.commentBody.setTag(new RefTag(adapterPosition, 0));
        this.commentBody.setOnClickListener(this.commentExpansionListener);
        this.date.setText((comment.timestamp != null) ? comment.timestamp : "");


        int count;

        // replyCount is a string; a null or non-numeric value throws, is caught and becomes 0,
        // which hides the replies link, so "12" shows the link and "abc" hides it.
        try {
            count = Integer.parseInt(comment.replyCount);
        } catch (Exception e) {
            count = 0;
        }

        // hideReplies turns the link off even when the comment has replies.
        if (count > 0 && !hideReplies) {
            this.repliesText.setTag(new RefTag(adapterPosition, 0));
            this.repliesText.setOnClickListener(this.openRepliesListener);
            this.repliesText.setVisibility(View.VISIBLE);
        } else {
            this.repliesText.setVisibility(View.GONE);
        }

        // The reply button is hidden on every bind, and nothing in this holder shows it.
        this.replyButton.setVisibility(View.GONE);
        this.isExpanded = isExpanded;
        currentState = 1;
    }

    @Override
    public void setInitialDisplay(int adapterPosition) {
        this.currentState = 0;
        this.rootView.setVisibility(View.INVISIBLE);
        this.rootView.setTag(new RefTag(adapterPosition, 0));
    }

    private final View.OnClickListener commentExpansionListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (currentState == 1 && v != null) {
                Object wrapper = v.getTag();

                if (wrapper != null && wrapper instanceof RefTag) {
                    RefTag tag = (RefTag) wrapper;

                    // Without a listener the tap does nothing at all, including the local expand
                    // or collapse.
                    if (eventListener != null) {
                        // Expanding animates maxLines up to the body's line count; collapsing
                        // animates to that count capped at 3, so a 10-line body collapses to 3 and
                        // a 2-line body stays at 2.
                        int lineCount = commentBody.getLineCount();
                        int maxLines = 3;
                        int toLines = (lineCount > maxLines) ? maxLines : lineCount;

                        /* expand or collapse the text */
                        ObjectAnimator.ofInt(commentBody, "maxLines", (!isExpanded) ? lineCount : toLines).setDuration(200).start();
                        isExpanded = !isExpanded;
                        eventListener.onExpandedChange(tag.pos, isExpanded);
                    }
                }
            }
        }
    };

    private final View.OnClickListener openRepliesListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Replies open only after bindData has set state 1 and while a listener is attached;
            // the position comes from the tag on the replies link.
            if (currentState == 1 && v != null && eventListener != null) {
                Object wrapper = v.getTag();

                if (wrapper != null && wrapper instanceof RefTag) {
                    RefTag tag = (RefTag) wrapper;
                    eventListener.onCommentClick(tag.pos);
                }
            }
        }
    };

    @Override
    public void destroy() {
        // Dropping the listener turns both taps into no-ops until the next bind.
        this.eventListener = null;
    }
}
