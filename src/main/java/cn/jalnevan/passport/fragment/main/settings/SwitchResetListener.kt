/*
 * Dialog button handler that unchecks the given switch preference. A preference of any other type
 * throws ClassCastException.
 */
package cn.jalnevan.passport.fragment.main.settings

import android.content.DialogInterface
import androidx.preference.Preference

import androidx.preference.SwitchPreference

class SwitchResetListener(private val preference: Preference) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        (preference as SwitchPreference).isChecked = false
    }
}
