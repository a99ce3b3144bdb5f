/*
 * Text view whose drawing, progress and listener all go through a ScaleText instance. ScaleText is
 * initialised with the same attributes, so animateText shows the scale animation.
 */
package cn.jalnevan.passport.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.hanks.htextview.base.AnimationListener;
import com.hanks.htextview.base.HTextView;
import com.hanks.htextview.scale.ScaleText;

public class ScaleTextView extends HTextView {
    public ScaleText animator;

    public ScaleTextView(Context context, AttributeSet set) {
        this(context, set, 0);
    }

    public ScaleTextView(Context context, AttributeSet set, int defStyleAttr) {
        super(context, set, defStyleAttr);
        animator = new ScaleText();
        animator.init(this, set, defStyleAttr);
        // One line with a trailing ellipsis, so long text cannot wrap during the animation.
        setMaxLines(1);
        setEllipsize(TextUtils.TruncateAt.END);
    }

    public void animateText(CharSequence text) {
        animator.animateText(text);
    }

    @Override
    public void setProgress(float progress) {
        animator.setProgress(progress);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // super.onDraw is not called, so ScaleText alone paints the text.
        animator.onDraw(canvas);
    }

    @Override
    public void setAnimationListener(AnimationListener animationListener) {
        animator.setAnimationListener(animationListener);
    }
}
