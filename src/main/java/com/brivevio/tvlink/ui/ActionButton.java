/*
 * An ImageView that carries four values (action, index, isDark and ref) for click handling to read
 * back. They are set all at once through assignReferences or singly through the setters. The byte
 * constants are the action codes; the slideshow holders pass ACTION_SELECT and ACTION_UNSELECT to
 * their listener's onActionClick.
 */
package com.brivevio.tvlink.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ActionButton extends ImageView {

    /**
     * Meant to hold one of the ACTION_ codes below, but nothing checks the value. Until it is set
     * it is 0, which equals ACTION_LIKE.
     */
    private byte action;
    private int index;
    private boolean isDark;
    private int ref;

    /**
     * Codes run from 0 to 11, mostly in opposing pairs such as LIKE/UNLIKE and SELECT/UNSELECT.
     */
    public static final byte ACTION_LIKE = 0;
    public static final byte ACTION_UNLIKE = 1;
    public static final byte ACTION_QUEUE = 2;
    public static final byte ACTION_UNQUEUE = 3;
    public static final byte ACTION_ADD_TO_PLAYLIST = 4;
    public static final byte ACTION_OVERFLOW = 5;
    public static final byte ACTION_IGNORE = 6;
    public static final byte ACTION_SCHEDULE = 7;
    public static final byte ACTION_RESTORE = 8;
    public static final byte ACTION_SELECT = 9;
    public static final byte ACTION_UNSELECT = 10;
    public static final byte ACTION_UNSUBSCRIBE = 11;

    public ActionButton(Context context) {
        super(context);
    }

    public ActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * This is the only place ref is written, since ref has a getter but no setter.
     */
    public void assignReferences(byte action, int index, boolean isDark, int ref) {
        this.action = action;
        this.index = index;
        this.isDark = isDark;
        this.ref = ref;
    }

    public void setAction(byte value) {
        this.action = value;
    }

    public byte getAction() {
        return this.action;
    }

    public void setIndex(int value) {
        this.index = value;
    }

    public int getIndex() {
        return this.index;
    }

    public void setIsDark(boolean value) {
        this.isDark = value;
    }

    public boolean getIsDark() {
        return this.isDark;
    }

    /**
     * get reference value
     *
     * @return reference integer
     */
    public int getRef() { return this.ref; }
}
