/*
 * Checks GifView's frame timing with Robolectric's main looper. Each view sits in a set-up
 * activity, so its posted frame steps run when the looper is idled. The centre pixel's colour
 * identifies the frame on show, and the looper is advanced by fixed times to see frames change,
 * wrap round and stop.
 */
package com.brivevio.tvlink.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.brivevio.tvlink.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GifViewTest {

    // the centre pixel of the frame on show
    private static int shownColour(GifView view) {
        Bitmap frame = ((BitmapDrawable) view.getDrawable()).getBitmap();
        return frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 2);
    }

    // a view shown in an activity window, where its frame posts run
    private static GifView shownView() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        GifView view = new GifView(activity);
        activity.setContentView(view);
        return view;
    }

    @Test
    public void playsTheFramesInTurnAndStopHoldsTheFrameOnShow() {
        GifView view = shownView();
        view.setGif(R.drawable.now_playing_anim);
        int first = shownColour(view);

        view.play();
        // After 300 ms the animated GIF has moved on to a frame with a different centre colour.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        int second = shownColour(view);
        assertNotEquals(first, second);

        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        // Another 300 ms brings back the first frame's colour, so the animation loops.
        assertEquals(first, shownColour(view));

        view.stop();
        // 900 ms after stop() the frame is unchanged, so no steps are shown once stopped.
        ShadowLooper.idleMainLooper(900, TimeUnit.MILLISECONDS);
        assertEquals(first, shownColour(view));
    }

    @Test
    public void aStillGifShowsItsOnlyFrameWhilePlaying() {
        GifView view = shownView();
        view.setGif(R.drawable.now_playing_paused);
        int still = shownColour(view);

        view.play();
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals(still, shownColour(view));
        // A non-zero colour shows a real frame was drawn, so the equality above is not just two
        // blank pixels.
        assertNotEquals(0, still);
    }
}
