package cn.jalnevan.passport.widget;

import QQOOOOOOOOO.QQOOOOOOOOO.lIllIlII.lIllIlII.lIllIlII_2;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.hanks.htextview.base.HTextView;

import app.resource.ids.Oooooooooo.Sssssssssss_2;

public class ScaleTextView extends HTextView {
    public Sssssssssss_2 animator;

    public ScaleTextView(Context context, AttributeSet set) {
        this(context, set, 0);
    }

    public ScaleTextView(Context context, AttributeSet set, int defStyleAttr) {
        super(context, set, defStyleAttr);
        animator = new Sssssssssss_2();
        // The animator is set up with the same attributes and style as this view.
        animator.QQOOOOOOOOO(this, set, defStyleAttr);
        // Single line, cut with an ellipsis at the end.
        setMaxLines(1);
        setEllipsize(TextUtils.TruncateAt.END);
    }

    public void animateText(CharSequence text) {
        animator.lIIlIlIli(text);
    }

    @Override
    public void setProgress(float progress) {
        // Progress goes to the animator instead of the base class.
        animator.Sssssssss(progress);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // super.onDraw is not called, so all drawing comes from the animator.
        animator.QQOOOOOOO(canvas);
    }

    @Override
    public void setAnimationListener(lIllIlII_2 animationListener) {
        animator.Ssssssssss(animationListener);
    }
}
