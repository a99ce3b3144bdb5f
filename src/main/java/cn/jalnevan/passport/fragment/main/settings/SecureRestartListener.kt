/*
 * Snackbar action that restarts the app through the PassportApp instance reached from the
 * snackbar's application context.
 */
package cn.jalnevan.passport.fragment.main.settings

import com.google.android.material.snackbar.Snackbar
import android.view.View

import cn.jalnevan.passport.PassportApp

class SecureRestartListener(private val snackbar: Snackbar) : View.OnClickListener {
    override fun onClick(view: View) {
        (snackbar.context.applicationContext as PassportApp).restartApp()
    }

}
