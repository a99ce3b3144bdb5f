package app.util;

import android.view.ViewGroup;

import support.view.ViewGroupSupport;

public final class ViewGroupHelper {
    public static final Companion Companion = new Companion();

    public static final class Companion {
        public Companion() {
        }

        /**
         * Forwards straight to ViewGroupSupport.attachTo with no extra logic.
         */
        public final void attachTo(ViewGroup view) {
            ViewGroupSupport.attachTo(view);
        }
    }
}
