package com.rengwuxian.materialedittext;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * Stand-in for MaterialEditText (com.rengwuxian.materialedittext:library, served but built on the
 * support library, which cannot run beside AndroidX here): an AppCompatEditText. Of its own
 * members only those the program calls, on EditText's means.
 */
public class MaterialEditText extends AppCompatEditText {

    public MaterialEditText(Context context) {
        super(context);
    }

    public MaterialEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaterialEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** The floating label shows the hint here. */
    public void setFloatingLabelText(CharSequence text) {
        setHint(text);
    }

    /** 0 none, 1 normal, 2 highlight: no floating label here. */
    public void setFloatingLabel(int mode) {
    }

    public void setIconLeft(int res) {
        setCompoundDrawablesRelativeWithIntrinsicBounds(res, 0, 0, 0);
    }

    public void setHideUnderline(boolean hide) {
        if (hide) setBackground(null);
    }

    public void setPaddings(int left, int top, int right, int bottom) {
        setPadding(left, top, right, bottom);
    }
}
