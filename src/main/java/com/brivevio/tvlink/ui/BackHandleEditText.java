package com.brivevio.tvlink.ui;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import com.brivevio.tvlink.base.ExtendedApp;

/**
 * This view replaces the standard edit text and implements a back key listener.
 * after the key is pressed it is automatically handled
 */
public class BackHandleEditText extends EditText {

    private OnEditTextBackListener listener;

    public BackHandleEditText(Context context) {
        super(context);
    }

    public BackHandleEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only this constructor applies the light typeface. The other two keep the default.
     */
    public BackHandleEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        //set light font style
        if(!isInEditMode()) {
            // Any failure loading the typeface is swallowed and the default font stays.
            try {
                this.setTypeface(((ExtendedApp)context.getApplicationContext()).loadLightTypeface(context));
            } catch (Exception ex) { }
        }
    }

    /**
     * Fires onBack once, when the back key is released, before the input method sees it.
     */
    @Override public boolean onKeyPreIme(int keyCode, @NonNull KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if(this.listener != null) {
                this.listener.onBack();
            }
        }
        // The event is still dispatched and its result returned, so back keeps its normal effect
        // after the listener runs.
        return super.dispatchKeyEvent(event);
    }

    public interface OnEditTextBackListener {
        public abstract void onBack();
    }

    /**
     * assign the edit text's back key listener
     * @param editListener edit listener object
     */
    public void setOnEditTextBackListener(final OnEditTextBackListener editListener) {
        this.listener = editListener;
    }
}
