/*
 * Drives the camera screen end to end under Robolectric with two shadows. PhoneCamera focuses at
 * once and answers takePicture with a one-colour JPEG of the configured picture size, and
 * PreviewSurface hands out a holder that has a Surface. Setup registers a back and a front camera
 * and gives them picture, preview, flash and scene lists. It then opens Camera from the drawer and
 * fires surfaceChanged on the preview. The tests press the screen's buttons and check the commands
 * the TV receives, the file saved in DCIM and the modes left on the back camera.
 */
package com.brivevio.tvlink.camera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Environment;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brivevio.tvlink.AppHarness;
import com.brivevio.tvlink.R;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {CameraJobsTest.PhoneCamera.class, CameraJobsTest.PreviewSurface.class})
public class CameraJobsTest {

    @Rule public final AppHarness harness = new AppHarness();

    /** The phone's cameras' settings (shared by the camera API's objects of each camera). */
    private Camera.Parameters back;

    /** The phone's cameras: Robolectric's, focusing at once and taking pictures of one colour. */
    @Implements(Camera.class)
    public static class PhoneCamera extends ShadowCamera {
        @RealObject private Camera camera;

        @Implementation
        protected void autoFocus(Camera.AutoFocusCallback callback) {
            // The callback runs synchronously and reports success, so whatever the app does after
            // focusing happens inside the same click.
            callback.onAutoFocus(true, camera);
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // The size comes from the parameters the app set, so the JPEG has the chosen
            // dimensions. With the lists given in setup that is 640x360.
            Camera.Size size = getParameters().getPictureSize();
            Bitmap frame = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
            frame.eraseColor(Color.rgb(0x2E, 0x7D, 0x32));
            ByteArrayOutputStream picture = new ByteArrayOutputStream();
            frame.compress(Bitmap.CompressFormat.JPEG, 90, picture);
            // Only the jpeg callback is invoked; the shutter and raw callbacks are never called.
            jpeg.onPictureTaken(picture.toByteArray(), camera);
        }
    }

    /** A preview surface that exists (Robolectric's has none). */
    @Implements(SurfaceView.class)
    public static class PreviewSurface extends ShadowSurfaceView {
        /**
         * One holder is kept per shadow, so every getHolder call on the view returns the same
         * object, which the setup's emitSurfaceChanged relies on.
         */
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                // ReflectionHelpers calls Surface's no-argument constructor, so callers get a
                // Surface object.
                return ReflectionHelpers.callConstructor(Surface.class);
            }
        };

        @Implementation
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }

    @Before
    public void openCamera() throws Exception {
        // the phone: a back and a front camera, a DCIM folder
        for (int id = 0; id < 2; id++) {
            // Each id gets a CameraInfo before Camera.open, so id 0 is reported as the back camera
            // and id 1 as the front, both with orientation 90.
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            info.orientation = 90;
            ShadowCamera.addCameraInfo(id, info);
            Camera camera = Camera.open(id);
            Camera.Parameters parameters = camera.getParameters();
            // Only 640x360 among the picture sizes is 16:9, which fixes the captured size. The
            // flash and scene lists are the choices the settings test picks from.
            parameters.set("picture-size-values", "640x360,1280x960");
            parameters.set("preview-size-values", "640x480,320x240");
            parameters.set("flash-mode", "auto");
            parameters.set("flash-mode-values", "off,on,auto");
            parameters.set("scene-mode", "auto");
            parameters.set("scene-mode-values", "auto,night,beach");
            camera.setParameters(parameters);
            camera.release();
            // Only the back camera's parameters are kept, for reading flash and scene mode after
            // the app changes them.
            back = id == 0 ? parameters : back;
        }
        // Created up front so the photo test can count the files saved in it.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).mkdirs();
        harness.pair();
        harness.tapItem(harness.openDrawer(), "Camera");
        harness.follow();
        // the system makes the preview surface
        SurfaceView preview = (SurfaceView) ((ViewGroup) harness.screen().findViewById(R.id.activity_root)).getChildAt(0);
        ((ShadowSurfaceView.FakeSurfaceHolder) preview.getHolder()).emitSurfaceChanged(PixelFormat.RGBA_8888, 320, 470);
        // The preview was found as activity_root's first child. Its holder casts to
        // FakeSurfaceHolder only because PreviewSurface supplies one.
        harness.frames();
    }

    @Test
    public void takesAPhotoSavesItAndShowsItOnTheTv() throws Exception {
        harness.screen().findViewById(R.id.camera_capture).performClick();

        // taken upright: the 640x360 picture is turned
        JSONObject photo = harness.awaitCommand("NEW_CAMERA_IMAGE").getJSONObject("params");
        // Orientation 90 swaps the sides, so the capture is reported 360 wide and 640 high.
        assertEquals("360", photo.getString("width"));
        assertEquals("640", photo.getString("height"));
        // Exactly one file lands in DCIM. Decoding only its bounds confirms a JPEG 360 pixels wide
        // without loading the pixels.
        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).listFiles();
        assertEquals(1, saved.length);
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(saved[0].getPath(), size);
        assertEquals(360, size.outWidth);
        assertEquals("image/jpeg", size.outMimeType);
        // The TV fetches the photo by its index under the media address's cam/ path. The byte
        // count it records must equal the saved file's length, showing the whole file was served.
        String url = AppHarness.MEDIA + "cam/" + photo.getInt("index");
        harness.waitFor("the TV to fetch the photo", () -> harness.tv.fetched.containsKey(url));
        assertEquals(saved[0].length(), (long) harness.tv.fetched.get(url));
    }

    @Test
    public void setsFlashSceneCameraAndRotation() throws Exception {
        // Flash and scene each open a list of choices; picking On and Night must reach the shared
        // back-camera parameters as "on" and "night".
        harness.screen().findViewById(R.id.camera_flash).performClick();
        harness.frames();
        harness.tap("On");
        harness.frames();
        assertEquals("on", back.getFlashMode());
        harness.screen().findViewById(R.id.camera_mode).performClick();
        harness.frames();
        harness.tap("Night");
        harness.frames();
        assertEquals("night", back.getSceneMode());
        // Switching opens camera 1, the front one, and the button's icon turns to camera_back for
        // switching back.
        harness.screen().findViewById(R.id.camera_switch).performClick();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        ImageView switchTo = harness.screen().findViewById(R.id.camera_switch);
        assertEquals(R.drawable.camera_back, shadowOf(switchTo.getDrawable()).getCreatedFromResId());
        // Rotation toggles: the first tap sends SET_ROTATE_ON, and the TV's CAMERA_ROTATE_OFF
        // resets the icon to camera_play. The next tap then sends SET_ROTATE_ON again.
        harness.screen().findViewById(R.id.camera_rotate).performClick();
        harness.awaitCommand("SET_ROTATE_ON");
        harness.tv.post("CAMERA_ROTATE_OFF", null);
        ImageView rotate = harness.screen().findViewById(R.id.camera_rotate);
        harness.waitFor("the rotation off", () -> shadowOf(rotate.getDrawable()).getCreatedFromResId() == R.drawable.camera_play);
        harness.screen().findViewById(R.id.camera_rotate).performClick();
        harness.awaitCommand("SET_ROTATE_ON");
    }
}
