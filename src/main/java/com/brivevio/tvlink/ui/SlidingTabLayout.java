package com.brivevio.tvlink.ui;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivevio.tvlink.util.LayoutUtils;

/**
 * A scrolling row of tabs bound to a ViewPager: one tab per page, titled by the adapter's
 * getPageTitle; a tap on a tab selects its page, and the indicator and the page background
 * colours follow the pager as it scrolls (see SlidingTabStrip).
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Supplies the indicator and background colour of each tab, in place of the background
     * colours and the white indicator.
     */
    public interface TabColorizer {
        int getIndicatorColor(int position);
        int getBackgroundColor(int position);
    }

    private final SlidingTabStrip tabStrip;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener pageChangeListener;
    private int textColor = Color.WHITE;
    private ObjectAnimator indicatorFade;

    public SlidingTabLayout(final Context context) {
        this(context, null);
    }

    public SlidingTabLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // the tabs share the full width when they fit, and scroll when they don't
        setFillViewport(true);
        this.tabStrip = new SlidingTabStrip(context);
        addView(this.tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setViewPager(final ViewPager viewPager) {
        this.tabStrip.removeAllViews();
        if (this.viewPager != null) {
            this.viewPager.removeOnPageChangeListener(this.internalListener);
        }
        this.viewPager = viewPager;
        if (viewPager == null) {
            return;
        }
        viewPager.addOnPageChangeListener(this.internalListener);

        final PagerAdapter adapter = viewPager.getAdapter();
        final int count = adapter != null ? adapter.getCount() : 0;
        final int padding = LayoutUtils.dpToPx(getContext(), 16);
        for (int i = 0; i < count; i++) {
            final TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            tab.setAllCaps(true);
            tab.setTextColor(this.textColor);
            tab.setPadding(padding, padding, padding, padding);
            final int page = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    SlidingTabLayout.this.viewPager.setCurrentItem(page);
                }
            });
            this.tabStrip.addView(tab, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1f));
        }
        this.tabStrip.onViewPagerPageChanged(viewPager.getCurrentItem(), 0f);
    }

    /**
     * The listener hears the pager's events after the tabs have followed them.
     */
    public void setOnPageChangeListener(final ViewPager.OnPageChangeListener listener) {
        this.pageChangeListener = listener;
    }

    public void setStatusChangeListener(final SlidingTabStrip.StatusChangeListener listener) {
        this.tabStrip.setStatusChangeListener(listener);
    }

    /**
     * One colour per page; the strip's background blends between them while the pager scrolls.
     */
    public void setBackgroundColors(final int[] colors) {
        this.tabStrip.setBackgroundColors(colors);
    }

    public void setCustomTabColorizer(final TabColorizer colorizer) {
        this.tabStrip.setCustomTabColorizer(colorizer);
    }

    public void setCurrentTextColor(final int color) {
        this.textColor = color;
        for (int i = 0; i < this.tabStrip.getChildCount(); i++) {
            ((TextView) this.tabStrip.getChildAt(i)).setTextColor(color);
        }
    }

    public void fadeInIndicator(final int duration) {
        fadeIndicator(255, duration);
    }

    public void fadeOutIndicator(final int duration) {
        fadeIndicator(0, duration);
    }

    private void fadeIndicator(final int alpha, final int duration) {
        if (this.indicatorFade != null) {
            this.indicatorFade.cancel();
        }
        this.indicatorFade = ObjectAnimator.ofInt(this.tabStrip, "indicatorAlpha", this.tabStrip.getIndicatorAlpha(), alpha);
        this.indicatorFade.setDuration(Math.max(duration, 0));
        this.indicatorFade.start();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (this.viewPager != null) {
            scrollToTab(this.viewPager.getCurrentItem(), 0f);
        }
    }

    /**
     * Keeps the tab at position (moved on by offset toward the next one) in the middle of the row.
     */
    private void scrollToTab(final int position, final float offset) {
        final View tab = this.tabStrip.getChildAt(position);
        if (tab != null) {
            final int x = tab.getLeft() + Math.round(offset * tab.getWidth());
            scrollTo(x - (getWidth() - tab.getWidth()) / 2, 0);
        }
    }

    private final ViewPager.OnPageChangeListener internalListener = new ViewPager.OnPageChangeListener() {
        private int scrollState = ViewPager.SCROLL_STATE_IDLE;

        @Override
        public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
            tabStrip.onViewPagerPageChanged(position, positionOffset);
            scrollToTab(position, positionOffset);
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(final int position) {
            // a selection without a scroll (setCurrentItem without smooth scroll) moves the tabs here
            if (this.scrollState == ViewPager.SCROLL_STATE_IDLE) {
                tabStrip.onViewPagerPageChanged(position, 0f);
                scrollToTab(position, 0f);
            }
            if (pageChangeListener != null) {
                pageChangeListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(final int state) {
            this.scrollState = state;
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrollStateChanged(state);
            }
        }
    };
}
