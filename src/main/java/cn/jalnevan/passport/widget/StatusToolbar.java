/*
 * Toolbar that adds nothing to the base class at inflation. Its private setStatusBarColor needs
 * the view's context to be an Activity, otherwise the cast fails.
 */
package cn.jalnevan.passport.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.Toolbar;

public class StatusToolbar extends Toolbar {
    public StatusToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
    }

    private void setStatusBarColor(int color) {
        ((Activity) (getContext())).getWindow().setStatusBarColor(color);
    }
}
