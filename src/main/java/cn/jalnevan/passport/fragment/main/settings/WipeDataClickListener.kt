/*
 * Wipes all app data after two steps of consent: a confirmation dialog, then an AuthorityDialog
 * that must succeed. On success it deletes the data directory, clears the default preferences and
 * reloads the app. Cancelling either step changes nothing.
 */
package cn.jalnevan.passport.fragment.main.settings

import android.app.AlertDialog
import android.content.DialogInterface
import android.support.v7.preference.Preference
import android.support.v7.preference.PreferenceManager

import cn.jalnevan.passport.PassportApp
import cn.jalnevan.passport.R
import cn.jalnevan.passport.io.FileDo
import cn.jalnevan.passport.ui.dialogs.AuthorityDialog

class WipeDataClickListener(private val fragment: SettingsFragment) :
    Preference.OnPreferenceClickListener {
    override fun onPreferenceClick(preference: Preference): Boolean {
        AlertDialog.Builder(fragment.activity!!)
            .setTitle(R.string.wipe_all_data)
            .setMessage(R.string.wipe_all_data_summary)
            .setPositiveButton(R.string.wipe, object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, which: Int) {

                    AuthorityDialog(fragment.context!!, object : AuthorityDialog.AuthCallback {
                        override fun onSuccess() {
                            // Delete the whole app data directory, then reset preferences and restart
                            FileDo.deleteFile(fragment.activity!!.filesDir.parentFile)
                            // Clearing through the preferences object also empties their in-memory
                            // copy, which deleting the files alone would leave in place.
                            PreferenceManager.getDefaultSharedPreferences(fragment.activity!!).edit()
                                .clear().apply()
                            (fragment.activity!!.application as PassportApp).reload()
                        }

                        // Cancelling authentication leaves all data as it was.
                        override fun onCancel() {

                        }
                    }).show()

                }
            })
            .setNegativeButton(R.string.cancel, null)
            .show()
        // Returns false so the click is not reported as consumed.
        return false
    }

}
