/*
 * A Material floating action button whose show() does nothing until setCanShow(true) is called.
 * canShow starts false, so show() calls on a new button are ignored, while hide() behaves as
 * usual.
 */
package cn.jalnevan.passport.widget;

import android.content.Context;
import android.util.AttributeSet;

public class FloatingActionButton extends com.google.android.material.floatingactionbutton.FloatingActionButton {
    public boolean canShow;

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void show() {
        if (canShow) {
            super.show();
        }
    }

    public void setCanShow(boolean canShow) {
        this.canShow = canShow;
    }
}
