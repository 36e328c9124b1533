/*
 * A vertical SeekBar with the same measure and size swapping as VerticalSeekBar, but rotated the
 * other way so progress 0 is at the top and max at the bottom. Touches set progress from their Y
 * position. No tracking calls are made from this class.
 */
package com.brivevio.tvlink.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

//  Scroll up for 0%, scroll down for 100%.
public class VerticalSeekBar_Reverse extends SeekBar {

    public VerticalSeekBar_Reverse(Context context) {
        super(context);
    }

    public VerticalSeekBar_Reverse(Context context, AttributeSet attrs,
                                   int defStyle) {
        super(context, attrs, defStyle);
    }

    public VerticalSeekBar_Reverse(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onDraw(@NonNull Canvas c) {
        // Rotating by 90 and shifting by the width maps the track's left end to the top of the
        // view.
        c.rotate(90);
        c.translate(0, -getWidth());

        super.onDraw(c);
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:

                // For example, with max 100 and height 400, y 100 gives i = 75 and progress 25.
                // Out-of-range values are not clamped here and are left to setProgress.
                int i = getMax() - (int) (getMax() * event.getY() / getHeight());
                setProgress(getMax() - i);

                //	on resize, reposition knob
                onSizeChanged(getWidth(), getHeight(), 0, 0);
                break;
            default:
                break;
        }
        return true;
    }

}
