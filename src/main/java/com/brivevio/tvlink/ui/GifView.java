package com.brivevio.tvlink.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.brivevio.tvlink.util.GifDecoder;

import java.io.IOException;
import java.io.InputStream;

/**
 * An ImageView that shows a GIF held as a raw drawable resource (decoded by GifDecoder): the first
 * frame after setGif, and the frames in turn, each for its own delay, between play and stop.
 */
public class GifView extends ImageView {
    // shown for frames that give no delay
    private static final int DEFAULT_DELAY = 100;
    private GifDecoder decoder;
    private int gifRes;
    private int frame;
    private boolean playing;

    public GifView(final Context context) {
        super(context);
    }

    public GifView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows the first frame of the GIF; the GIF already set is kept as it is.
     */
    public void setGif(final int drawableRes) {
        if (drawableRes == this.gifRes && this.decoder != null) {
            return;
        }
        this.gifRes = drawableRes;
        this.frame = 0;
        this.decoder = new GifDecoder();
        final InputStream stream = getResources().openRawResource(drawableRes);
        try {
            this.decoder.read(stream);
        } finally {
            try {
                stream.close();
            } catch (IOException ignored) {
            }
        }
        setImageBitmap(this.decoder.getFrame(0));
    }

    public void play() {
        if (!this.playing) {
            this.playing = true;
            scheduleNext();
        }
    }

    /**
     * Holds the frame that shows.
     */
    public void stop() {
        this.playing = false;
        removeCallbacks(this.nextFrame);
    }

    private void scheduleNext() {
        removeCallbacks(this.nextFrame);
        if (this.playing && this.decoder != null && this.decoder.getFrameCount() > 1) {
            final int delay = this.decoder.getDelay(this.frame);
            postDelayed(this.nextFrame, delay > 0 ? delay : DEFAULT_DELAY);
        }
    }

    private final Runnable nextFrame = new Runnable() {
        @Override
        public void run() {
            if (playing && decoder != null && decoder.getFrameCount() > 0) {
                frame = (frame + 1) % decoder.getFrameCount();
                setImageBitmap(decoder.getFrame(frame));
                scheduleNext();
            }
        }
    };

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        scheduleNext();
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(this.nextFrame);
        super.onDetachedFromWindow();
    }
}
