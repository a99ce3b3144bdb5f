/*
 * Saves the secret code typed into a dialog. Empty input only sets an error on the field.
 * Otherwise the code is stored under secret_code, the VerifyActivityEntry component is disabled,
 * the switch is checked, and the dialog closes with a toast. Any exception in these steps becomes
 * a check_input error on the field.
 */
package cn.jalnevan.passport.fragment.main.settings

import android.app.AlertDialog
import android.content.ComponentName
import android.content.pm.PackageManager
import androidx.preference.Preference
import android.view.View
import android.widget.EditText
import android.widget.Toast

import cn.jalnevan.passport.R

import androidx.preference.SwitchPreference

class SecretCodeSaveListener(
    private val switchListener: SecretCodeSwitchListener,
    private val dialogView: View,
    private val preference: Preference,
    private val dialog: AlertDialog
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Only the exact empty string is rejected; input made of spaces passes and is stored as
        // typed.
        if (dialogView.findViewById<EditText>(R.id.et_number)!!.text.toString() == "") {
            dialogView.findViewById<EditText>(R.id.et_number)!!
                .error = switchListener.fragment.getString(R.string.input_something)
        } else {
            try {
                // The code is stored first, so if a later step throws, it is already saved while
                // the field shows the check_input error.
                switchListener.fragment.sharedPreferences!!.edit()
                    .putString(
                        "secret_code",
                        dialogView.findViewById<EditText>(R.id.et_number)!!.text.toString()
                    ).apply()
                // Disable the VerifyActivityEntry component
                switchListener.fragment.activity!!.packageManager.setComponentEnabledSetting(
                    ComponentName(
                        "cn.jalnevan.passport",
                        "cn.jalnevan.passport.VerifyActivityEntry"
                    ),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP
                )
                (preference as SwitchPreference).isChecked = true
                // The dialog is dismissed only after the switch is checked, so a failed
                // SwitchPreference cast keeps it open.
                dialog.dismiss()
                Toast.makeText(
                    switchListener.fragment.activity,
                    R.string.saved,
                    Toast.LENGTH_LONG
                ).show()
            } catch (e: Exception) {
                dialogView.findViewById<EditText>(R.id.et_number)!!
                    .error = switchListener.fragment.getString(R.string.check_input)
            }

        }
    }
}
