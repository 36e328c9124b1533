package com.brivevio.tvlink.messages;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.ui.Animations;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A Toast replacement shown inside the activity root, tinted with the navigation
 * bar color (optionally with transparency).
 * <p />
 * Main features:
 * 1. Show above other views
 * 2. Fit in with the UI
 * 3. Slide back out after 2 seconds
 * 4. Optional bottom margin
 */
public final class ToastHelper {

	/**
	 * Below API 21, no elevation is set.
	 */
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private static void applyElevation(final View view) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// update elevation
			view.setElevation(24f);
		}
	}

	/**
	 * Shows a toast with all the default settings applied.
	 * @param message Text message.
	 */
	public static void show(final Context context, final String message) {
		// default settings for toast
		show(context, message, 0, 1f);
	}

    /**
     * Shows a toast with the given bottom margin and a solid background.
     * @param context
     * @param message
     * @param margin
     */
    public static void show(final Context context, final String message, final int margin) {
        // solid background
        show(context, message, margin, 1f);
    }

	/**
	 * Shows a toast using the navigation bar color as background, where alpha
	 * runs from 0 (completely see-through) to 1 (completely solid).
	 * @param context
	 * @param message
	 * @param margin
	 * @param alpha
	 */
	public static void show(final Context context, final String message, final int margin,
                            final float alpha) {

        // context must be an Activity, because the cast is unconditional. The toast is shown only
        // when the root is exactly a RelativeLayout (subclasses are rejected) and the message is
        // non-null. A bottom margin is applied only when positive.
        final RelativeLayout layoutHome = (RelativeLayout) ((Activity)context).findViewById(
                R.id.activity_root);

        // only try to show the toast if the context is actually a window
        if (layoutHome != null && message != null &&
                layoutHome.getClass().equals(RelativeLayout.class)) {
            // application instance
            final ExtendedApp app = (ExtendedApp) context.getApplicationContext();
            // inflater
            final LayoutInflater mInflater = (LayoutInflater) context.getApplicationContext().
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // An existing toast_root under the root is reused instead of inflating a second one,
            // and it is added to the root only when newly inflated.
            final boolean rebuild = layoutHome.findViewById(R.id.toast_root) == null;
            // if rebuild, then add otherwise try to find it
            final RelativeLayout layoutToast = !rebuild ? (RelativeLayout) layoutHome.findViewById(R.id.toast_root) :
                    (RelativeLayout) mInflater.inflate(R.layout.toast, layoutHome, false);
            // locate the text view
            final TextView txtToast = (TextView) layoutToast.findViewById(R.id.toast_text);
            // assign message
            txtToast.setText(message);

            // White text is used only for translucent backgrounds. At alpha 1 or above, the
            // layout's text color is kept.
            if (txtToast.getTag(R.id.toast_text) == null) {
                txtToast.setTag(R.id.toast_text, txtToast.getTextColors());
            }
            if (alpha < 1f) {
                txtToast.setTextColor(Color.WHITE);
            } else {
                txtToast.setTextColor((ColorStateList) txtToast.getTag(R.id.toast_text));
            }
            // create the layout params
            final RelativeLayout.LayoutParams lParams =
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
            // if margin is positive
            if (margin > 0) {
                // add it to the params
                lParams.bottomMargin = margin;
            }
            // always align the rule (not the margin)
            lParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            // assign the params
            layoutToast.setLayoutParams(lParams);

            // 0 means no color: before API 21, on any exception, or with a fully transparent
            // navigation bar, the layout's own background stays.
            int navBarColor = 0;

            // if the level is above 21, try to use the new method of obtaining the nav bar color
            try {
                navBarColor = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                        ((Activity)context).getWindow().getNavigationBarColor() : 0;
            } catch (final Exception e) {
                // nothing
            }
            // apply the color if possible to the view
            if (navBarColor != 0) {

                final RelativeLayout mRoot = (RelativeLayout) layoutToast.findViewById(R.id.toast_display_root);
                if (mRoot != null) {
                    // For example, alpha 0.5 gives round(127.5) = 128 of 255, while keeping the
                    // navigation bar's RGB.
                    if (alpha < 1f) {
                        // build the color with the specified alpha value
                        final int alphaValue = Math.round(255 * alpha);
                        // apply alpha based on the color we will be manipulating
                        mRoot.setBackgroundColor(Color.argb((byte) alphaValue,
                                Color.red(navBarColor),
                                Color.green(navBarColor),
                                Color.blue(navBarColor)));
                    } else {
                        // apply the color
                        mRoot.setBackgroundColor(navBarColor);
                    }
                }
            }

            // quick final check to make sure we need to add it
            if (rebuild) {
                layoutHome.addView(layoutToast);
            }
            // create the animation config
            final ExtendedApp.AnimationConfig animationConfig = app.getScreenConfig(context);
            // measure the toast
            layoutToast.measure(View.MeasureSpec.makeMeasureSpec(layoutHome.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            // obtain the measured height to be used to animate the toast into view
            final int measuredHeight = layoutToast.getMeasuredHeight();
            // assign the correct elevation based on Android version
            applyElevation(layoutToast);
            // show the message with a height animation
            Animations.height(layoutToast, 0, measuredHeight, null, animationConfig.shortAnimTime,
                    ViewGroup.LayoutParams.WRAP_CONTENT, animationConfig);
            // create the holder
            final ToastHolder holder = new ToastHolder(layoutToast, animationConfig);
            layoutToast.setTag(R.id.toast_root, holder);
            // create the callback
            final ToastCallback callback = new ToastCallback() {
                // Shrinks from the current height to 0. The view stays in the root, so the next
                // show reuses it.
                @Override
                public void onToastExpired(final ToastHolder holder) {
                    // animate out
                    if (holder != null && holder.root != null
                            && holder.root.getTag(R.id.toast_root) == holder) {
                        // make sure the correct height gets passed in and a 0 max height
                        final int currentHeight = holder.root.getHeight();
                        // make sure the toast is gone
                        Animations.height(holder.root, currentHeight,
                                0, null, holder.animation.shortAnimTime, 0, holder.animation);
                    }
                }
            };
            // create the scheduler
            final ToastDismissRunnable runnable = new ToastDismissRunnable(holder, new Handler(), callback);
            // start the task done async
            final ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(runnable);
            executor.shutdown();
        }
    }

	private interface ToastCallback {
        void onToastExpired(final ToastHolder holder);
    }

	/**
	 * Dismisses the toast after two seconds
	 */
	public static final class ToastDismissRunnable implements Runnable {

        private final ToastHolder holder;
        private final Handler handler;
        private final ToastCallback callback;

		/**
		 * The handler is created in show on the calling thread, which must have a Looper. run
		 * sleeps on a new single-thread executor and posts the dismissal back to that handler's
		 * thread.
		 */
		public ToastDismissRunnable(final ToastHolder holder, final Handler handler,
                             final ToastCallback callback) {
			this.holder = holder;
            this.handler = handler;
            this.callback = callback;
		}

		@Override
		public void run() {
			try {
				// An interrupt only ends the wait early; the dismissal is still posted.
				Thread.sleep(2000L);
			} catch (final InterruptedException e) { /* nothing */ }
            // post, not run this callback
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						// callback
                        if (callback != null) {
                            callback.onToastExpired(holder);
                        }
					}
				});
			}
		}
	}

	private final static class ToastHolder {

		public final RelativeLayout root;
		public final ExtendedApp.AnimationConfig animation;

		public ToastHolder(final RelativeLayout root, final ExtendedApp.AnimationConfig
                animation) {
			this.root = root;
			this.animation = animation;
		}
	}
}
