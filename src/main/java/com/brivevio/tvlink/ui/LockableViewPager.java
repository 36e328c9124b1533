/*
 * A ViewPager whose swiping can be switched off. While locked, touch handling and interception
 * both return false without reaching the pager, so pages stay put and touches pass on to the
 * children.
 */
package com.brivevio.tvlink.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class LockableViewPager extends ViewPager {
    private boolean isLocked = false;

    public LockableViewPager(Context context) {
        super(context);
    }

    public LockableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIsLocked(boolean isLocked) {
        this.isLocked = isLocked;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return (!isLocked && super.onTouchEvent(event));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return (!isLocked && super.onInterceptTouchEvent(event));
    }
}
