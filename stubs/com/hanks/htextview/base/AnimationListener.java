package com.hanks.htextview.base;

/**
 * Stand-in for HTextView's AnimationListener (com.hanks:htextview-base, a JitPack library not
 * served here): told when a text change has finished animating.
 */
public interface AnimationListener {
    void onAnimationEnd(HTextView hTextView);
}
