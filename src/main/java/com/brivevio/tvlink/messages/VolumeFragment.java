package com.brivevio.tvlink.messages;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.connection.protocol.ControlSender;
import com.brivevio.tvlink.ui.Animations;

/**
 * contains the source code to display volume controls in a bottom fragment.
 *
 * <b>extends:</b>
 * <p>
 * Fragment
 * </p>
 */
public final class VolumeFragment extends Fragment {

    /**
     * contains the application instance used to apply the volume and read the ui config.
     */
    private ExtendedApp app;

    /**
     * contains the layout view for this fragment.
     */
    private View volumeView;

    /**
     * contains the app, device and class specific ui config details.
     */
    private ExtendedApp.AnimationConfig settings;

    /**
     * contains the handle used to dismiss the volume controls.
     */
    private HideDelayTask hideTask;

    /**
     * contains the listener notified when the controls are auto-dismissed.
     */
    private DismissListener listener;

    /**
     * contains the current state of this layout. 0 = open, 1 = closed.
     */
    private byte state = 0;

    /**
     * closes the volume view and notifies the parent activity.
     */
    private class HideDelayTask extends AsyncTask<Void, Integer, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            return waitBeforeHide(voids);
        }

        @Override
        public void onPostExecute(Void v) {
            onDelayFinished(v);
        }

        /**
         * waits for 5000 ms before auto-dismissing the volume view.
         * @param voids unused
         * @return null, nothing is returned
         */
        protected Void waitBeforeHide(Void ... voids) {
            try {
                Thread.sleep(5000);
            } catch (InterruptedException ignored) {}
            return null;
        }

        /**
         * collapses the controls and notifies the listener.
         * @param v null is passed in.
         */
        public void onDelayFinished(Void v)
        {
            onHidden();
        }
    }

    /**
     * interface used to notify the parent activity that the volume controls were auto-dismissed
     */
    public interface DismissListener
    {
        /**
         * automatically called on volume controls being dismissed.
         */
        void onDismissed();
    }

    /**
     * releases the held references and cancels a pending hide task.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        volumeView  = null;
        settings    = null;
        app         = null;
        listener    = null;

        if (hideTask != null) {
            try {
                hideTask.cancel(true);
                hideTask = null;

            }
            catch (Exception ignored) {}
        }
    }

    /**
     * called when this fragment is attached to the host activity. starts the auto-hide timer.
     * @param context contains the holding activity.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // initialize vars
        app         = (ExtendedApp)context.getApplicationContext();
        settings    = app.getScreenConfig(context);

        // start this puppy
        startHideTimer();
    }

    /**
     * used to set the listener for this layout.
     * @param l contains the listener.
     */
    public void setListener(DismissListener l) {
        listener = l;
    }

    /**
     * instantiates the volume layout.
     * @param inflater contains the inflater service.
     * @param container contains the container that will hold the volume layout.
     * @param savedInstanceState contains the saved state.
     * @return volumeView
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        volumeView = inflater.inflate(R.layout.volume, container, false);
        ImageView volFull = (ImageView)volumeView.findViewById(R.id.volume_full);
        ImageView volZero = (ImageView)volumeView.findViewById(R.id.volume_zero);
        SeekBar bar = (SeekBar)volumeView.findViewById(R.id.volume_seekbar);

        // assign click listeners
        volFull.setOnClickListener(fullClickListener);
        volZero.setOnClickListener(zeroClickListener);
        bar.setProgress(app.getVolume());
        bar.setOnSeekBarChangeListener(seekListener);

        // apply tonal elevation as needed.
        applyElevation();

        // return the view
        return volumeView;
    }

    /**
     * sets the elevation of this view when running on
     * Lollipop or newer.
     */
    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void applyElevation(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            volumeView.setElevation(10f);
            View v = volumeView.findViewById(R.id.volume_mock_shadow);
            if (v != null) {
                v.setVisibility(View.GONE);
            }
        }
    }

    /**
     * expands the layout once attached.
     */
    @Override
    public void onStart() {
        super.onStart();

        // expand layout
        expand();
    }

    /**
     * expands the controls.
     */
    private void expand() {
        if (state == 1) {
            volumeView.measure(View.MeasureSpec.makeMeasureSpec(volumeView.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            int h = volumeView.getMeasuredHeight();
            Animations.height(volumeView, 0, h, null, settings.shortAnimTime, ViewGroup.LayoutParams.WRAP_CONTENT, settings);
            state = 0;
        }
    }

    /**
     * collapses the controls.
     */
    private void collapse() {
        if (state == 0 && volumeView != null) {
            Animations.height(volumeView, volumeView.getHeight(), 0, null, settings.shortAnimTime, ViewGroup.LayoutParams.WRAP_CONTENT, settings);
            state = 1;
        }
    }

    /**
     * collapses the layout and notifies the parent activity that the controls were dismissed.
     */
    private void onHidden() {
        collapse();

        if (listener != null) {
            listener.onDismissed();
        }
    }

    /**
     * sets the volume on the TV and applies it to the scrubber control.
     */
    private void setVolume(int vol) {
        if (app != null) {
            app.setVolume(vol);
            new ControlSender("SYSTEM", app).sendCommandWithParam("AUDIO_SET_VOLUME", Integer.toString(vol));
            SeekBar bar = (SeekBar) volumeView.findViewById(R.id.volume_seekbar);

            if (bar != null) {
                bar.setProgress(vol);
            }
        }
    }

    /**
     * listener used to get click events for the zero controls
     */
    private final View.OnClickListener zeroClickListener =
            new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    setVolume(0);
                }
            };


    /**
     * listener used to get click events for the full volume controls.
     */
    private final View.OnClickListener fullClickListener =
            new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    setVolume(100);
                }
            };

    /**
     * listener used to get drag events for the seekbar..
     */
    private final SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            cancelHideTimer();
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            int volume = seekBar.getProgress();
            setVolume(volume);
            startHideTimer();
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            if (fromUser) {
                setVolume(progress);
            }
        }
    };

    /**
     * starts the volume timer to auto-hide the controls.
     */
    private void startHideTimer() {

        // extend the autohide after by 5 seconds.
        cancelHideTimer();
        hideTask = new HideDelayTask();
        // on the pool: the 5 s wait must not hold up the app's other tasks
        hideTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * cancels a running hide task.
     */
    private void cancelHideTimer() {

        if (hideTask != null) {
            try {
                hideTask.cancel(true);
            }
            catch (Exception ignored) {}
            hideTask = null;
        }
    }
}
