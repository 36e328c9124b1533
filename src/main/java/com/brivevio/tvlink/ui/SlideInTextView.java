package com.brivevio.tvlink.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.brivevio.tvlink.base.ExtendedApp;

/**
 * Two stacked text views. On a text change, the old text slides up and out while the new text
 * rises into place from below.
 */
public class SlideInTextView extends RelativeLayout {
    private final RobotoText mainTextView, secondTextView;
    private final ExtendedApp.AnimationConfig ANIM;

    public SlideInTextView(final Context context) {
        this(context, null, 0);
    }

    public SlideInTextView(final Context context, final AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public SlideInTextView (final Context context, final AttributeSet attributeSet, final int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);

        // these will contain the text that is swapped -
        // the old text slides up and out, the new text
        // slides in from below
        this.mainTextView = new RobotoText(context, attributeSet);
        this.secondTextView = new RobotoText(context, attributeSet);
        // Clears the android:id copied from the shared attribute set, so lookups by that id do not
        // return a child.
        this.mainTextView.setId(NO_ID);
        this.secondTextView.setId(NO_ID);

        // get screen / animation config
        final Context context_app = context.getApplicationContext();
        if (context_app instanceof ExtendedApp) {
            final ExtendedApp extendedApp = ((ExtendedApp) context_app);
            this.ANIM = extendedApp.getScreenConfig(context);
        }else{
            this.ANIM = new ExtendedApp.AnimationConfig();
        }

        // add the main view first and the hidden
        // second view after it
        this.addView(this.mainTextView);
        this.secondTextView.setVisibility(GONE);
        this.addView(this.secondTextView);
    }

    // =============================================================================================================== //
    // ======================================= general method to set the text single ================================= //
    public void setText(final String text) {
        if (text != null && text.length() > 0 && this.mainTextView != null) {
            this.mainTextView.setText(text);
        }
    }

    public void setTextColor(final int color) {
        if (this.mainTextView != null)
            this.mainTextView.setTextColor(color);

        if (this.secondTextView != null)
            this.secondTextView.setTextColor(color);
    }

    public void animateToTextColor(final int sourceColor,
                                   final int destinationColor,
                                   final int animationTime,
                                   final ExtendedApp.AnimationConfig screenConfig) {
        if (this.mainTextView != null)
            Animations.textColor(this.mainTextView, sourceColor, destinationColor, animationTime, screenConfig);

        if (this.secondTextView != null)
            Animations.textColor(this.secondTextView, sourceColor, destinationColor, animationTime, screenConfig);
    }

    // =============================================================================================================== //
    // ============================================ swap the text with a slide animation ============================= //
    public void swapText(final String text) {
        // only swap when the new text differs from
        // the text that is currently displayed
        final String mainText = this.mainTextView.getText().toString();
        if (text != null && !text.equals(mainText)) {
            // visible view holds the text we want
            // to display and the hidden view holds
            // the text that we want to animate out
            final int yPos = this.mainTextView.getHeight();
            // The main view is moved down before its text changes, so the new text is never shown
            // in the final spot ahead of the slide.
            this.mainTextView.setY(yPos);

            // move the old text to the second view
            // and the new text to the main view
            this.secondTextView.setText(this.mainTextView.getText());
            this.mainTextView.setText(text);

            // complete animation
            final Animations.AnimationEventListener animationListener = new Animations.AnimationEventListener() {
                @Override
                public void onAnimationFinished() {
                    try {
                        // The second view only holds the outgoing text for the animation, so it is
                        // hidden once the slide ends.
                        SlideInTextView.this.secondTextView.setVisibility(GONE);
                    } catch (final Exception ignored) {

                    }
                }
            };

            // animate accordingly
            Animations.y(this.secondTextView, 0, -yPos, null, this.ANIM.shortAnimTime, this.ANIM);
            Animations.y(this.mainTextView, yPos, 0, animationListener, this.ANIM.shortAnimTime, this.ANIM);
        }
    }
}
