/*
 * Draws a filled, anti-aliased circle, grey until a colour is set, that is sized to the view's
 * width. onMeasure keeps the view square in most cases, so the circle fits.
 */
package cn.jalnevan.passport.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class IndicatorView extends View {
    public Paint paint;

    public IndicatorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public IndicatorView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        paint = new Paint();
        paint.setColor(Color.GRAY);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The centre and radius both come from the width, so a view taller than it is wide leaves
        // empty space below the circle.
        canvas.drawCircle(getMeasuredWidth() / 2, getMeasuredWidth() / 2, getMeasuredWidth() / 2, paint);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // This compares the raw measure specs, not the sizes: when they are equal, super's
        // measurement stands; otherwise both sides become the smaller one, for example 120×80
        // becomes 80×80.
        if (widthMeasureSpec != heightMeasureSpec) {
            int minSize = Math.min(getMeasuredWidth(), getMeasuredHeight());
            setMeasuredDimension(minSize, minSize);
        }
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    /**
     * Treats state as a colour int, exactly like setColor.
     */
    public void setState(int state) {
        paint.setColor(state);
        invalidate();
    }
}
