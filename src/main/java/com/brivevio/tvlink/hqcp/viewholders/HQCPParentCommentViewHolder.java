/*
 * Binds the top-level comment of a comment list: author picture, author name, body text and
 * timestamp. bindData fills the views and limits the body to three lines or no limit, according to
 * the expanded flag it is given. It also attaches the expansion listener to the body. Tapping the
 * body animates between the collapsed and the full line count and reports the new state, with the
 * position, to the HQCPCommentsAdapter.RowListener.
 */
package com.brivevio.tvlink.hqcp.viewholders;

import android.animation.ObjectAnimator;
import android.view.View;
import android.widget.TextView;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.hqcp.adapters.HQCPCommentsAdapter;
import com.brivevio.tvlink.hqcp.model.JsonMapper;
import com.brivevio.tvlink.ui.CircleImageView;
import com.brivevio.tvlink.ui.ImageLoader;
import com.brivevio.tvlink.viewholders.BaseViewHolder;

/**
 * a viewholder for showing the top level comment
 */
public class HQCPParentCommentViewHolder extends BaseViewHolder {
    private final View rootView;
    private final CircleImageView authorPicture;
    private final TextView authorName;
    private final TextView commentBody;
    private final TextView date;
    private HQCPCommentsAdapter.RowListener eventListener;
    /**
     * Holds the expanded state: bindData overwrites it from its argument and each handled body tap
     * flips it.
     */
    private boolean isExpanded;

    @Override
    public void destroy() {
        eventListener = null;
    }

    private final View.OnClickListener commentExpansionListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (currentState != 1 || view == null) {
                return;
            }

            Object obj = view.getTag();

            if (obj == null || !(obj instanceof RefTag)) {
                return;
            }

            RefTag tag = (RefTag) obj;

            // With no listener the tap does nothing, so isExpanded is never flipped without the
            // listener being told.
            if (eventListener == null || commentBody == null) {
                return;
            }

            isExpanded = !isExpanded;

            // The collapsed target is the smaller of the actual line count and 3. A 7-line comment
            // animates between 3 and 7, while a 2-line comment animates to 2 either way.
            int maxLines = commentBody.getLineCount();

            if (maxLines > 3) {
                maxLines = 3;
            }

            // ObjectAnimator drives the "maxLines" property through the TextView's setMaxLines,
            // stepping the limit over 200 ms instead of jumping.
            final ObjectAnimator animator = ObjectAnimator.ofInt(commentBody, "maxLines", (isExpanded ?
                    commentBody.getLineCount() : maxLines));
            animator.setDuration(200);
            animator.start();
            eventListener.onExpandedChange(tag.pos, isExpanded);
        }
    };

    @Override
    public boolean useRipple() {
        return false;
    }

    public HQCPParentCommentViewHolder(View rootView) {
        super(rootView);
        this.rootView = rootView;
        this.authorPicture = (CircleImageView) this.rootView.findViewById(R.id.hqcp_comment_author_thumb);
        this.authorName = (TextView) this.rootView.findViewById(R.id.hqcp_comment_author_name);
        this.commentBody = (TextView) this.rootView.findViewById(R.id.hqcp_comment_body);
        this.date = (TextView) this.rootView.findViewById(R.id.hqcp_comment_date);
    }

    @Override
    public void setInitialDisplay(int adPosition) {
        currentState = 0;
        this.rootView.setVisibility(View.INVISIBLE);
        this.rootView.setTag(new RefTag(adPosition, 0));
    }

    public void bindData(int adPosition, ImageLoader imageLoader, JsonMapper.Comment comment, boolean isExpanded, HQCPCommentsAdapter.RowListener clickListener) {
        if (comment == null) {
            bindInvalidDataSet();
            return;
        }

        this.eventListener = clickListener;
        this.rootView.setVisibility(View.VISIBLE);

        if (comment.authorProfileUrl != null && comment.authorProfileUrl.length() > 0) {
            imageLoader.DisplayImage(comment.authorProfileUrl, this.authorPicture, false);
        }

        this.authorName.setText(comment.authorName != null ? comment.authorName : "");

        this.commentBody.setText((comment.commentBody != null ? comment.commentBody :
                ""));
        // Integer.MAX_VALUE sets no line limit for an expanded comment; a collapsed comment shows
        // at most three lines.
        this.commentBody.setMaxLines((isExpanded ? Integer.MAX_VALUE : 3));
        this.commentBody.setTag(new RefTag(adPosition, 0));
        this.commentBody.setOnClickListener(this.commentExpansionListener);
        this.date.setText((comment.timestamp != null ? comment.timestamp : ""));
        this.isExpanded = isExpanded;
        currentState = 1;
    }

    @Override
    public void bindInvalidDataSet() {
        if (this.rootView == null) {
            return;
        }

        this.rootView.setVisibility(View.GONE);
    }
}
