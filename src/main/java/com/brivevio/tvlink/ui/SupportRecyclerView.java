package com.brivevio.tvlink.ui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A RecyclerView with one-sided padding setters and flush, the same helpers that
 * SlideInRecyclerView offers for its two lists.
 */
public class SupportRecyclerView extends RecyclerView {

    public SupportRecyclerView(final Context context) {
        super(context);
    }

    public SupportRecyclerView(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * Destroys the holders of the attached children (see SlideInRecyclerView.flush).
     */
    public void flush() {
        SlideInRecyclerView.doFlush(this);
    }

    // Clip-to-padding is turned off so list items scroll through the padded area instead of being
    // cut at its edge.
    public void setTopPadding(final int paddingTop) {
        setPadding(getPaddingLeft(), paddingTop, getPaddingRight(), getPaddingBottom());
        setClipToPadding(false);
    }

    public void setRightPadding(final int paddingRight) {
        setPadding(getPaddingLeft(), getPaddingTop(), paddingRight, getPaddingBottom());
        setClipToPadding(false);
    }

    public void setBottomPadding(final int paddingBottom) {
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), paddingBottom);
        setClipToPadding(false);
    }
}
