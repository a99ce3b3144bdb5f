/*
 * Starts an animated transition that animates the given ViewGroup's next layout changes.
 */
package cn.jalnevan.passport.utils

import android.support.transition.TransitionManager
import android.view.ViewGroup

class TransitionUtils {
    companion object {
        fun beginDelayedTransition(view: ViewGroup) {
            TransitionManager.beginDelayedTransition(view)
        }
    }
}
