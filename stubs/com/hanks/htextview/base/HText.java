package com.hanks.htextview.base;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;

/**
 * Stand-in for HText (com.hanks:htextview-base, a JitPack library not served here): the engine
 * that draws an HTextView. animateText sets the view's text, keeps the previous one and runs the
 * progress from 0 to 1 in 400 ms; onDraw has drawFrame paint the old and the new text (one line,
 * cut with an ellipsis) for the current progress, in the view's paint and the colour given by
 * setTextColor (else the view's own). The AnimationListener is told when a run ends.
 */
public abstract class HText {
    protected HTextView mHTextView;
    protected CharSequence mText = "";
    protected CharSequence mOldText = "";
    protected float oldStartX;
    protected float progress = 1f;
    protected AnimationListener animationListener;
    protected final TextPaint mPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    protected final TextPaint mOldPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    protected final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f).setDuration(400);
    private Integer textColor;

    public void init(HTextView hTextView, AttributeSet attrs, int defStyle) {
        mHTextView = hTextView;
        mText = hTextView.getText();
        animator.addUpdateListener(a -> setProgress((float) a.getAnimatedValue()));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator a) {
                if (animationListener != null) animationListener.onAnimationEnd(mHTextView);
            }
        });
    }

    public void animateText(CharSequence text) {
        oldStartX = startX();
        mOldText = mText;
        mText = text == null ? "" : text;
        mHTextView.setText(mText);
        animator.cancel();
        progress = 0f;
        animator.start();
    }

    public void setProgress(float progress) {
        this.progress = progress;
        mHTextView.invalidate();
    }

    public void setTextColor(int color) {
        textColor = color;
        mHTextView.invalidate();
    }

    public void setAnimationListener(AnimationListener listener) {
        animationListener = listener;
    }

    public void onDraw(Canvas canvas) {
        Layout layout = mHTextView.getLayout();
        if (layout == null) return;
        int color = textColor != null ? textColor : mHTextView.getCurrentTextColor();
        mPaint.set(mHTextView.getPaint());
        mPaint.setColor(color);
        mOldPaint.set(mPaint);
        float width = mHTextView.getWidth() - mHTextView.getCompoundPaddingLeft() - mHTextView.getCompoundPaddingRight();
        String text = TextUtils.ellipsize(mText, mPaint, width, TextUtils.TruncateAt.END).toString();
        String oldText = TextUtils.ellipsize(mOldText, mOldPaint, width, TextUtils.TruncateAt.END).toString();
        drawFrame(canvas, text, startX(), oldText, oldStartX, mHTextView.getBaseline());
    }

    protected float startX() {
        Layout layout = mHTextView.getLayout();
        return mHTextView.getCompoundPaddingLeft() + (layout == null ? 0 : layout.getLineLeft(0));
    }

    /** Paints one frame: the new text from x, the old one from oldX, on the same baseline. */
    protected abstract void drawFrame(Canvas canvas, String text, float x, String oldText, float oldX, float baseline);
}
