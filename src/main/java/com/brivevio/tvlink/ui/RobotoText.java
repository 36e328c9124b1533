/*
 * TextView that picks its typeface from a RobotoText XML attribute: a value above zero selects the
 * app's bold face, and anything else, including an absent attribute, selects the light one.
 */
package com.brivevio.tvlink.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.base.ExtendedApp;

public class RobotoText extends TextView {

    public RobotoText(Context context, AttributeSet attrs) {
        super(context, attrs);
        Typeface font;

        // Skipped in the layout editor preview, where the default typeface is kept.
        if (!isInEditMode()) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RobotoText);
            int val = a.getInt(0, 0);
            ExtendedApp app = ((ExtendedApp)(context.getApplicationContext()));
            font = (val > 0) ? app.loadBoldTypeface(context) : app.loadLightTypeface(context);

            setTypeface(font);
            a.recycle();
        }
    }
}
