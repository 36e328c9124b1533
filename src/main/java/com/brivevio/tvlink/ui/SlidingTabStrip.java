package com.brivevio.tvlink.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.LinearLayout;

import com.brivevio.tvlink.util.ColorUtils;
import com.brivevio.tvlink.util.LayoutUtils;

/**
 * The row of tabs inside a SlidingTabLayout. It paints the page background colour blended
 * between the two pages in view and the indicator under the selected tab, and reports each scroll
 * frame to a StatusChangeListener.
 */
public class SlidingTabStrip extends LinearLayout {

    /**
     * Called on every scroll frame of the pager.
     * color is the background colour blended for this frame (0 when the strip has no colours),
     * position the left-hand page and offset runs from 0 to 1 toward position + 1.
     */
    public interface StatusChangeListener {
        void onStatusChanged(int color, int position, float offset);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int indicatorHeight;
    private int[] backgroundColors;
    private SlidingTabLayout.TabColorizer colorizer;
    private StatusChangeListener statusChangeListener;
    private int position;
    private float offset;
    private int indicatorAlpha = 255;

    SlidingTabStrip(final Context context) {
        super(context);
        setWillNotDraw(false);
        this.indicatorHeight = LayoutUtils.dpToPx(context, 3);
    }

    void setBackgroundColors(final int[] colors) {
        this.backgroundColors = colors;
        invalidate();
    }

    void setCustomTabColorizer(final SlidingTabLayout.TabColorizer colorizer) {
        this.colorizer = colorizer;
        invalidate();
    }

    void setStatusChangeListener(final StatusChangeListener listener) {
        this.statusChangeListener = listener;
    }

    /**
     * Public for the indicator's fade animator.
     */
    public void setIndicatorAlpha(final int alpha) {
        this.indicatorAlpha = alpha;
        invalidate();
    }

    public int getIndicatorAlpha() {
        return this.indicatorAlpha;
    }

    void onViewPagerPageChanged(final int position, final float offset) {
        this.position = position;
        this.offset = offset;
        invalidate();
        if (this.statusChangeListener != null) {
            this.statusChangeListener.onStatusChanged(backgroundColor(), position, offset);
        }
    }

    private int backgroundColor() {
        if (this.colorizer != null) {
            final int next = this.position + 1 < getChildCount() ? this.position + 1 : this.position;
            return blend(this.colorizer.getBackgroundColor(this.position), this.colorizer.getBackgroundColor(next));
        }
        if (this.backgroundColors == null || this.backgroundColors.length == 0) {
            return Color.TRANSPARENT;
        }
        final int last = this.backgroundColors.length - 1;
        return blend(this.backgroundColors[Math.min(this.position, last)], this.backgroundColors[Math.min(this.position + 1, last)]);
    }

    private int indicatorColor(final int tab) {
        return this.colorizer != null ? this.colorizer.getIndicatorColor(tab) : Color.WHITE;
    }

    private int blend(final int current, final int next) {
        // blendColors makes an opaque colour, so equal (possibly transparent) colours are kept
        if (current == next) {
            return current;
        }
        return ColorUtils.blendColors(next, current, this.offset);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        final int background = backgroundColor();
        if (background != Color.TRANSPARENT) {
            canvas.drawColor(background);
        }

        final View tab = getChildAt(this.position);
        if (tab != null) {
            float left = tab.getLeft();
            float right = tab.getRight();
            int color = indicatorColor(this.position);
            final View next = getChildAt(this.position + 1);
            if (next != null && this.offset > 0f) {
                left += this.offset * (next.getLeft() - left);
                right += this.offset * (next.getRight() - right);
                color = blend(color, indicatorColor(this.position + 1));
            }
            this.paint.setColor(color);
            this.paint.setAlpha(Color.alpha(color) * this.indicatorAlpha / 255);
            canvas.drawRect(left, getHeight() - this.indicatorHeight, right, getHeight(), this.paint);
        }
    }
}
