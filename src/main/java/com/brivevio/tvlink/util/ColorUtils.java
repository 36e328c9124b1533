package com.brivevio.tvlink.util;

import android.graphics.Color;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Class designed to take an existing color or stream + return a value.
 */
public class ColorUtils {

    /**
     * Takes an inputstream and an outputstream and moves the bytes between them
     *
     * @param input input stream
     * @param output output stream
     */
    public static void copyStream(InputStream input, OutputStream output) {
        // Copies until read() returns -1. Any exception ends the copy and is rethrown unchecked.
        // Neither stream is closed here.
        try {

            // create a chunk (buffer) to hold bytes
            byte[] buffer = new byte[1024];

            // create a nunber reprensenting the number of bytes read
            int bytesRead;

            // loop continually adding
            while ((bytesRead = input.read(buffer, 0, buffer.length)) != -1) {
                // Only bytesRead bytes are written, since the last read may not fill the buffer.
                output.write(buffer, 0, bytesRead);
            }

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Darkens a color value to 80% of its brightness and returns the new color
     *
     * @param color color to darken by 20%
     *
     * @return darkened color
     */
    public static int darken(int color) {
        // Multiplies the HSV value channel by 0.8, so value 0.5 becomes 0.4.
        return ColorUtils.scaleBrightness(color, 0.80f);
    }

    /**
     * Scales a color by 0 to 100 % and returns a new color
     *
     * @param color color to scale
     * @param factor to change the color by (where 1 = 100%)
     *
     * @return scaled color
     */
    public static int scaleBrightness(int color, float factor) {

        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // colorToHSV drops the alpha channel, so the returned colour is always fully opaque.
        hsv[2] *= factor;
        return Color.HSVToColor(hsv);

    }

    /**
     * Blends two colors, where ratio is the weight of the first color
     *
     * @param color1 first color
     * @param color2 second color
     * @param ratio weight of the first color (0 - 1)
     *
     * @return blended color
     */
    public static int blendColors(int color1, int color2, float ratio) {
        // Example with ratio 0.25: reds 200 and 40 blend to 50 + 30 = 80.
        final float inverseRatio = 1f - ratio;

        float r = Color.red(color1) * ratio + Color.red(color2) * inverseRatio;
        float g = Color.green(color1) * ratio + Color.green(color2) * inverseRatio;
        float b = Color.blue(color1) * ratio + Color.blue(color2) * inverseRatio;

        // Channels are truncated and alpha is dropped, so the result is always opaque.
        return Color.rgb((int) r, (int) g, (int) b);
    }

    /**
     * checks if 2 strings are equal, null safe
     *
     * @param val1 val 1
     * @param val2 val 2
     *
     * @return true if equal
     */
    public static boolean equalsNullSafe(String val1, String val2) {

        // check the first val
        if (val1 != null && val2 != null) {

            // return val 1 equals val 2
            return val1.equals(val2);
        } else {

            // Two nulls count as equal; a single null never equals a string.
            if (val1 == null && val2 == null) {

                // val1 and val2 are equal
                return true;

            } else {

                // only one of the values is null
                return false;

            }
        }
    }
}
