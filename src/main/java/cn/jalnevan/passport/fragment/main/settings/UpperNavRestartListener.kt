/*
 * Snackbar action that asks the PassportApp instance, taken from the snackbar context's
 * application context, to restart the app.
 */
package cn.jalnevan.passport.fragment.main.settings

import com.google.android.material.snackbar.Snackbar
import android.view.View

import cn.jalnevan.passport.PassportApp

class UpperNavRestartListener(private val snackbar: Snackbar) : View.OnClickListener {
    override fun onClick(view: View) {
        (snackbar.context.applicationContext as PassportApp).restartApp()
    }

}
