/*
 * Unit tests for ColorUtils: colour blending and darkening, a null-tolerant equality check, and
 * copyStream turning an I/O failure part-way through into an unchecked exception.
 */
package com.brivevio.tvlink.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColorUtilsTest {

    @Test
    public void blendWeighsTheFirstColourByTheRatio() {
        // With ratio 0.25 the red channel is 0.25 × 200 + 0.75 × 40 = 50 + 30 = 80; channels that
        // are equal in both colours stay as they are.
        assertEquals(Color.rgb(80, 0, 255), ColorUtils.blendColors(Color.rgb(200, 0, 255), Color.rgb(40, 0, 255), 0.25f));
        // Ratio 0 gives the second colour unchanged.
        assertEquals(Color.rgb(0, 0, 255), ColorUtils.blendColors(Color.RED, Color.BLUE, 0f));
    }

    @Test
    public void darkenScalesTheBrightnessToFourFifths() {
        float[] hsv = new float[3];
        Color.colorToHSV(ColorUtils.darken(Color.rgb(0, 0, 200)), hsv);
        // Brightness 200/255 ≈ 0.784 scaled by 0.8 gives about 0.627, checked within 0.01.
        assertEquals(200f / 255f * 0.8f, hsv[2], 0.01f);
    }

    @Test
    public void equalsNullSafeTreatsTwoNullsAsEqual() {
        assertTrue(ColorUtils.equalsNullSafe(null, null));
        assertFalse(ColorUtils.equalsNullSafe("a", null));
        assertTrue(ColorUtils.equalsNullSafe("a", "a"));
    }

    @Test(expected = RuntimeException.class)
    public void copyStreamReportsAReadThatFailsPartWay() {
        InputStream cut = new InputStream() {
            private int left = 100;

            @Override
            public int read() throws IOException {
                // The stream gives 100 bytes and then fails on the 101st read, so copyStream has
                // already copied data when the IOException comes.
                if (left-- <= 0) {
                    throw new IOException("connection reset");
                }
                return 'x';
            }
        };
        ColorUtils.copyStream(cut, new ByteArrayOutputStream());
    }
}
