/*
 * Animates a change of text: characters kept from the old text slide to their new places, old
 * characters with no match shrink and fade out, and new characters grow and fade in one after
 * another from left to right. prepareAnimation stores the diff between oldText and text in
 * `characters`, and drawFrame uses it to decide how each index is drawn. startAnimation runs the
 * ValueAnimator from 0 to 1; each update stores `progress` and invalidates the view, so drawFrame
 * repaints every frame from that single value. The animator is created in init, so init must run
 * before startAnimation.
 */
package app.animation;

import common.text.anim.base.AnimatorEndListener;
import common.text.anim.base.CharacterHelper;
import common.text.anim.base.CharacterItem;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.hanks.htextview.base.HTextView;

import java.util.ArrayList;
import java.util.List;

public class CharacterFadeTextView extends AnimatedText {
    public float spacing = 20;
    public long duration;
    public float baseDuration = 400;
    public ValueAnimator animator;
    public List<CharacterItem> characters = new ArrayList<>();

    @Override
    public void initVariables() {

    }

    @Override
    public void init(HTextView view, AttributeSet attrs, int defStyleAttr) {
        super.init(view, attrs, defStyleAttr);
        animator = new ValueAnimator();
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addListener(new AnimatorEndListener() {
            @Override
            public void onAnimationEnd(Animator animator) {
                if (animationListener != null) {
                    animationListener.onFinished(textView);
                }
            }
        });
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                progress = (float) valueAnimator.getAnimatedValue();
                textView.invalidate();
            }
        });

        int length = text.length();
        if (length <= 0) {
            length = 1;
        }
        // Total time is one baseDuration plus a baseDuration/spacing (20 ms) stagger per extra
        // character, e.g. 5 characters give 400 + 20 * 4 = 480 ms; empty text counts as one
        // character, giving 400 ms.
        duration = (long) (baseDuration + baseDuration / spacing * (length - 1));
    }

    @Override
    public void startAnimation(CharSequence sequence) {
        int length = text.length();
        if (length <= 0) {
            length = 1;
        }
        // Recomputed here because the text may have changed since init.
        duration = (long) (baseDuration + (baseDuration / spacing) * (length - 1));
        // Cancelling first makes a call during a running animation restart from 0 instead of
        // running on.
        animator.cancel();
        animator.setFloatValues(0f, 1.0f);
        animator.setDuration(duration);
        animator.start();
    }

    @Override
    public void animateText(CharSequence newText) {
        textView.post(new Runnable() {
            @Override
            public void run() {
                oldStartX = 0f;
                try {
                    // Reads where the current (old) text starts before super.animateText replaces
                    // it; this is kept as 0 when there is no layout yet.
                    oldStartX = textView.getLayout().getLineLeft(0);
                } catch (Exception e) {
                    // catch the null pointer
                }
                CharacterFadeTextView.super.animateText(newText);
            }
        });
    }

    @Override
    public void drawFrame(Canvas canvas) {

        float startX = 0f;
        try {
            startX = textView.getLayout().getLineLeft(0);
        } catch (Exception e) {
            // catch the null pointer
        }

        float oXStart = startX;
        float baseline = textView.getBaseline();

        // Walks the old text's slots using oldGaps, separately from oXStart, which walks the new
        // text's slots.
        float baseLeft = oldStartX;
        int maxLength = Math.max(text.length(), oldText.length());
        for (int i = 0; i < maxLength; i++) {

            // old text: characters kept in the new text move, the rest shrink and fade out
            if (i < oldText.length()) {
                int moveIndex = CharacterHelper.
                        targetIndex(i, characters);
                if (moveIndex != -1) {
                    oldPaint.setTextSize(textSize);
                    oldPaint.setAlpha(255);
                    // Doubling makes moved characters reach their target by progress 0.5, half way
                    // through.
                    float moveProgress = progress * 2f;
                    moveProgress = moveProgress > 1f ? 1f : moveProgress;
                    float offset = CharacterHelper.moveOffset(i, moveIndex,
                            moveProgress, startX, oldStartX, gaps,
                            oldGaps);
                    canvas.drawText("" + oldText.charAt(i), 0, 1,
                            offset, baseline, oldPaint);
                } else {
                    // Unmatched old characters fade from alpha 255 and full size down to 0,
                    // centred in their old slot.
                    int alpha = (int) (255f * (1 - progress));
                    oldPaint.setAlpha(alpha);
                    oldPaint.setTextSize(textSize * (1 - progress));
                    float width = oldPaint.measureText("" + oldText.charAt(i));

                    canvas.drawText("" + oldText.charAt(i), 0, 1,
                            baseLeft + (oldGaps.get(i) - width) / 2,
                            baseline, oldPaint);
                }

                // Advanced for moved characters too, so later characters keep their original
                // slots.
                baseLeft += oldGaps.get(i);
            }

            // new text: characters not taken from the old text grow and fade in one after another
            if (i < text.length()) {
                // Moved characters were already drawn from the old-text branch, so only their slot
                // is skipped here.
                if (CharacterHelper.isMoved(i, characters)) {
                    oXStart += gaps.get(i);
                    continue;
                }

                // Character i starts at baseDuration * i / spacing ms and reaches full alpha
                // baseDuration ms later; e.g. duration 480, i = 2, progress 0.5 gives 240 - 40 =
                // 200 ms, so alpha 255 / 400 * 200 = 127 and half the text size. The last
                // character finishes exactly at duration.
                int alpha = (int) (255f / baseDuration
                        * (progress * duration - baseDuration * i / spacing));
                alpha = alpha > 255 ? 255 : alpha;
                alpha = alpha < 0 ? 0 : alpha;
                float fontSize = textSize * 1f / baseDuration
                        * (progress * duration - baseDuration * i / spacing);

                fontSize = fontSize > textSize ? textSize : fontSize;
                fontSize = fontSize < 0 ? 0 : fontSize;
                paint.setTextSize(fontSize);
                paint.setAlpha(alpha);
                float width = paint.measureText("" + text
                        .charAt(i));
                canvas.drawText("" + text.charAt(i), 0, 1,
                        oXStart + (gaps.get(i) - width) / 2,
                        baseline,
                        paint);

                oXStart += gaps.get(i);
            }
        }

    }

    @Override
    public void prepareAnimation(CharSequence sequence) {
        // Cleared first so pairs from an earlier change are not kept.
        characters.clear();
        characters.addAll(CharacterHelper.diff(oldText, text));
    }

}
