package com.brivevio.tvlink.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import com.brivevio.tvlink.viewholders.BaseViewHolder;

/**
 * Small toolkit that covers modern styling for some components + compatibility utilities
 * for out of scope methods/ properties methods
 */
public class ViewHelper {

    /**
     * Handles styling and wiring of a floating action button
     *
     * @param b action button to style / wire
     * @param colors set of colors to apply to the button
     * @param tag tag to attach to the button
     * @param click click listener to attach
     */
    public static void styleButton(FloatingActionButton b, int[] colors, BaseViewHolder.RefTag tag, View.OnClickListener click) {

        // check that a proper colorway was passed in
        if (b == null || colors == null || colors.length < 2) {
            // Returns without touching the button when the button or colour array is missing. The
            // colour array must hold at least the two entries that are read below.
            return;
        }

        // apply the style
        b.setBackgroundTintList(ColorStateList.valueOf(colors[0]));
        // Entry 0 tints the button background and entry 1 colours its ripple.
        b.setRippleColor(colors[1]);

        // set the tag
        if (tag != null) {
            b.setTag(tag);
        }

        // set the click listener
        if (click != null) {
            b.setOnClickListener(click);
        } else {
            // Without a listener the button is marked non-clickable so it ignores taps.
            // setClickable(false) does not detach a listener set by an earlier call.
            b.setClickable(false);
        }
    }

    /**
     * Styles a card with a background and elevation
     *
     * @param v card
     * @param cornerRadius radius in pixels to apply to the card
     * @param backColor background color to apply to the card
     * @param elevation elevation level for the card
     */
    public static void styleCard(CardView v, float cornerRadius, int backColor, float elevation) {

        // check if we support the new cardview implementation
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // apply the modern styling
            ViewHelper.applyCardStyleModern(v, cornerRadius, backColor, elevation);
        } else {

            // apply the standard style
            ViewHelper.applyCardStyleLegacy(v, backColor, elevation);
        }
    }


    /**
     * Styles a card for modern devices supporting all material elements
     *
     * @param v card
     * @param cornerRadius radius in pixels to apply to the card
     * @param backColor background color to apply to the card
     * @param elevation elevation level for the card
     */
    @SuppressLint("NewApi")
    private static void applyCardStyleModern(CardView v, float cornerRadius, int backColor, float elevation) {

        // check if card is not null
        if (v != null) {

            // Any failure is swallowed, so the card keeps whatever properties were set before the
            // exception.
            try {

                // apply the corner radius + color
                v.setRadius(cornerRadius);
                v.setCardBackgroundColor(backColor);

                // apply elevation
                v.setCardElevation(elevation);

            } catch (Exception ignored) {
            }
        }
    }

    /**
     * styles a card view for pre-Lollipop devices. the corner radius is ignored and set to zero
     * with corner overlap prevention turned off
     *
     * @param v card
     * @param backColor background color for the card
     * @param elevation elevation level for the card
     */
    private static void applyCardStyleLegacy(CardView v, int backColor, float elevation) {

        // check if card is not null
        if (v != null) {

            try {

                // apply the corner radius, prevent corner overlap + background color
                v.setRadius(0f);
                // On pre-Lollipop CardView, corner overlap prevention adds inner padding for
                // rounded corners. It is turned off because the radius is forced to zero here.
                v.setPreventCornerOverlap(false);
                v.setCardBackgroundColor(backColor);

                // apply elevation
                v.setCardElevation(elevation);

            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Applies the default material ripple effect to a view if supported by the system
     *
     * @param v view to apply effect to
     */
    @SuppressLint("NewApi")
    public static void applyDefaultRipple(View v) {
        // The fixed ARGB value is the single shared default. applyRipple only acts on API 23 and
        // above, so older devices get no ripple from this call.
        ViewHelper.applyRipple(v, 0xAA334455);
    }

    /**
     * Applies a ripple effect to a view if supported by the system. Quiet against applying
     * to a null view as well as handling exceptions
     *
     * @param v view to apply effect to
     * @param color color of ripple
     */
    @SuppressLint("NewApi")
    private static void applyRipple(View v, int color) {

        // check if a view was passed in
        if (v != null) {

            // check the sdk version
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                // The RippleDrawable constructor and View.setForeground are API 23 calls, which is
                // why the version check above is M rather than Lollipop.
                try {

                    // apply the ripple effect to the foreground
                    RippleDrawable ripple = new RippleDrawable(
                            new ColorStateList(new int[][]{new int[]{}}, new int[]{color}),
                            null,
                            null);
                    // The colour list holds one empty state set, which matches every state, so the
                    // ripple uses the same colour whether pressed, focused or idle. With no
                    // content and no mask the drawable draws only the ripple.
                    v.setForeground(ripple);

                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Gets a compatible color from the resource object
     *
     * @param r resource object
     * @param id resource id
     *
     * @return int color value
     */
    @SuppressLint("NewApi")
    public static int getColorCompat(Resources r, int id) {
        // A null Resources, an id of 0 or a lookup that throws all end in Color.BLACK. Callers
        // cannot tell a real black from a failure.
        try {

            // check the params passed in
            if (r != null && id != 0x0) {

                // get the api version
                int api = Build.VERSION.SDK_INT;

                // check if we are on marshmallow / above
                if (api >= Build.VERSION_CODES.M) {

                    // uses the new theme based method to return the color
                    return r.getColor(id, null);
                } else {

                    // uses the deprecated method to return the color
                    return r.getColor(id);
                }
            }
        } catch (Exception ignored) {
        }

        // return black if all else fails
        return Color.BLACK;
    }

    /**
     * Handles providing elevation compatibility for a view based on the api version
     *
     * @param v view to apply the elevation to
     * @param dp elevation dp tot apply
     */
    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void setElevationCompat(View v, float dp) {
        // Below Lollipop this does nothing. On Lollipop and above a null view throws, unlike the
        // other helpers here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            v.setElevation(dp);
        }
    }

    /**
     * Removes a view tree observer from a view
     *
     * @param tree view
     * @param listener view tree observer to remove
     */
    public static void removeLayoutListener(View tree, ViewTreeObserver.OnGlobalLayoutListener listener) {
        // Exceptions from either removal path are swallowed, so removing a listener that was never
        // added is silent.
        try {

            //noinspection deprecation
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

                // accesses the new removal listener for API >= 16
                ViewHelper.removeLayoutListenerApi16(tree, listener);
            } else {

                // accesses the deprecated listener and works with older apis
                ViewHelper.removeLayoutListenerLegacy(tree, listener);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Removes a view tree observer from a view (api >= 16)
     *
     * @param tree view
     * @param listener view tree observer to remove
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static void removeLayoutListenerApi16(View tree, ViewTreeObserver.OnGlobalLayoutListener listener) {
        if (tree != null && listener != null) {
            // removeOnGlobalLayoutListener exists only from API 16, hence the version split in
            // removeLayoutListener.
            tree.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
        }
    }

    /**
     * Removes a view tree observer from a view (legacy)
     *
     * @param tree view
     * @param listener view tree observer to remove
     */
    @SuppressWarnings("deprecation")
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
    private static void removeLayoutListenerLegacy(View tree, ViewTreeObserver.OnGlobalLayoutListener listener) {
        if (tree != null && listener != null) {
            // The deprecated name is the only one available below API 16.
            tree.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
        }
    }

    /**
     * Applies color tints to a seek bar
     *
     * @param seekBar seek bar to apply tint to
     * @param progressTint color for the progress background
     * @param thumbTint color for the thumb and the progress
     */
    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void tintSeekBar(SeekBar seekBar, int progressTint, int thumbTint) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // A colour value of 0 is treated as "no colour", so fully transparent black cannot be
            // used as either tint. Below Lollipop nothing is tinted.
            if (seekBar != null && progressTint != 0 && thumbTint != 0) {
                try {

                    // set the background color and apply progress tints
                    seekBar.setBackgroundColor(Color.TRANSPARENT);
                    seekBar.setProgressBackgroundTintList(ColorStateList.valueOf(progressTint));
                    // SRC_IN keeps each drawable's shape and alpha but replaces its colours with
                    // the tint.
                    seekBar.setProgressBackgroundTintMode(PorterDuff.Mode.SRC_IN);

                    seekBar.setThumbTintList(ColorStateList.valueOf(thumbTint));
                    seekBar.setThumbTintMode(PorterDuff.Mode.SRC_IN);

                    // apply the thumb tint to the progress as well
                    seekBar.setProgressTintList(ColorStateList.valueOf(thumbTint));
                    // The filled part of the track shares the thumb colour, not progressTint.
                    seekBar.setProgressTintMode(PorterDuff.Mode.SRC_IN);

                } catch (Exception ignored) { }
            }
        }
    }

    /**
     * Handles applying tint color to a progress bar
     *
     * @param progressBar progress bar to apply tint to
     * @param tintColor color for the bar
     */
    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void tintProgressBar(ProgressBar progressBar, int tintColor) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // As with the seek bar, a tint of 0 or a null bar leaves the bar unchanged.
            if (progressBar != null && tintColor != 0) {

                try {

                    // change the indeterminateTint on the spinning progress
                    progressBar.setIndeterminateTintList(ColorStateList.valueOf(tintColor));
                    // Only the indeterminate (spinning) drawable is tinted. A determinate bar
                    // keeps its default colours.
                    progressBar.setIndeterminateTintMode(PorterDuff.Mode.SRC_IN);

                } catch (Exception ignored) { }
            }
        }
    }

    /**
     * Sets the Rotation of a view or object
     *
     * @param v view or object
     * @param angle angle for rotation
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void setRotationCompat(View v, float angle) {
        // do nothing if null is passed
        if (v != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                try {
                    // Throwable is caught so that even an Error from the call leaves the view as
                    // it was.
                    v.setRotation(angle);
                } catch (Throwable e) {
                }
            }
        }
    }

    /**
     * Sets the alpha level of a view.
     *
     * @param v view or object
     * @param alpha alpha level to apply 0 - 1
     * @param visible indicates if the view will be applied to anything less than Honeycomb
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void setAlphaCompat(View v, float alpha, boolean visible) {
        // do nothing if null is passed
        if (v != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                try {
                    v.setAlpha(alpha);
                } catch (Throwable e) {
                }
            } else {
                // compatability missing.  this will hide / show
                if (visible) {
                    // Below Honeycomb the alpha value is ignored. The view is either fully shown,
                    // or GONE, which also removes it from layout.
                    v.setVisibility(View.VISIBLE);
                } else {
                    v.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Gets the x value of a view from a compatibility perspective
     *
     * @param v view where the method will return from
     * @return x value of the view or 0
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static float getXCompat(View v) {
        // return 0 if null is passed
        if (v == null) {
            return 0;
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // getX includes any translationX, so this is the drawn position within the parent.
                return v.getX();
            } else {
                // compatability missing, return 0
                return 0;
            }
        }
    }

    /**
     * Gets the y value of a view from a compatibility perspective
     *
     * @param v view where the method will return from
     * @return y value of the view or 0
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static float getYCompat(View v) {
        // return 0 if null is passed
        if (v == null) {
            return 0;
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // Below Honeycomb, and for a null view, both getters return 0. That cannot be told
                // apart from a view really at 0.
                return v.getY();
            } else {
                // compatability missing, return 0
                return 0;
            }
        }
    }

}
