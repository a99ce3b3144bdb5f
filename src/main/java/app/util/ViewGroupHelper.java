package app.util;

import android.view.ViewGroup;

import androidx.transition.TransitionManager;

public final class ViewGroupHelper {
    public static final Companion Companion = new Companion();

    /** Static form of Companion.beginDelayedTransition, as Kotlin callers call it. */
    public static void beginDelayedTransition(ViewGroup view) {
        Companion.beginDelayedTransition(view);
    }

    public static final class Companion {
        public Companion() {
        }

        /**
         * Animates the changes made to this view's children during the next layout pass.
         */
        public final void beginDelayedTransition(ViewGroup view) {
            TransitionManager.beginDelayedTransition(view);
        }
    }
}
