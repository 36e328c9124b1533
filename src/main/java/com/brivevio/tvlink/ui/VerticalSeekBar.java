/*
 * Turns a SeekBar into a vertical one with its minimum at the bottom and its maximum at the top.
 * The measure and size callbacks pass width and height to the base class swapped, and onDraw
 * rotates the canvas so the horizontal track is drawn upright. Touches are turned into progress
 * from their Y position here rather than by the base class. Change callbacks go to a listener held
 * in this class.
 */
package com.brivevio.tvlink.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

//  seek bar rotated to a vertical orientation
public class VerticalSeekBar extends SeekBar{

    /**
     * The listener is kept here and never passed to super, so the base class never calls it; only
     * onTouchEvent does.
     */
    private OnSeekBarChangeListener onChangeListener;
    /**
     * Holds the last reported value so that moves which land on the same progress are not reported
     * again.
     */
    private int lastProgress = 0;

    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The base class is told the swapped size so it lays out the track along the long vertical
        // side.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        // The base class measures with swapped specs, then the result is swapped back to this
        // view's real orientation.
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onDraw(@NonNull Canvas c) {
        // Rotating by -90 and shifting by the height maps the track's left end to the bottom of
        // the view and its right end to the top.
        c.rotate(-90);
        c.translate(-getHeight(), 0);

        super.onDraw(c);
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener onChangeListener) {
        this.onChangeListener = onChangeListener;
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_MOVE:

                // For example, with max 100 and height 400, a touch at y 100 gives 100 - 25 = 75.
                // Touches outside the view are clamped to 0 or max.
                int newProgress = getMax() - (int) (getMax() * event.getY() / getHeight());
                if (newProgress < 0)
                    newProgress = 0;
                if (newProgress > getMax())
                    newProgress = getMax();

                // Down and up send only the start and stop tracking calls; only a move can report
                // a progress change. Progress is still set on all three actions.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (onChangeListener != null)
                        onChangeListener.onStartTrackingTouch(this);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (onChangeListener != null)
                        onChangeListener.onStopTrackingTouch(this);
                } else {
                    // Android analog of "fromUser" for
                    // onProgressChanged in this case
                    // is simply "did touch event
                    // actually change progress value"
                    if (newProgress != lastProgress) {
                        lastProgress = newProgress;
                        if (onChangeListener != null)
                            onChangeListener.onProgressChanged(this, newProgress, true);
                    }
                }

                setProgress(newProgress);

                //	on resize, reposition knob
                onSizeChanged(getWidth(), getHeight(), 0, 0);
                break;
            default:
                break;
        }
        // When enabled, every event is consumed, including ones that are not handled.
        return true;
    }
}
