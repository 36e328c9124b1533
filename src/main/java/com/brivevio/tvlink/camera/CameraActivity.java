package com.brivevio.tvlink.camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.base.BaseActivity;
import com.brivevio.tvlink.connection.protocol.ControlSender;
import com.brivevio.tvlink.ui.Animations;
import com.brivevio.tvlink.ui.MaterialAdapter;
import com.brivevio.tvlink.ui.UnifiedListItem;
import com.brivevio.tvlink.util.ViewHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>Allows the user to take pictures using the mobile device camera. The user can adjust the flash,
 * the scene mode and switch between the cameras of the device. Settings that require hardware
 * functionality the device lacks are not presented.</p>
 */
public class CameraActivity extends BaseActivity {

    // camera and its preview surface
    private Camera camera = null;
    private SurfaceView surfaceView = null;
    private SurfaceHolder surfaceHolder = null;
    private boolean previewStarted = false;
    private boolean portraitSizeSet = false;
    private boolean landscapeSizeSet = false;
    private boolean rotateEnabled = false;
    /**
     * Stays null until a camera has been opened. It is refreshed after every switch.
     */
    private CameraCapabilities capabilities;
    private ImageView rotateButton;
    private boolean menuOpen= false;
    private ControlSender messageSender = null;
    /**
     * These stay 0 until a supported picture size has been chosen.
     */
    private int pictureWidth = 0;
    private int pictureHeight = 0;
    /**
     * A new list is created on every resume.
     */
    private ArrayList<String> capturedPaths = null;
    private byte flashMode;
    private MaterialAdapter adapter;
    private int cameraId;
    /**
     * 1 means the flash list and 2 the scene list.
     */
    private byte menuType = 0;
    private String sceneMode;
    private int surfaceWidth = 0;
    /**
     * Kept from surfaceChanged so a camera switch can size the new preview.
     */
    private int surfaceHeight = 0;

    /**
     * <p>Allows camera mode to be changed.</p>
     */
    public void onCameraSetMode(View v) {
        // toggle menu
        if(menuOpen) {
            hideMenu();
        } else {
            showMenu((byte)2);
        }
    }

    /**
     * <p>Allows flash to be adjusted.</p>
     */
    public void onCameraSetFlash(View v) {
        // toggle menu
        if(menuOpen) {
            hideMenu();
        } else {
            showMenu((byte)1);
        }
    }

    /**
     * <p>Allows camera type to be switched.</p>
     */
    public void onCameraSwitch(View v) {
        switchCamera();
    }

    // Interface Callbacks to determine capability differences
    //--------------------------------------------------------------------------------------------

    /**
     * <p>Checks whether the current camera supports flash.</p>
     * @return true if supported, false if not
     */
    private boolean isFlashSupported() {
        // A null flash mode is read as no flash support.
        return (camera.getParameters().getFlashMode() != null);
    }

    /**
     * <p>Sets the flash mode of the camera and updates the flash icon.</p>
     * @param flash mode to set the flash to
     */
    private void setFlashMode(final String flash) {
        final Camera.Parameters parameters = camera.getParameters();
        parameters.setFlashMode(flash);
        camera.setParameters(parameters);
        final ImageView flashView = (ImageView)findViewById(R.id.camera_flash);
        int drawableId = -1;

        // set states
        switch(flash) {
            case Camera.Parameters.FLASH_MODE_AUTO: {
                flashMode = 0;
                drawableId = R.drawable.camera_flash_status_auto;
            } break;
            case Camera.Parameters.FLASH_MODE_ON: {
                flashMode = 1;
                drawableId = R.drawable.camera_flash_status_on;
            } break;
            case Camera.Parameters.FLASH_MODE_OFF: {
                flashMode = 2;
                drawableId = R.drawable.camera_flash_status_off;
            } break;
        }

        // added valid drawable update
        if(drawableId >= 0) {
            flashView.setImageDrawable(getResources().getDrawable(drawableId));
        }
    }

    /**
     * <p>Checks whether the current camera supports scene modes.</p>
     * @return true if supported, false if not
     */
    private boolean isSceneModeSupported() {
        // A null scene mode is read as no scene support.
        return camera.getParameters().getSceneMode() != null;
    }

    /**
     * <p>Sets the scene for the camera.</p>
     * @param scene the scene mode to set
     */
    private void setSceneMode(final String scene) {
        final Camera.Parameters parameters = camera.getParameters();
        // sceneMode is kept so showMenu can mark the active scene in the list.
        sceneMode = scene;
        parameters.setSceneMode(scene);
        camera.setParameters(parameters);
        final ImageView modeView = (ImageView) findViewById(R.id.camera_mode);
        final int drawableId = CameraHelper.getSceneIcon(scene, false);

        // did we find a valid drawable
        if(drawableId >= 0) {
            modeView.setImageDrawable(getResources().getDrawable(drawableId));
        }
    }

    /**
     * <p>Returns true if the current mobile device is found to contain multiple cameras.</p>
     * @return true if has multiple cameras, false if has 1 or 0;
     */
    private boolean hasMultipleCameras() {
        // More than one camera is needed for switching.
        return Camera.getNumberOfCameras() > 1;
    }

    /**
     * <p>Loads the camera capabilities for the current mobile device.</p>
     */
    private void loadCapabilities() {
        capabilities = new CameraCapabilities();
        capabilities.flashSupported = isFlashSupported();
        capabilities.sceneSupported = isSceneModeSupported();
        capabilities.multipleCameras = hasMultipleCameras();
    }

    /**
     * <p>Shows or hides the camera setting icons depending on the capabilities of the device.</p>
     */
    private void updateSettingIcons() {

        // camera ui elements
        final ImageView modeView = (ImageView)findViewById(R.id.camera_mode);
        final ImageView switchView = (ImageView)findViewById(R.id.camera_switch);
        final ImageView flashView = (ImageView)findViewById(R.id.camera_flash);

        // icon size
        final int iconSize = getResources().getDimensionPixelSize(R.dimen.camera_icon_size);

        // scene mode support
        if(capabilities.sceneSupported) {
            // Icons grow from 0 to iconSize when supported and shrink to 0 otherwise, so
            // unsupported settings are not offered.
            Animations.height(modeView, 0, iconSize, null, uiTheme.shortAnimTime, iconSize, uiTheme);
        } else {
            Animations.height(modeView, iconSize, 0, null, uiTheme.shortAnimTime, iconSize, uiTheme);
        }

        // camera switch support
        if(capabilities.multipleCameras) {
            Animations.height(switchView, 0, iconSize, null, uiTheme.shortAnimTime, iconSize, uiTheme);
        } else {
            Animations.height(switchView, iconSize, 0, null, uiTheme.shortAnimTime, iconSize, uiTheme);
        }

        // flash support
        if(capabilities.flashSupported) {
            Animations.height(flashView, 0, iconSize, null, uiTheme.shortAnimTime, iconSize, uiTheme);
        } else {
            Animations.height(flashView, iconSize, 0, null, uiTheme.shortAnimTime, iconSize, uiTheme);
        }

    }

    // Camera Callbacks and Operations
    //--------------------------------------------------------------------------------------------

    /**
     * <p>Shows or hides the focus icon.</p>
     * @param state to update display to
     */
    private void setFocusIconState(final byte state) {
        final ImageView focusIcon = (ImageView)findViewById(R.id.camera_focus_icon);

        // don't show
        if(state == 0) {
            focusIcon.setVisibility(View.GONE);
        }

        // focusing
        else if(state == 1) {
            // States 1 and 2 show the same drawable. Any value other than 0, 1 or 2 changes
            // nothing.
            focusIcon.setVisibility(View.VISIBLE);
            focusIcon.setImageDrawable(getResources().getDrawable(R.drawable.camera_focus));
        }

        // focused
        else if(state == 2) {
            focusIcon.setVisibility((View.VISIBLE));
            focusIcon.setImageDrawable(getResources().getDrawable(R.drawable.camera_focus));
        }
    }

    /**
     * <p>Updates the rotate icon for the bottom of the screen.</p>
     */
    private void updateRotateIcon() {
        // The pause icon shows while rotation is enabled, and play otherwise.
        rotateButton.setImageDrawable(getResources().getDrawable((rotateEnabled ? R.drawable.camera_pause : R.drawable.camera_play)));
    }

    /**
     * <p>Shows the list of flash modes (1) or scene modes (2) to choose from.</p>
     * @param id of the options list to display
     */
    private void showMenu(final byte id) {
        final ArrayList<UnifiedListItem> items = new ArrayList<>();
        final Resources resources = getResources();
        // menuType tells itemClickListener whether the chosen item's secondary holds a flash mode
        // or a scene mode.
        menuType = id;

        // flash
        if(id == 1) {
            final UnifiedListItem offFlash = new UnifiedListItem();
            offFlash.drawableId = (flashMode == 2 ? R.drawable.camera_flash_status_off_active : R.drawable.camera_flash_status_off);
            offFlash.displayText = resources.getString(R.string.camera_flash_off);
            offFlash.secondary = Camera.Parameters.FLASH_MODE_OFF;
            final UnifiedListItem onFlash = new UnifiedListItem();
            onFlash.drawableId = (flashMode == 1 ? R.drawable.camera_flash_status_on_active : R.drawable.camera_flash_status_on);
            onFlash.displayText = resources.getString(R.string.camera_flash_on);
            onFlash.secondary = Camera.Parameters.FLASH_MODE_ON;
            final UnifiedListItem autoFlash = new UnifiedListItem();
            autoFlash.drawableId = (flashMode == 0 ? R.drawable.camera_flash_status_auto_active : R.drawable.camera_flash_status_auto);
            autoFlash.displayText = resources.getString(R.string.camera_flash_auto);
            autoFlash.secondary = Camera.Parameters.FLASH_MODE_AUTO;

            // build list of flash modes
            items.add(offFlash);
            items.add(onFlash);
            items.add(autoFlash);
        }

        // scene
        else if(id == 2) {
            // This branch is reached only when scene support was found. Null entries in the list
            // are skipped.
            final List<String> scenes = camera.getParameters().getSupportedSceneModes();
            final int len = scenes.size();
            for(int i = 0; i < len; i++) {
                final UnifiedListItem item = new UnifiedListItem();
                final String scene = scenes.get(i);
                if(scene != null) {
                    item.drawableId = CameraHelper.getSceneIcon(scene, scene.equals(sceneMode));
                    item.displayText = CameraHelper.getSceneLabel(this, scene);
                    // secondary carries the raw mode string that is later passed to setSceneMode.
                    item.secondary = scenes.get(i);
                    items.add(item);
                }
            }
        }

        // build
        final int sceneLen = items.size();
        // The list is copied to an array, the form MaterialAdapter takes.
        final UnifiedListItem[] list = new UnifiedListItem[sceneLen];
        for(int i = 0; i < sceneLen; i++) {
            list[i] = items.get(i);
        }

        // options
        final MaterialAdapter.MaterialOptions options = new MaterialAdapter.MaterialOptions();
        options.actionType = 0;
        options.displayGroup = 1;
        options.displayType = 3;
        options.imageType = 4;
        options.imageDrawables = true;
        options.transparentBackground = true;

        // get ui element heights and widths
        final RelativeLayout container = (RelativeLayout)findViewById(R.id.camera_feature_container);
        final GridView gridView = (GridView)findViewById(R.id.camera_feature_gridview);

        // disable the current adapter properly
        if(adapter != null) {
            // The previous adapter is shut down before a new one replaces it on the same GridView.
            adapter.shutdown();
        }

        // create adapter
        adapter = new MaterialAdapter(this, list, options, gridView);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(itemClickListener);

        // fade in the mask over the camera functions
        final RelativeLayout nowPlaying = (RelativeLayout)findViewById(R.id.camera_functions);
        final RelativeLayout dataSource = (RelativeLayout)findViewById(R.id.camera_functions_mask);
        Animations.alpha(dataSource, 0.0f, 1.0f, null, uiTheme.shortAnimTime, uiTheme);

        // which way to reveal
        if(getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
            // In landscape the menu slides along x from the footer's position;
            // otherwise it slides along y.
            Animations.xy(container, ViewHelper.getXCompat(nowPlaying), 0, 0, 0, uiTheme.shortAnimTime, uiTheme);
        } else {
            Animations.xy(container, 0, ViewHelper.getYCompat(nowPlaying), 0, 0, uiTheme.shortAnimTime, uiTheme);
        }

        // the menu is now open
        menuOpen = true;
    }

    /**
     * <p>Hides the list of camera options.</p>
     */
    private void hideMenu() {
        final RelativeLayout container = (RelativeLayout)findViewById(R.id.camera_feature_container);
        final RelativeLayout footer = (RelativeLayout)findViewById(R.id.camera_functions);
        final RelativeLayout dataSource = (RelativeLayout)findViewById(R.id.camera_functions_mask);
        Animations.alpha(dataSource, 1.0f, 0.0f, null, uiTheme.shortAnimTime, uiTheme);
        if(getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
            // On hiding, the menu moves past the footer's far edge on the same axis it came in on.
            Animations.xy(container, 0, 0, ViewHelper.getXCompat(footer) + footer.getWidth(), 0, uiTheme.shortAnimTime, uiTheme);
        } else {
            Animations.xy(container, 0, 0, 0, ViewHelper.getYCompat(footer) + footer.getHeight(), uiTheme.shortAnimTime, uiTheme);
        }
        // menuOpen makes the menu buttons and back press close the menu instead of opening it
        // again.
        menuOpen = false;
    }

    // Network Service Listener
    //--------------------------------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public void onServiceEvent(int usageType, Intent serviceIntent) {
        // enabled
        if(usageType == 1051) {
            // Service events update the state and icon without sending a command back.
            rotateEnabled = true;
            updateRotateIcon();
        }

        // disabled
        else if(usageType == 1052) {
            rotateEnabled = false;
            updateRotateIcon();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera);
        messageSender = new ControlSender("CAMERA", app);
        sceneMode = Camera.Parameters.SCENE_MODE_AUTO;
        rotateButton = (ImageView)findViewById(R.id.camera_rotate);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBackPressed() {
        // dismiss menu
        if(menuOpen) {
            hideMenu();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume() {
        super.onResume();
        startCamera();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPause() {
        // The camera is released on pause, and onResume reopens it with a new surface.
        stopCamera();
        super.onPause();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDestroy() {
        // After onPause this call does nothing, because previewStarted is already false.
        stopCamera();
        if(adapter != null) {
            adapter.shutdown();
        }
        super.onDestroy();
    }

    /**
     * <p>Sets the surface type required by devices older than Honeycomb.</p>
     */
    private void setLegacySurfaceType() {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            // Before Honeycomb the camera preview needs a push-buffer surface. Later versions set
            // the type themselves.
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
    }

    /**
     * <p>Creates the preview surface, opens the camera and sets up the capture button.</p>
     */
    private void startCamera() {
        // This runs on every onResume. A new SurfaceView goes in at index 0, so it is drawn
        // beneath the controls. releaseCamera removes it again on pause.
        messageSender = new ControlSender("CAMERA", app);
        surfaceView = new SurfaceView(this);
        surfaceView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        final RelativeLayout content = (RelativeLayout)findViewById(R.id.activity_root);
        content.addView(surfaceView, 0);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback
                (
                        new SurfaceHolder.Callback() {
                            /**
                             * {@inheritDoc}
                             */
                            @Override
                            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                            }

                            /**
                             * {@inheritDoc}
                             */
                            @Override
                            public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
                                surfaceWidth = width;
                                surfaceHeight = height;
                                // The preview display and sizes are set before startPreviewIfStopped
                                // starts the preview.
                                applyCameraSizes(width, height);
                                startPreviewIfStopped();
                            }

                            /**
                             * {@inheritDoc}
                             */
                            @Override
                            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

                            }
                        }
                );

        // check compat
        setLegacySurfaceType();

        // start
        if(Camera.getNumberOfCameras() > 0) {
            // The camera is opened only when the device reports at least one.
            openCamera();
        }

        // create new list
        capturedPaths = new ArrayList<>();

        // set register button
        final ImageView captureButton = (ImageView) findViewById(R.id.camera_capture);
        captureButton.setOnClickListener
                (
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // State 1 shows the focus icon while focusing. autoFocusCallback
                                // switches it to 2 and takes the picture.
                                setFocusIconState((byte)1);
                                try {
                                    camera.autoFocus(autoFocusCallback);
                                } catch(Exception e) {
                                    // show focused label
                                    setFocusIconState((byte)2);

                                    // failed auto focus, reopen the camera and take the picture without it
                                    try {
                                        openCamera();
                                        // openCamera swallows its own exceptions, so camera is
                                        // checked again before taking the picture.
                                        if(camera != null) {
                                            camera.takePicture(shutterCallback, rawPictureCallback, jpegPictureCallback);
                                        }
                                    } catch(Exception ex) {

                                    }
                                }
                            }
                        }
                );
    }

    /**
     * <p>Stops the preview and releases the camera.</p>
     */
    private void stopCamera() {
        releaseCamera();
    }

    /**
     * <p>Returns the current screen orientation.</p>
     * @return orientation type
     */
    private int getScreenOrientation() {
        return getResources().getConfiguration().orientation;
    }

    /**
     * <p>Used in selecting a good supported resolution size for the camera based on the view dimensions.</p>
     * @param width of view
     * @param height of view
     */
    private void applyCameraSizes(final int width, final int height) {

        // sanity
        if(camera != null && surfaceHolder.getSurface() != null) {
            final Camera.Parameters parameters = camera.getParameters();

            // set surface for display
            try {
                // A failure to attach the surface is ignored, and the sizes and parameters below
                // are still applied.
                camera.setPreviewDisplay(surfaceHolder);
            } catch (Throwable ex) {

            }

            // set preview size based on position
            if(getScreenOrientation() == Configuration.ORIENTATION_PORTRAIT) {
                // The flags make the size choice happen once per orientation. Later surfaceChanged
                // calls, including ones a new fixed size can cause, skip it.
                if(!portraitSizeSet) {
                    final List<Camera.Size> sizes = camera.getParameters().getSupportedPreviewSizes();
                    final Camera.Size preview = CameraHelper.chooseSizeByWidth(sizes, width);
                    if(preview != null) {
                        parameters.setPreviewSize(preview.width, preview.height);
                        // Supported preview sizes are landscape-shaped, so the portrait surface
                        // gets height and width swapped.
                        surfaceHolder.setFixedSize(preview.height, preview.width);
                        portraitSizeSet = true;
                    }
                }
            } else {
                if(!landscapeSizeSet) {
                    final List<Camera.Size> sizes = camera.getParameters().getSupportedPreviewSizes();
                    final Camera.Size preview = CameraHelper.chooseSizeByHeight(sizes, height);
                    if(preview != null) {
                        surfaceHolder.setFixedSize(preview.width, preview.height);
                        landscapeSizeSet = true;
                    }
                }
            }

            // set picture size preference
            final List<Camera.Size> sizes = camera.getParameters().getSupportedPictureSizes();
            // The picture size is chosen on every call, whatever the orientation. pictureWidth and
            // pictureHeight then drive the scaling in jpegPictureCallback.
            final Camera.Size optimal = CameraHelper.choose16By9Size(sizes);
            if(optimal != null) {
                parameters.setPictureSize(optimal.width, optimal.height);
                pictureWidth = optimal.width;
                pictureHeight = optimal.height;
            }

            // set new params
            camera.setParameters(parameters);
        }
    }

    /**
     * <p>Toggle the rotation of the mobile device.</p>
     */
    public void onCameraRotateToggle(final View view) {
        // The local state flips right after the command is sent, without waiting for the service
        // event.
        if(rotateEnabled) {
            messageSender.sendCommand("SET_ROTATE_OFF");
            rotateEnabled = false;
            updateRotateIcon();
        } else {
            messageSender.sendCommand("SET_ROTATE_ON");
            rotateEnabled = true;
            updateRotateIcon();
        }
    }

    /**
     * <p>Sets the camera display orientation to match the screen rotation.</p>
     */
    @SuppressLint("SwitchIntDef")
    private void updateDisplayOrientation() {
        final Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        final WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        int rotation = windowManager.getDefaultDisplay().getRotation();
        // A rotation outside the four Surface constants leaves degrees at 0.
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0: {
                degrees = 0;
            } break;
            case Surface.ROTATION_90: {
                degrees = 90;
            } break;
            case Surface.ROTATION_180: {
                degrees = 180;
            } break;
            case Surface.ROTATION_270: {
                degrees = 270;
            } break;
        }

        // check facing
        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // The front camera preview is mirrored, so the sensor and display angles are added and
            // the sum is then negated. Example: sensor 270 at rotation 90 gives (270+90)%360 = 0,
            // then (360-0)%360 = 0. At rotation 0 it gives 270, then 90.
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;
        } else {
            // For the back camera the display rotation is subtracted from the sensor angle. Adding
            // 360 keeps the value non-negative before the modulo. Example: sensor 90 at rotation
            // 270 gives (90-270+360)%360 = 180.
            result = (info.orientation - degrees + 360) % 360;
        }

        // set rotation
        camera.setDisplayOrientation(result);
    }

    /**
     * <p>Opens the first camera and applies its default settings.</p>
     */
    private void openCamera() {
        // open camera api
        cameraId = 0;
        try {
            camera = Camera.open(cameraId);
            // The display orientation is looked up from cameraId, which is set just above.
            updateDisplayOrientation();
            loadCapabilities();
            updateSettingIcons();
            final Camera.Parameters parameters = camera.getParameters();
            // The defaults are auto flash and auto scene, set only where supported. They match
            // flashMode 0 and the sceneMode set in onCreate.
            if(capabilities.flashSupported) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
            }
            if(capabilities.sceneSupported) {
                parameters.setSceneMode(Camera.Parameters.SCENE_MODE_AUTO);
            }
            camera.setParameters(parameters);
        } catch(Exception e) {

        }
    }

    /**
     * <p>Used when the client camera is capable of switching the camera from back to front.</p>
     */
    private void switchCamera() {
        // Switching toggles between ids 0 and 1 only. The switch icon is collapsed when
        // hasMultipleCameras reports one camera or none.
        cameraId = (cameraId == 0 ? 1 : 0);

        // release existing camera
        if(camera != null) {
            try {
                camera.stopPreview();
                camera.release();
            } catch(Exception e) {

            }
        }

        // open a new camera
        try {
            // open the other camera, set preview and start
            final Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);
            camera = Camera.open(cameraId);
            final ImageView camSwitch = (ImageView)findViewById(R.id.camera_switch);
            // The icon shows the camera a further switch leads to: with the back camera open, it
            // shows the front icon.
            camSwitch.setImageDrawable(getResources().getDrawable((info.facing == Camera.CameraInfo.CAMERA_FACING_BACK ? R.drawable.camera_front : R.drawable.camera_back)));
            // The surface size saved by the last surfaceChanged is reused, because only the camera
            // changed, not the surface.
            applyCameraSizes(surfaceWidth, surfaceHeight);
            // Capabilities are reloaded because the new camera can differ in flash and scene
            // support.
            loadCapabilities();
            updateSettingIcons();
            updateDisplayOrientation();
            try {
                camera.setPreviewDisplay(surfaceHolder);
            } catch (IOException ignored) {

            }
            camera.startPreview();
        } catch(Exception e) {

        }
    }

    /**
     * <p>Starts the camera preview if it has not been started yet.</p>
     */
    private void startPreviewIfStopped() {
        if(camera != null) {
            // previewStarted keeps repeated surfaceChanged calls from starting the preview twice.
            if (!previewStarted) {
                camera.startPreview();
                previewStarted = true;
            }
        }
    }

    /**
     * <p>Removes the preview surface, stops the preview and releases the camera if the preview was started.</p>
     */
    private void releaseCamera() {
        // The camera is stopped and released only once the preview has started. Resetting
        // previewStarted lets the next startPreviewIfStopped start it again.
        if(previewStarted) {
            if(surfaceView != null) {
                final RelativeLayout content = (RelativeLayout)findViewById(R.id.activity_root);
                try {
                    content.removeView(surfaceView);
                } catch (Exception ignored) {

                }
            }
            camera.stopPreview();
            camera.release();
            // camera is nulled so the null checks elsewhere skip the released object.
            camera = null;
            previewStarted = false;
        }
    }

    /**
     * <p>Generates a random file name that is not yet used for storing a picture on the mobile device.</p>
     * @return complete filename as a string
     */
    private String generateFileName() {
        File photoFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);

        // fall back to the external storage root
        if(!photoFile.exists()) {
            photoFile = Environment.getExternalStorageDirectory();
        }

        // loop till we find an available filename
        boolean success = false;
        String imageFileName = "";
        // The loop repeats until no file with that name exists in the chosen directory.
        while(!success) {
            final Random ran = new Random();
            final char[] random = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".toCharArray();
            for(int i = 0; i < 8; i++)
            {
                // Each pass appends eight characters drawn from the 36 upper-case letters and
                // digits.
                imageFileName += random[ran.nextInt(random.length)];
            }
            imageFileName += ".jpg";
            File photo = new File(photoFile, imageFileName);
            success = !photo.exists();
        }

        return imageFileName;
    }

    /**
     * <p>Scales and rotates the picture if needed, saves it to the mobile device and sends it to the service.</p>
     */
    private final Camera.PictureCallback jpegPictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] bytes, Camera camera) {
            final double width = pictureWidth;
            final double height = pictureHeight;
            Bitmap b = null;
            int widthResize = 0;
            int heightResize = 0;
            // Only a picture exactly 1080 high, taken in landscape, keeps its original JPEG bytes.
            // Every other case decodes it into b, scaled and/or rotated, and re-encodes it.
            final boolean densityOk = (pictureHeight == 1080);
            final int deviceOrientation = getScreenOrientation();
            // Landscape counts as enoughPixels. Portrait pictures are turned 90 degrees before
            // saving.
            final boolean enoughPixels = (deviceOrientation == Configuration.ORIENTATION_LANDSCAPE);

            // errors while scaling do not stop the picture from being saved
            try {
                // scale the picture if needed
                if(densityOk && enoughPixels) {
                    widthResize = pictureWidth;
                    heightResize = pictureHeight;
                } else {
                    if(!densityOk) {
                        // Only pictures taller than 1080 are scaled down. Smaller ones are decoded
                        // at their own size.
                        if(height > 1080) {
                            // Doubles keep the ratio fractional. Example: a 4000x3000 picture
                            // gives ratio 1.333..., height 1080 and width floor(1440.0) = 1440.
                            final double ratio = width / height;
                            heightResize = 1080;
                            widthResize = (int)Math.floor(ratio * 1080.0);
                        } else {
                            widthResize = (int)width;
                            heightResize = (int)height;
                        }
                        final Bitmap sizer = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                        if(sizer != null) {
                            try {
                                // If scaling throws, b stays null, and the save below marks the
                                // picture as failed instead of writing it.
                                b = Bitmap.createScaledBitmap(sizer, widthResize, heightResize, false);
                            } catch (Exception ignored) {

                            }
                        }
                    } else {
                        b = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                        widthResize = pictureWidth;
                        heightResize = pictureHeight;
                    }

                    // rotate if in portrait mode
                    if(!enoughPixels && b != null) {
                        final Matrix matrix = new Matrix();
                        matrix.postRotate(90);
                        // A 90 degree turn swaps the dimensions, so the width and height sent to
                        // the service are read back from the turned bitmap.
                        b = Bitmap.createBitmap(b, 0, 0, widthResize, heightResize, matrix, true);
                        widthResize = b.getWidth();
                        heightResize = b.getHeight();
                    }
                }
            } catch(Throwable ignored) {

            }

            try {
                // save the picture to the mobile device
                final String imageFileName = generateFileName();
                File externalDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                File photo;
                // This uses the same DCIM-or-root choice as generateFileName, so the name checked
                // there is free in the directory written here.
                if(externalDirectory.exists()) {
                    photo = new File(externalDirectory, imageFileName);
                } else {
                    photo = new File (Environment.getExternalStorageDirectory(), imageFileName);
                }
                final FileOutputStream stream = new FileOutputStream(photo);
                boolean failed = false;

                // write the original bytes or the compressed bitmap
                if(enoughPixels && densityOk) {
                    stream.write(bytes);
                } else if(b != null) {
                    b.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                } else {
                    failed = true;
                }
                stream.close();
                if(!failed) {
                    // remember the saved picture
                    capturedPaths.add(photo.getAbsolutePath());

                    // create new scene holder
                    final CameraHelper.SceneHolder sceneHolder = new CameraHelper.SceneHolder();
                    sceneHolder.imagePath = photo.getAbsolutePath();
                    // The index returned by app.sendCapture identifies this picture in the
                    // NEW_CAMERA_IMAGE command.
                    final int index = app.sendCapture(sceneHolder);

                    // picture details for the service
                    final JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("index", index);
                        // Width and height are sent as strings. They describe the saved bitmap, or
                        // the original size when the bytes were written unchanged.
                        jsonObject.put("width", Integer.toString(widthResize));
                        jsonObject.put("height", Integer.toString(heightResize));
                    } catch (JSONException e) {

                    }

                    // set string params for ui update
                    app.setMediaType((byte) 9);
                    app.setNowPlayingTitle(getResources().getString(R.string.home_item_camera));
                    app.setNowPlayingSubtitle(null);
                    app.setNowPlayingImage(photo.getAbsolutePath());
                    messageSender.sendCommandWithParams("NEW_CAMERA_IMAGE", jsonObject, "");
                }
                // The preview stops after takePicture, so it is restarted here once the stream is
                // closed, also when failed is true.
                camera.startPreview();
            } catch(Exception ex) {

            } finally {
                // The focus icon is hidden even when saving throws.
                setFocusIconState((byte)0);
            }
        }
    };

    /**
     * <p>Raw picture callback, nothing to do.</p>
     */
    private final Camera.PictureCallback rawPictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] bytes, Camera camera) {

        }
    };

    /**
     * <p>Shutter callback, nothing to do.</p>
     */
    private final Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
        @Override
        public void onShutter() {

        }
    };

    /**
     * <p>Takes the picture once auto focus has finished.</p>
     */
    private final Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            // show focused label
            setFocusIconState((byte)2);
            try {
                camera.takePicture(shutterCallback, rawPictureCallback, jpegPictureCallback);
            } catch(Exception e) {

            }
        }
    };

    /**
     * <p>Applies the selected flash or scene mode.</p>
     */
    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
            // secondary holds the flash or scene mode string for the chosen row.
            final UnifiedListItem item = adapter.getItemAtIndex(index);

            // apply selection
            if(menuType == 1) {
                setFlashMode(item.secondary);
            } else if(menuType == 2) {
                setSceneMode(item.secondary);
            }

            // hide the list
            hideMenu();
        }
    };

    // ui related requests

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isActivityReady() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasPlaylist() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean handleSearchModeChange(final byte fileType) {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void applyLayout() {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getPrimaryColor() {
        return ViewHelper.getColorCompat(getResources(), R.color.full_black);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int getNavColor() {
        return ViewHelper.getColorCompat(getResources(), R.color.full_black);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getScreenTitle() {
        return getResources().getString(R.string.home_item_camera);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getIconRes() {
        return R.drawable.camera_large;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean isLocked() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean hasTransitions() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean hasDrawer() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected byte getSectionId() {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasTransparentBars() {
        return true;
    }

    /**
     * <p>Class that holds the state of the current device camera.</p>
     */
    private class CameraCapabilities {
        /**
         * Filled by loadCapabilities for the camera currently open.
         */
        public boolean flashSupported;
        public boolean sceneSupported;
        public boolean multipleCameras;
    }
}
