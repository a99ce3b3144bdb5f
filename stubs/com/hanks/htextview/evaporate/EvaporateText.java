package com.hanks.htextview.evaporate;

import android.graphics.Canvas;

import com.hanks.htextview.base.HText;

/**
 * Stand-in for EvaporateText (com.hanks:htextview-evaporate, a JitPack library not served here):
 * the old text rises and fades out while the new one rises into place and fades in.
 */
public class EvaporateText extends HText {
    @Override
    protected void drawFrame(Canvas canvas, String text, float x, String oldText, float oldX, float baseline) {
        float rise = mHTextView.getTextSize();
        mOldPaint.setAlpha((int) (255 * (1 - progress)));
        canvas.drawText(oldText, oldX, baseline - rise * progress, mOldPaint);
        mPaint.setAlpha((int) (255 * progress));
        canvas.drawText(text, x, baseline + rise * (1 - progress), mPaint);
    }
}
