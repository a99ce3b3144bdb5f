package com.loopeer.shadow;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stands in for loopeer's ShadowView (com.loopeer.lib:shadow, a JitPack-era library not served
 * here): a FrameLayout whose card colour and shadow colour are set from code. Only the members
 * the built code calls: setBackgroundClr(int) sets the background colour, setShadowColor(int) colours
 * the elevation shadow (API 28+).
 */
public class ShadowView extends FrameLayout {
    public ShadowView(Context context) {
        super(context);
    }

    public ShadowView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShadowView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setBackgroundClr(int color) {
        setBackgroundColor(color);
    }

    public void setShadowColor(int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            setOutlineAmbientShadowColor(color);
            setOutlineSpotShadowColor(color);
        }
    }
}
