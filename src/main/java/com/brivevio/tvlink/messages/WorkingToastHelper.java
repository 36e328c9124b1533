package com.brivevio.tvlink.messages;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.ui.Animations;
import com.brivevio.tvlink.ui.SlideInTextView;
import com.brivevio.tvlink.util.LayoutUtils;
import com.brivevio.tvlink.util.ViewHelper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * contains the source code for displaying toasts.
 */
public final class WorkingToastHelper {

    /**
     * shows the working toast and runs the job in the background.
     *
     * @param context contains the calling context.
     * @param message contains the message to be shown.
     * @param job contains the handle of the job to run when the toast is shown.
     *
     */
    public static void showWorkingToast(
            final Context context, final String message, final ToastJob job) {

        if (context != null && message != null && job != null) {
            // grab the screen layout
            final RelativeLayout layout = (RelativeLayout)((Activity)context).findViewById(R.id.activity_root);

            if (layout != null && layout.getClass().equals(RelativeLayout.class)) {
                // initialize vars
                final ExtendedApp app = (ExtendedApp) context.getApplicationContext();
                final LayoutInflater inflater = ((LayoutInflater) context.getApplicationContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE));
                RelativeLayout layout0 = (RelativeLayout)layout.findViewById(R.id.working_toast_root);
                final boolean firstSetup = layout0 == null;

                // inflate if needed
                if (layout0 == null) {
                    layout0 = (RelativeLayout)inflater.inflate(R.layout.work_toaster, layout, false);
                }

                // assign stuff
                final Resources res = context.getResources();
                final SlideInTextView text = (SlideInTextView)layout0.findViewById(R.id.working_toast_text);

                // if the text view is non-null then let's apply some text.
                if (text != null) {
                    text.setText(res.getString(R.string.working));
                }

                final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                layout0.setLayoutParams(params);

                // sample the nav bar color and apply to the background as needed.
                int navColor = 0;

                try {
                    navColor = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                            ((Activity)context).getWindow().getNavigationBarColor() : 0;
                }
                catch (Exception ignored) {}

                if (navColor != 0) {
                    final RelativeLayout displayRoot =
                            (RelativeLayout)layout0.findViewById(R.id.working_toast_display_root);

                    if (displayRoot != null) {
                        displayRoot.setBackgroundColor(navColor);
                    }
                }

                // add as needed
                if (firstSetup) {
                    layout.addView(layout0);
                }

                final ExtendedApp.AnimationConfig settings = app.getScreenConfig(context);

                // measure the height of the view
                layout0.measure(View.MeasureSpec.makeMeasureSpec(layout.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(
                        0, View.MeasureSpec.UNSPECIFIED));
                int h = layout0.getMeasuredHeight();

                // get the progress bar and assign visibility
                final ProgressBar loading =
                        (ProgressBar)layout.findViewById(R.id.working_toast_loading);
                final ImageView finished =
                        (ImageView)layout.findViewById(R.id.working_toast_loading_finished);

                // setup initial visibility
                if (loading != null) {
                    loading.setVisibility(View.VISIBLE);
                    loading.setAlpha(1f);
                }

                if (finished != null) {
                    finished.setVisibility(View.GONE);
                }

                applyToastStyle(res, layout0, loading);

                // apply the animation
                Animations.height(layout0, 0, h, null, settings.shortAnimTime,
                        RelativeLayout.LayoutParams.WRAP_CONTENT, settings);

                final ToastViews views = new ToastViews(layout0, settings);
                layout0.setTag(R.id.working_toast_root, views);

                final ToastResultListener resultListener = new ToastResultListener() {

                    @Override
                    public void onFinished(final ToastViews toast, String message_, boolean hasError) {
                        if (text != null) {
                            text.swapText(message_ == null ? message : message_);
                        }

                        if (loading != null && finished != null && res != null) {
                            finished.setImageResource(hasError ?
                                    R.drawable.cancel_circle : R.drawable.accept_circle);
                            final int finishedSize = LayoutUtils.dpToPxRes(res, 24);
                            final float finishedMargin = LayoutUtils.dpToPxRes(res, 12);
                            Animations.alpha(loading, 1f, 0f, null, settings.shortAnimTime, settings);

                            // reposition
                            Animations.repos(finished, finishedMargin, finishedMargin, 0, 0, 0f, 0f,
                                    finishedSize, finishedSize, null, settings.shortAnimTime, settings);
                        }

                        // let the display remain on-screen for an additional 1.5 seconds before hiding
                        new Handler().postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                if (toast != null && toast.layout != null
                                        && toast.layout.getTag(R.id.working_toast_root) == toast) {
                                    Animations.height(toast.layout, toast.layout.getHeight(), 0, null, toast.settings.shortAnimTime,
                                            0, toast.settings);
                                }
                            }

                        }, settings.shortAnimTime + 1500);
                    }
                };

                // run the toast job asynchronously
                final ToastTask task = new ToastTask(views, new Handler(), resultListener, job);
                final ExecutorService executor = Executors.newSingleThreadExecutor();
                executor.execute(task);
                executor.shutdown();
            }
        }
    }

    /**
     * stores toast view information.
     */
    private static final class ToastViews {

        /**
         * contains the overlay of the working toast view.
         */
        public final RelativeLayout layout;

        /**
         * contains the animation config.
         */
        public final ExtendedApp.AnimationConfig settings;

        /**
         * instantiates a new ToastViews object.
         *
         * @param layout contains the main layout view.
         * @param config contains the animation config.
         */
        public ToastViews(RelativeLayout layout, ExtendedApp.AnimationConfig config) {
            this.layout = layout;
            this.settings = config;
        }
    }

    /**
     * interface used to affect UI elements after the toast job is done running.
     */
    private interface ToastResultListener {

        /**
         * auto-called when the toast tasks are finished.
         *
         * @param views contains the views.
         * @param message contains the message to display, optional
         * @param hasError contains the error boolean.
         */
        void onFinished(ToastViews views, String message, boolean hasError);
    }

    /**
     * used to run the toast job on a background thread.
     */
    public static final class ToastTask implements Runnable {

        /**
         * contains the handle of the view containing initial UI properties.
         */
        private final ToastViews views;

        /**
         * contains the handle of the auxiliary handler.
         */
        private final Handler handler;

        /**
         * contains the listener notified upon job completion.
         */
        private final ToastResultListener listener;

        /**
         * contains the job to run.
         */
        private final ToastJob runnable;

        /**
         * passes the job result to the listener on the handler's thread.
         */
        private final ResultCallback resultCallback = new ResultCallback() {

            @Override
            public void onResult(final String message, final boolean hasError) {
                if (handler != null) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onFinished(views, message, hasError);
                            }
                        }
                    });
                }
            }
        };

        /**
         * instantiates a new ToastTask object.
         *
         * @param views contains the toast views.
         * @param handler contains the handler to use.
         * @param listener contains the listener to notify.
         * @param runnable contains the job.
         */
        public ToastTask(ToastViews views, Handler handler, ToastResultListener listener,
                         ToastJob runnable) {
            this.views = views;
            this.handler = handler;
            this.listener = listener;
            this.runnable = runnable;
        }

        /**
         * inherited method.
         */
        @Override
        public void run() {
            this.runnable.attach(resultCallback);
            this.runnable.run();
        }
    }

    /**
     * sets the elevation of this view when running on
     * Lollipop or newer.
     */
    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static void applyToastStyle(Resources resources, View v, ProgressBar progress){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            v.setElevation(24f);

            if (progress != null) {
                ViewHelper.tintProgressBar(progress, ViewHelper.getColorCompat(
                        resources, R.color.primary_white));
            }
        }
    }

    /**
     * interface used to run a job and notify the client.
     */
    public interface ToastJob extends Runnable {

        /**
         * used to attach the client's callback.
         */
        void attach(ResultCallback callback);
    }

    /**
     * interface contains the declaration used to notify the client on the job result.
     */
    public interface ResultCallback {
        /**
         * used to notify the client of the job result.
         *
         * @param message contains a result message.
         * @param hasError notes the success state of the job.
         */
        void onResult(String message, boolean hasError);
    }
}
