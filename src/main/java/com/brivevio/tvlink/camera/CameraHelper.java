/*
 * Translates camera scene-mode strings into drawable icons and display labels, and picks a
 * Camera.Size from a list offered by the camera. The two scene methods are independent lookups
 * over the same set of mode strings. Anything they don't recognise falls back to a "none" icon or
 * to the raw mode text. The size choosers sort the list and hand it to one of two private
 * scanners, which walk the sorted sizes upward and stop at an exact match or at the first size
 * past the target. No state is kept between calls; the one side effect is that a non-empty list
 * passed to chooseSizeByWidth or chooseSizeByHeight comes back reordered.
 */
package com.brivevio.tvlink.camera;

import android.content.Context;
import android.hardware.Camera;

import com.brivevio.tvlink.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Suppresses the deprecation warnings raised by the use of android.hardware.Camera and its nested
 * types throughout this class.
 */
@SuppressWarnings("deprecation")
public class CameraHelper {

    /**
     * Returns the drawable id for a scene mode, using the highlighted variant when activated is
     * true. Matching is by exact, case-sensitive string. A null sceneMode makes the String switch
     * throw NullPointerException.
     */
    public static int getSceneIcon(String sceneMode, boolean activated)
    {
        int result;

        switch(sceneMode) {
            case Camera.Parameters.SCENE_MODE_ACTION: {
                if (activated) {
                    result = R.drawable.camera_scene_action_active;
                } else {
                    result = R.drawable.camera_scene_action;
                }
                break;
            }
            // Modes matched by a literal rather than a Camera.Parameters constant must be spelled
            // exactly as the camera reports them, or they fall to the default icon.
            case "back-light": {
                if (activated) {
                    result = R.drawable.camera_scene_backlight_active;
                } else {
                    result = R.drawable.camera_scene_backlight;
                }
                break;
            }
            case Camera.Parameters.SCENE_MODE_BEACH: {
                if (activated) {
                    result = R.drawable.camera_scene_beach_active;
                } else {
                    result = R.drawable.camera_scene_beach;
                }
                break;
            }
            case Camera.Parameters.SCENE_MODE_BARCODE: {
                if (activated) {
                    result = R.drawable.camera_scene_barcode_active;
                } else {
                    result = R.drawable.camera_scene_barcode;
                }
                break;
            }
            case Camera.Parameters.SCENE_MODE_CANDLELIGHT: {
                if (activated) {
                    result = R.drawable.camera_scene_candlelight_active;
                } else {
                    result = R.drawable.camera_scene_candlelight;
                }
                break;
            }
            case Camera.Parameters.SCENE_MODE_FIREWORKS: {
                if (activated) {
                    result = R.drawable.camera_scene_fireworks_active;
                } else {
                    result = R.drawable.camera_scene_fireworks;
                }
                break;
            }
            case Camera.Parameters.SCENE_MODE_HDR: {
                if (activated) {
                    result = R.drawable.camera_scene_hdr_active;
                } else {
                    result = R.drawable.camera_scene_hdr;
                }
                break;
            }
            case Camera.Parameters.SCENE_MODE_LANDSCAPE: {
                if (activated) {
                    result = R.drawable.camera_scene_landscape_active;
                } else {
                    result = R.drawable.camera_scene_landscape;
                }
                break;
            }
            case Camera.Parameters.SCENE_MODE_NIGHT: {
                if (activated) {
                    result = R.drawable.camera_scene_night_active;
                } else {
                    result = R.drawable.camera_scene_night;
                }
                break;
            }
            case Camera.Parameters.SCENE_MODE_NIGHT_PORTRAIT: {
                if (activated) {
                    result = R.drawable.camera_scene_night_portrait_active;
                } else {
                    result = R.drawable.camera_scene_night_portrait;
                }
                break;
            }
            case Camera.Parameters.SCENE_MODE_PARTY: {
                if (activated) {
                    result = R.drawable.camera_scene_party_active;
                } else {
                    result = R.drawable.camera_scene_party;
                }
                break;
            }
            case Camera.Parameters.SCENE_MODE_PORTRAIT: {
                if (activated) {
                    result = R.drawable.camera_scene_portrait_active;
                } else {
                    result = R.drawable.camera_scene_portrait;
                }
                break;
            }
            case Camera.Parameters.SCENE_MODE_SNOW: {
                if (activated) {
                    result = R.drawable.camera_scene_snow_active;
                } else {
                    result = R.drawable.camera_scene_snow;
                }
                break;
            }
            case Camera.Parameters.SCENE_MODE_SPORTS: {
                if (activated) {
                    result = R.drawable.camera_scene_sports_active;
                } else {
                    result = R.drawable.camera_scene_sports;
                }
                break;
            }
            case Camera.Parameters.SCENE_MODE_STEADYPHOTO: {
                if (activated) {
                    result = R.drawable.camera_scene_steady_active;
                } else {
                    result = R.drawable.camera_scene_steady;
                }
                break;
            }
            case Camera.Parameters.SCENE_MODE_SUNSET: {
                if (activated) {
                    result = R.drawable.camera_scene_sunset_active;
                } else {
                    result = R.drawable.camera_scene_sunset;
                }
                break;
            }
            case Camera.Parameters.SCENE_MODE_THEATRE: {
                if (activated) {
                    result = R.drawable.camera_scene_theatre_active;
                } else {
                    result = R.drawable.camera_scene_theatre;
                }
                break;
            }
            case "dusk-dawn": {
                if (activated) {
                    result = R.drawable.camera_scene_dawn_active;
                } else {
                    result = R.drawable.camera_scene_dawn;
                }
                break;
            }
            case "fall-color": {
                if (activated) {
                    result = R.drawable.camera_scene_autumn_active;
                } else {
                    result = R.drawable.camera_scene_autumn;
                }
                break;
            }
            case "text": {
                if (activated) {
                    result = R.drawable.camera_scene_text_active;
                } else {
                    result = R.drawable.camera_scene_text;
                }
                break;
            }
            case Camera.Parameters.SCENE_MODE_AUTO: {
                if (activated) {
                    result = R.drawable.camera_scene_auto_active;
                } else {
                    result = R.drawable.camera_scene_auto;
                }
                break;
            }
            // Any mode not listed above lands here, so a new mode string shows the "none" icon
            // pair until a case is added for it.
            default: {
                if (activated) {
                    result = R.drawable.camera_scene_none_active;
                } else {
                    result = R.drawable.camera_scene_none;
                }
                break;
            }
        }

        return result;
    }

    /**
     * Builds the user-visible name for a scene mode. Most cases only set a string resource id and
     * share the single lookup after the switch, while night portrait and HDR return directly. As
     * in getSceneIcon, a null sceneMode throws from the switch.
     */
    public static String getSceneLabel(Context context, String sceneMode)
    {
        String label;
        // -1 records that no case chose a resource; ids generated in R are positive, so the check
        // after the switch can tell the two apart.
        int defaultLabel = -1;
        switch(sceneMode) {
            // Joins the night and portrait strings with a space instead of using a resource of its
            // own, so the wording follows those two resources; labels "Night" and "Portrait" would
            // give "Night Portrait".
            case Camera.Parameters.SCENE_MODE_NIGHT_PORTRAIT: {
                label = context.getResources().getString(R.string.camera_scene_mode_night) +
                        " " + context.getResources().getString(R.string.camera_scene_mode_portrait);
                return label;
            }
            // Auto is shown with the "none" label text, although getSceneIcon gives auto its own
            // icon pair.
            case Camera.Parameters.SCENE_MODE_AUTO: {
                defaultLabel = R.string.camera_scene_mode_none;
                break;
            }
            case Camera.Parameters.SCENE_MODE_ACTION: {
                defaultLabel = R.string.camera_scene_mode_action;
                break;
            }
            case "back-light": {
                defaultLabel = R.string.camera_scene_mode_backlight;
                break;
            }
            case Camera.Parameters.SCENE_MODE_BARCODE: {
                defaultLabel = R.string.camera_scene_mode_barcode;
                break;
            }
            case Camera.Parameters.SCENE_MODE_BEACH: {
                defaultLabel = R.string.camera_scene_mode_beach_alt;
                break;
            }
            case Camera.Parameters.SCENE_MODE_CANDLELIGHT: {
                defaultLabel = R.string.camera_scene_mode_candlelight;
                break;
            }
            case Camera.Parameters.SCENE_MODE_FIREWORKS: {
                defaultLabel = R.string.camera_scene_mode_firework;
                break;
            }
            // Returned as fixed text without a resource lookup, so it reads the same in every
            // locale.
            case Camera.Parameters.SCENE_MODE_HDR: {
                label = "HDR";
                return label;
            }
            case "dusk-dawn": {
                defaultLabel = R.string.camera_scene_mode_dawn;
                break;
            }
            case "fall-color": {
                defaultLabel = R.string.camera_scene_mode_autumn;
                break;
            }
            case Camera.Parameters.SCENE_MODE_LANDSCAPE: {
                defaultLabel = R.string.camera_scene_mode_landscape;
                break;
            }
            case Camera.Parameters.SCENE_MODE_PARTY: {
                defaultLabel = R.string.camera_scene_mode_party;
                break;
            }
            case Camera.Parameters.SCENE_MODE_PORTRAIT: {
                defaultLabel = R.string.camera_scene_mode_portrait;
                break;
            }
            case Camera.Parameters.SCENE_MODE_SNOW: {
                defaultLabel = R.string.camera_scene_mode_snow;
                break;
            }
            case Camera.Parameters.SCENE_MODE_SPORTS: {
                defaultLabel = R.string.camera_scene_mode_sports;
                break;
            }
            case Camera.Parameters.SCENE_MODE_STEADYPHOTO: {
                defaultLabel = R.string.camera_scene_mode_steady;
                break;
            }
            case Camera.Parameters.SCENE_MODE_SUNSET: {
                defaultLabel = R.string.camera_scene_mode_sunset;
                break;
            }
            case "text": {
                defaultLabel = R.string.camera_scene_mode_text;
                break;
            }
            case Camera.Parameters.SCENE_MODE_THEATRE: {
                defaultLabel = R.string.camera_scene_mode_theatre;
                break;
            }
            case Camera.Parameters.SCENE_MODE_NIGHT: {
                defaultLabel = R.string.camera_scene_mode_night;
                break;
            }
        }

        if(defaultLabel >= 0) {
            label = context.getResources().getString(defaultLabel);
        } else {
            // An unrecognised mode is shown as its raw string, so a device-specific mode "foo" is
            // labelled "foo".
            label = sceneMode;
        }

        return label;
    }

    /**
     * Picks the size whose width is closest to minWidth without going over, using
     * findClosestWidth. Returns null for a null or empty list. Otherwise it sorts the caller's
     * list by width in place and always returns one of its elements.
     */
    public static Camera.Size chooseSizeByWidth(List<Camera.Size> sizes, int minWidth)
    {
        Camera.Size found = null;

        Comparator<Camera.Size> compareWidths = new Comparator<Camera.Size>()
        {
            @Override
            public int compare(Camera.Size s1, Camera.Size s2)
            {
                return (s1.width - s2.width);
            }
        };

        if(sizes != null) {
            // Sort resolutions by width.
            Collections.sort(sizes, compareWidths);

            /* Find closest resolution to the requested width. */
            found = findClosestWidth(sizes, minWidth);
        }

        return found;
    }

    /**
     * Height counterpart of chooseSizeByWidth, asking findClosestHeight for the size at or just
     * below minHeight. sizes must be non-null here, because Collections.sort throws on a null
     * list. The width sort is followed by a stable height sort, so sizes of equal height stay in
     * width order. Example: heights 480, 720 and 1080 with minHeight 900 give 720.
     */
    public static Camera.Size chooseSizeByHeight(List<Camera.Size> sizes, int minHeight)
    {
        Camera.Size found = null;

        Comparator<Camera.Size> compareWidths = new Comparator<Camera.Size>()
        {
            @Override
            public int compare(Camera.Size s1, Camera.Size s2)
            {
                return (s1.width - s2.width);
            }
        };

        // Sort resolutions by width.
        Collections.sort(sizes, compareWidths);

        /* Find closest resolution to the requested height. */
        found = findClosestHeight(sizes, minHeight, false);

        return found;
    }

    /**
     * Chooses a preview size about 1080 pixels high, limited to 16:9 sizes when the list has any.
     * findClosestHeight sorts a newly built list, so sizelist itself keeps its order. Example:
     * 1280x720, 1920x1080 and 3840x2160 all round to 1.78, and the exact height 1080 selects
     * 1920x1080.
     */
    public static Camera.Size choose16By9Size(List<Camera.Size> sizelist)
    {
        Camera.Size previewSize;

        // Filter only the screen resolution for 16:9 cameras.
        final double ASPECT_16_BY_9 = 1.78;
        // ASPECT_16_BY_9 is compared with ==. A size qualifies only if width/height, rounded
        // half-up to two decimals, equals 1.78. Example: 1920/1080 = 1.7777... rounds to 1.78 and
        // is kept; 1440/1080 = 1.333... rounds to 1.33 and is dropped.
        List<Camera.Size> resolutions = new ArrayList<Camera.Size>();
        for (Camera.Size size : sizelist) {
            double ratio = (double) size.width / size.height;
            // new BigDecimal(double) holds the ratio's exact binary value. Rounding it to two
            // places and converting back gives the double nearest that two-place decimal, which is
            // what lets the == test match the literal.
            BigDecimal bigNum = new BigDecimal(ratio);
            bigNum = bigNum.setScale(2, BigDecimal.ROUND_HALF_UP);
            ratio = bigNum.doubleValue();
            if (ratio == ASPECT_16_BY_9) {
                resolutions.add(size);
            }

        }

        // When no size rounds to 16:9, every offered size is considered instead, so the result is
        // null only when sizelist is empty.
        if(resolutions.size() <= 0) {
            resolutions = new ArrayList<>(sizelist);
        }

        // Find the resolution whose height is closest to 1080 pixels, preferring the next larger one.
        previewSize = findClosestHeight(resolutions, 1080, true);

        return previewSize;
    }

    /**
     * Sorts sizes in place by ascending height and walks upward. An exact height match is
     * returned. Otherwise, with equal_to_above true the first height above the target wins; with
     * it false, the largest height below the target wins. If even the smallest height is above the
     * target, that smallest size is returned. Example:
     * heights 720 and 1440 with target 1080 give 1440 when equal_to_above is true and 720 when it
     * is false.
     */
    private static Camera.Size findClosestHeight(List<Camera.Size> sizes, int targetHeight, boolean equal_to_above)
    {
        Camera.Size retval = null;

        Comparator<Camera.Size> compareHeights = new Comparator<Camera.Size>()
        {
            @Override
            public int compare(Camera.Size s1, Camera.Size s2)
            {
                return (s1.height - s2.height);
            }
        };

        // Only a non-empty list is scanned here; an empty list leaves retval null.
        if (sizes.size() > 0) {
            /*
             * Sort the resolution list to ensure that smaller heights are
             * first.
             */
            Collections.sort(sizes, compareHeights);

            /*
             * Iterate through the current resolutions and locate the size
             * closest to the requested height.
             */
            for (Camera.Size s : sizes) {
                // The smallest height is taken first, so a non-empty list never yields null.
                if (retval == null) {
                    retval = s;
                    // If even the smallest size reaches the target, no closer size can follow in
                    // ascending order, so the scan stops with it.
                    if (s.height >= targetHeight) {
                        break;
                    }
                } else if (s.height > retval.height) {
                    // Reached only for a strictly taller size, so among duplicates of one height
                    // the earliest in sorted order is kept. Once the target is reached, every path
                    // below ends the scan.
                    if (s.height >= targetHeight) {
                        if (s.height == targetHeight) {
                            retval = s;
                            break;
                        } else if (s.height > targetHeight) {
                            if (equal_to_above) {
                                retval = s;
                                break;
                            } else {
                                // With equal_to_above false, the taller size is rejected and
                                // retval stays at the largest height below the target. Example:
                                // heights 480, 720 and 2160 with target 1080 stop at 2160 and keep
                                // 720.
                                break;
                            }
                        }
                    }
                    // Only heights still below the target get here, since every branch that
                    // reaches the target breaks. Each one replaces the last, leaving the largest
                    // height below the target.
                    retval = s;
                }
            }/* end for */
        } else {
            /*
             * Sort the resolution list to ensure that smaller heights are
             * first.
             */
            Collections.sort(sizes, compareHeights);

            /*
             * Iterate through the current resolutions and locate the size
             * closest to the requested height.
             */
            for (Camera.Size s : sizes) {
                if (retval == null) {
                    retval = s;
                } else if (s.height > retval.height) {
                    if (s.height >= targetHeight) {
                        if (s.height == targetHeight) {
                            retval = s;
                            break;
                        } else if (s.height > targetHeight) {
                            if (equal_to_above) {
                                retval = s;
                                break;
                            } else {
                                break;
                            }
                        }
                    }
                    retval = s;
                }
            }/* end for */

        }

        return retval;
    }

    /**
     * Width counterpart of findClosestHeight, with no above-or-below choice. An exact width wins;
     * otherwise the widest size below surfaceWidth is taken, and only when none is below does the
     * narrowest come back. Sorts sizes in place by width and returns null for an empty list.
     * Example: widths 640, 1280 and 1920 give 640 for surfaceWidth 1000 and for 300, and 1280 for
     * 1280.
     */
    private static Camera.Size findClosestWidth(List<Camera.Size> sizes, int surfaceWidth)
    {
        Camera.Size retval = null;

        Comparator<Camera.Size> compareWidths = new Comparator<Camera.Size>()
        {
            @Override
            public int compare(Camera.Size s1, Camera.Size s2)
            {
                return (s1.width - s2.width);
            }
        };

        if (sizes.size() > 0) {
            /*
             * Sort the resolution list to ensure that smaller widths are
             * first.
             */
            Collections.sort(sizes, compareWidths);

            /*
             * Iterate through the current resolutions and locate the size
             * closest to the requested width.
             */
            for (Camera.Size s : sizes) {
                // Unlike findClosestHeight, the first size is kept without checking the target. If
                // the next wider size passes the target, the scan ends with this first size still
                // chosen.
                if (retval == null) {
                    retval = s;
                } else if (s.width > retval.width) {
                    // A wider size still under the target replaces the current pick, so the pick
                    // climbs toward surfaceWidth.
                    if (s.width < surfaceWidth) {
                        retval = s;
                    } else if (s.width == surfaceWidth) {
                        retval = s;
                        break;
                    }
                    // Passing the target stops the scan and keeps the previous pick. Once any size
                    // at or below the target has been seen, a wider one is never chosen over it.
                    if (s.width > surfaceWidth) {
                        break;
                    }
                }
            }/* end for */
        } else {
            /*
             * Sort the resolution list to ensure that smaller widths are
             * first.
             */
            Collections.sort(sizes, compareWidths);

            /*
             * Iterate through the current resolutions and locate the size
             * closest to the requested width.
             */
            for (Camera.Size s : sizes) {
                if (retval == null) {
                    retval = s;
                } else if (s.width > retval.width) {
                    if (s.width >= surfaceWidth) {
                        if (s.width == surfaceWidth) {
                            retval = s;
                            break;
                        } else if (s.width > surfaceWidth) {
                            break;
                        }
                    }
                    retval = s;
                }
            }/* end for */

        }

        return retval;
    }

    /**
     * Mutable holder with a single public path field; no method in this class reads or writes it.
     */
    public static class SceneHolder {
        public String imagePath;
    }
}
