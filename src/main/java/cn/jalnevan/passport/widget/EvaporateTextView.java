/*
 * An HTextView that hands drawing, animation progress, text color and its listener to one
 * EvaporateText object, which animates the change from the old text to the new one. initEvaporator
 * creates that object during construction and limits the view to one line, cutting overflow with
 * an ellipsis at the end. animateText applies the on-background color before each animation.
 */
package cn.jalnevan.passport.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.util.AttributeSet;

import cn.jalnevan.passport.R;

import com.hanks.htextview.base.AnimationListener;
import com.hanks.htextview.base.HTextView;
import com.hanks.htextview.evaporate.EvaporateText;

public class EvaporateTextView extends HTextView {
    public EvaporateText evaporator;

    public EvaporateTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EvaporateTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initEvaporator(attrs, defStyleAttr);
    }

    public final void initEvaporator(AttributeSet attrs, int defStyle) {
        evaporator = new EvaporateText();
        evaporator.init(this, attrs, defStyle);
        setMaxLines(1);
        setEllipsize(TextUtils.TruncateAt.END);
    }

    public void animateText(CharSequence charSequence) {
        setTextColor(getContext().getColor(R.color.color_on_background));
        evaporator.animateText(charSequence);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Drawing is done entirely by the evaporator; super.onDraw is not called, so the plain
        // TextView text is never painted.
        evaporator.onDraw(canvas);
    }

    @Override
    public void setAnimationListener(AnimationListener animationListener) {
        evaporator.setAnimationListener(animationListener);
    }

    @Override
    public void setProgress(float progress) {
        evaporator.setProgress(progress);
    }

    @Override
    public void setTextColor(int color) {
        evaporator.setTextColor(color);
    }
}
