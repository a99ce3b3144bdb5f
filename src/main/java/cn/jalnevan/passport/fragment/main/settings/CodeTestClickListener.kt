/*
 * Shows a dialog with the code_test_summary text and one close button that only dismisses it,
 * built on the activity of the switch listener's fragment.
 */
package cn.jalnevan.passport.fragment.main.settings

import android.app.AlertDialog
import android.view.View

import cn.jalnevan.passport.R

class CodeTestClickListener(private val switchListener: SecretCodeSwitchListener) :
    View.OnClickListener {
    override fun onClick(view: View?) {
        AlertDialog.Builder(switchListener.fragment.activity!!)
            .setMessage(R.string.code_test_summary)
            .setPositiveButton(R.string.close, null)
            .show()
    }
}
