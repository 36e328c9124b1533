package com.brivevio.tvlink.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.view.WindowManager;

import com.brivevio.tvlink.R;

import java.lang.reflect.Method;

/**
 * Small class containing utilities for creating dynamic user interfaces
 */
public final class LayoutUtils {

    // calculates the real screen width / height of the device, using getRealMetrics on api >= 17
    // and reflection on older apis
    public static int[] getScreenSize(Context c, WindowManager wm) {

        // create a new display metrics
        DisplayMetrics displayMetrics = new DisplayMetrics();

        // check if the windows manager was passed
        if (wm != null) {

            // get the display
            Display display = wm.getDefaultDisplay();

            // check for the build itself
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {

                // check if the display was returned
                if (display != null) {

                    // depending on the API level, there are a couple different ways to go about this
                    try {

                        // gets the real metrics
                        display.getRealMetrics(displayMetrics);

                    } catch (Throwable ignored) {
                    }
                }
            }
            else {

                // use reflection to access the getRawX methods
                try {

                    // sets the methods to query the dimensions
                    Method mGetRawH = Display.class.getMethod("getRawHeight");
                    // Below API 17 the raw size comes from getRawHeight and getRawWidth via
                    // reflection. getMethod throws rather than returning null when a method is
                    // absent, and the catch below handles that.
                    Method mGetRawW = Display.class.getMethod("getRawWidth");

                    // ensures the methods have been found
                    if (mGetRawH != null && mGetRawW != null) {

                        // gets the values
                        int realWidth = (Integer) mGetRawW.invoke(display);
                        // If the display is null, invoke throws. Zeros then remain and the
                        // resource metrics fallback is used.
                        int realHeight = (Integer) mGetRawH.invoke(display);

                        // ensures the values are valid
                        if (realWidth > 0 && realHeight > 0) {

                            // set the displayProperties
                            displayMetrics.widthPixels = realWidth;
                            // Only width and height are filled on this path. Density and other
                            // fields keep their defaults.
                            displayMetrics.heightPixels = realHeight;
                        }
                    }

                } catch (Throwable ignored) {
                }
            }
        }

        // check if the widthPixels or heightPixels values are zero
        if (displayMetrics.widthPixels == 0 || displayMetrics.heightPixels == 0) {

            // check if the context was passed in
            if (c != null) {

                // fall back to the display metrics of the resources
                try {

                    // Resource display metrics can be smaller than the physical screen, so this is
                    // used only when no real size was found.
                    displayMetrics = c.getResources().getDisplayMetrics();

                } catch (Exception ignored) {
                }
            }
        }

        // Returns [width, height] in pixels. If both wm and c are null, both values are 0.
        return new int[]{displayMetrics.widthPixels, displayMetrics.heightPixels};
    }

    /**
     * Gets the height of the status bar
     *
     * @param r resources
     * @return height of status bar if present, zero otherwise
     */
    public static int getStatusBarHeight(Resources r) {
        // getIdentifier returns 0 when the dimension does not exist. A null r throws, which is
        // caught, so the result is 0 either way.
        try {

            // attempt to query the system resources for bar height
            int id = r.getIdentifier("status_bar_height", "dimen", "android");

            // check if anything was found
            if (id > 0) {
                return r.getDimensionPixelSize(id);
            }
        } catch (Exception ignored) { }

        // return 0 if nothing was found
        return 0;
    }

    /**
     * based on presence of hardware menu / back buttons or if virtual buttons present,
     * attempts to get the height or width of a virtual navigation bar if present
     *
     * @param c context
     * @return int width or height of the bar
     */
    public static int getNavigationBarHeight(Context c) {
        // All failures, including a null context, give 0.
        try {

            // check context passed in
            if (c != null) {

                // get a reference to the view configuration
                ViewConfiguration config = ViewConfiguration.get(c);

                // check if permanent menu key is added
                boolean hasMenu = config.hasPermanentMenuKey();

                // check if device has a back button
                boolean hasBack = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);

                // check if no hardware buttons
                if (!hasMenu && !hasBack) {

                    // attempt to look up the resources for virtual bars
                    Resources r = c.getResources();
                    // Tablets read a landscape height in landscape. Phones in landscape read the
                    // bar's width instead, so the result can be either dimension.
                    int orientation = r.getConfiguration().orientation;
                    int id = 0;

                    // check if the device is considered to be a tablet
                    if (r.getBoolean(R.bool.isTablet)) {

                        // check which orientation we are in
                        id = r.getIdentifier((orientation == Configuration.ORIENTATION_PORTRAIT)
                                ? "navigation_bar_height" : "navigation_bar_height_landscape", "dimen", "android");
                    } else {

                        // check which orientation we are in
                        id = r.getIdentifier((orientation == Configuration.ORIENTATION_PORTRAIT)
                                ? "navigation_bar_height" : "navigation_bar_width", "dimen", "android");
                    }

                    // check if anything was found
                    if (id > 0) {
                        // 0 is also returned whenever a permanent menu key or a hardware back key
                        // is present.
                        return r.getDimensionPixelSize(id);
                    }
                }
            }
        } catch (Exception ignored) {
        }

        // return 0 if nothing was found
        return 0;
    }

    /**
     * Finds the density of the hardware and converts the density
     * independent pixel size to an appropriate pixel size for the
     * hardware
     *
     * @param c application context
     * @param val dp value to convert to int pixels
     *
     * @return integer representation of the density independent pixel size
     */
    public static int dpToPx(Context c, int val) {
        // The cast truncates toward zero. At density 1.5, 3 dp is 4.5 px and becomes 4. The
        // context must not be null.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                val, c.getResources().getDisplayMetrics());
    }

    /**
     * Static version of the dpToPx method, accepts a resources object instead of a
     * context object for some layouts / situations
     *
     * @param r resources
     * @param val dp value to convert to int pixels
     *
     * @return integer representation of the dp unit to pixels
     */
    public static int dpToPxRes(Resources r, int val) {
        // Same conversion and truncation as dpToPx; r must not be null.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                val, r.getDisplayMetrics());
    }

    /**
     * Gets the position of a view on the window instead of relative to the parent container. used
     * on consumers to handle correctly positioning views based on scaling
     *
     * @param me view to query
     * @return float[] where 0 = x, 1 = y
     */
    public static float[] getWindowPosition(View me) {

        // check the view passed in
        if (me != null) {

            // create the initial window position based on the view
            float[] windowPosition = new float[]{me.getX(), me.getY()};

            // create the initial tracking param set to false
            boolean finished = false;

            // set the initial view
            View currentView = me;

            // create a counter to only iterate 100 times
            int watchDog = 0;

            // iterate to find the parent of the view that is also a child of the root
            while (!finished) {

                // get the parent of the view
                ViewParent vp = currentView.getParent();

                // check if the view is null
                if (vp == null) {

                    // stop looking and return the window position
                    finished = true;
                }
                else {

                    // check if the parent is a view
                    if(vp instanceof View) {

                        // set the current view as the parent view
                        currentView = (View) vp;

                        // check if it is the root view
                        if (currentView.getId() != R.id.activity_root) {

                            // not the root layout - add the parent view x and y to our window pos
                            windowPosition[0] += currentView.getX();
                            // Parent offsets are added up to, but not including, the view with id
                            // activity_root. If that id is never met, the climb reaches a parent
                            // that is not a View. The loop then repeats until the watchdog passes
                            // 100 and returns the sum gathered so far.
                            windowPosition[1] += currentView.getY();
                        }
                        else {

                            // the root was reached therefore stop iterating
                            finished = true;
                        }
                    }
                    else {

                        // in this instance we have a parent that is not a view
                        if (watchDog > 100) {

                            // prevent an infinite loop
                            finished = true;
                        }
                    }
                }

                // increment the counter
                watchDog++;
            }

            // return the window position
            return windowPosition;
        }

        // return null as nothing was found
        return null;
    }

    /**
     * Gets the position and dimensions of a view, along with its position on the window,
     * and returns it as a class instance representing dimensions.
     *
     * @param target view who's position we are getting
     * @param other can be another view you'd like to know the size / location for and
     *              it'll be included in the returned class
     * @param subtractPadding remove padding from resulting width / height
     *
     * @return Bounds containing the actual position / size or null if the target was not provided
     */
    public static Bounds getBounds(View target, View other, boolean subtractPadding) {

        // check that the target was provided
        if (target != null) {

            // create the bounds for the target view
            Bounds targetBounds = new Bounds();

            // assign the x / y values for the view
            targetBounds.x = target.getX();
            // x and y are relative to the direct parent, not the window.
            targetBounds.y = target.getY();

            // set the width / height for the view
            targetBounds.width = target.getWidth();
            // Width and height are 0 until the view has been laid out.
            targetBounds.height = target.getHeight();

            // check for window position
            float[] windowPosition = LayoutUtils.getWindowPosition(target);

            // check if the window position was returned
            if (windowPosition != null) {

                // set the window x / y values
                targetBounds.windowX = windowPosition[0];
                // getWindowPosition only returns null for a null view, so this branch is always
                // taken for a non-null target.
                targetBounds.windowY = windowPosition[1];
            }

            // check if padding should be subtracted
            if (subtractPadding) {

                // subtract the padding from the width / height
                targetBounds.width -= (target.getPaddingLeft() + target.getPaddingRight());
                // Width and height become the content size inside the padding.
                targetBounds.height -= (target.getPaddingTop() + target.getPaddingBottom());

                // add the padding to the x / y position
                targetBounds.x += target.getPaddingLeft();
                // Only the left padding is added to x, and only the top padding to y. With x
                // 100, left padding 8 and right padding 4, x becomes 108.
                targetBounds.y += target.getPaddingTop();
            }

            // check for another view to pass in as well
            if (other != null) {

                // assign the x / y values for the view
                targetBounds.otherX = other.getX();
                targetBounds.otherY = other.getY();

                // set the width / height for the view
                targetBounds.otherWidth = other.getWidth();
                // The other view's values are never padding-adjusted, whatever subtractPadding
                // says.
                targetBounds.otherHeight = other.getHeight();

                // check for window position
                float[] otherWindowPosition = LayoutUtils.getWindowPosition(other);

                // check if the window position was returned
                if (otherWindowPosition != null) {

                    // set the window x / y values
                    targetBounds.otherWindowX = otherWindowPosition[0];
                    // hasOther is the only way to tell that the other fields were filled rather
                    // than left at 0.
                    targetBounds.otherWindowY = otherWindowPosition[1];
                }

                // set that there are other values
                targetBounds.hasOther = true;
            }

            // return the bounds
            return targetBounds;
        }

        // return null if nothing was provided
        return null;
    }

    /**
     * Utility class that stores the position / size values of a view
     * as well as optionally a second set for another view
     */
    public final static class Bounds {

        // holds the x position of the view
        public float x = 0;

        // holds the y position of the view
        public float y = 0;

        // holds the width of the view
        public int width = 0;

        // holds the height of the view
        public int height = 0;

        // holds the window x of the view
        public float windowX = 0;

        // holds the window y of the view
        public float windowY = 0;

        // holds the x position of the other view
        public float otherX = 0;

        // holds the y position of the other view
        public float otherY = 0;

        // holds the width of the other view
        public int otherWidth = 0;

        // holds the height of the other view
        public int otherHeight = 0;

        // holds the window x position of the other view
        public float otherWindowX = 0;

        // holds the window y position of the other view
        public float otherWindowY = 0;

        // holds if there is an other set
        public boolean hasOther = false;

    }
}
