/*
 * Holds a loading row with a progress spinner. There is no data to bind and no state to keep.
 * setColor tints the spinner, and only on API 21 or later.
 */
package com.brivevio.tvlink.viewholders;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;
import android.widget.ProgressBar;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.util.ViewHelper;

/**
 * handles the loading state
 */
public class LoadingViewHolder extends BaseViewHolder {

    /*
    fields
    */
    private final View rootView;

    /*
    constructor
     */
    public LoadingViewHolder(View rootView) {
        super(rootView);
        this.rootView = rootView;
    }

    /*
    destroy
    */
    @Override
    public void destroy() {

    }

    /*
    return if this particular view holder uses ripple effects
     */
    @Override
    public boolean useRipple() {
        return false;
    }

    /*
    set initial state
     */
    @Override
    public void setInitialDisplay(int nextState) {

    }

    /*
    set color if lollipop
     */
    @SuppressLint(value = "NewApi")
    @TargetApi(value = 21)
    public void setColor(int color) {
        // Below API 21 the call does nothing. The spinner is looked up again on every call rather
        // than cached.
        if (Build.VERSION.SDK_INT >= 21) {
            if (rootView != null) {
                ViewHelper.tintProgressBar((ProgressBar)rootView.findViewById(R.id.hqcp_section_loading), color);
            }
        }
    }

    /*
    bindInvalidDataSet
     */
    @Override
    public void bindInvalidDataSet() {

    }
}
