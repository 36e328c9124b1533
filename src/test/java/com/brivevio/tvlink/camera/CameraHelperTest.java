/*
 * Checks CameraHelper.choose16By9Size, which picks the 16:9 size whose height lies nearest 1080
 * lines and falls back to another size when none is 16:9. The sizes helper packs width and height
 * pairs into Camera.Size objects.
 */
package com.brivevio.tvlink.camera;

import static org.junit.Assert.assertEquals;

import android.hardware.Camera;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class CameraHelperTest {

    /**
     * Camera.Size is an inner class, so building sizes needs an enclosing Camera instance.
     */
    private final Camera camera = Camera.open();

    @Test
    public void thePictureIsTheWideSizeNearestTo1080Lines() {
        assertEquals(1080, CameraHelper.choose16By9Size(sizes(1280, 960, 1280, 720, 2560, 1440, 1920, 1080)).height);
        // 720 and 1440 both lie 360 lines from 1080, and 4000x3000 is not 16:9; the tie resolves
        // to 1440 here.
        assertEquals(1440, CameraHelper.choose16By9Size(sizes(1280, 720, 2560, 1440, 4000, 3000)).height);
        assertEquals(1080, CameraHelper.choose16By9Size(sizes(1920, 1080, 2560, 1440)).height);
    }

    @Test
    public void withoutAWideSizeAnySizeServes() {
        // Neither 4:3 size is wide, yet one is still returned: 1600x1200 in this case.
        Camera.Size size = CameraHelper.choose16By9Size(sizes(640, 480, 1600, 1200));
        assertEquals(1600, size.width);
    }

    private List<Camera.Size> sizes(int... dimensions) {
        List<Camera.Size> sizes = new ArrayList<>();
        for (int i = 0; i < dimensions.length; i += 2) {
            sizes.add(camera.new Size(dimensions[i], dimensions[i + 1]));
        }
        return sizes;
    }
}
