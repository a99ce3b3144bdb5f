package com.hanks.htextview.scale;

import android.graphics.Canvas;

import com.hanks.htextview.base.HText;

/**
 * Stand-in for ScaleText (com.hanks:htextview-scale, a JitPack library not served here): the old
 * text shrinks and fades out while the new one grows to full size and fades in.
 */
public class ScaleText extends HText {
    @Override
    protected void drawFrame(Canvas canvas, String text, float x, String oldText, float oldX, float baseline) {
        draw(canvas, oldText, oldX, baseline, 1 - progress, mOldPaint);
        draw(canvas, text, x, baseline, progress, mPaint);
    }

    private void draw(Canvas canvas, String text, float x, float baseline, float scale, android.text.TextPaint paint) {
        if (scale <= 0f || text.isEmpty()) return;
        canvas.save();
        canvas.scale(scale, scale, x + paint.measureText(text) / 2, baseline);
        paint.setAlpha((int) (255 * scale));
        canvas.drawText(text, x, baseline, paint);
        canvas.restore();
    }
}
