package com.github.zagum.expandicon;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Stand-in for Android-ExpandIcon's ExpandIconView (com.github.zagum:Android-ExpandIcon, not served
 * here): a plain image view. It keeps the private int field "state" (0 = more, 1 = less) that the
 * program reads by reflection, and the one member it calls, setState(int, boolean).
 */
public class ExpandIconView extends AppCompatImageView {
    public static final int MORE = 0;
    public static final int LESS = 1;

    private int state = MORE;

    public ExpandIconView(Context context) {
        super(context);
    }

    public ExpandIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setState(int state, boolean animate) {
        this.state = state;
        setRotation(state == LESS ? 180f : 0f);
    }
}
