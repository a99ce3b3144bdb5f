package eightbitlab.com.blurview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Stand-in for BlurView (com.eightbitlab:blurview, a JitPack-era library not served here): a plain
 * FrameLayout with the members the program calls. It draws its children without blurring what lies
 * behind it.
 */
public class BlurView extends FrameLayout {

    public BlurView(Context context) {
        super(context);
    }

    public BlurView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BlurView setupWith(ViewGroup rootView) {
        return this;
    }

    public BlurView setBlurAlgorithm(RenderScriptBlur algorithm) {
        return this;
    }

    public BlurView setFrameClearDrawable(Drawable frameClearDrawable) {
        return this;
    }

    public BlurView setBlurRadius(float radius) {
        return this;
    }

    public BlurView setHasFixedTransformationMatrix(boolean hasFixedTransformationMatrix) {
        return this;
    }
}
