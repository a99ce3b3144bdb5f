/*
 * Opens the Peldefen app from its preference, or explains that it is missing. When the app reports
 * Peldefen as installed, its main activity is started by explicit package and class name.
 * Otherwise a dialog offers three choices: install through a web page, cancel, or view the user
 * policy PDF.
 */
package cn.jalnevan.passport.fragment.main.settings

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.support.v7.preference.Preference

import cn.jalnevan.passport.PassportApp
import cn.jalnevan.passport.R

class PeldefenClickListener(private val fragment: SettingsFragment) :
    Preference.OnPreferenceClickListener {
    override fun onPreferenceClick(preference: Preference): Boolean {
        // isPeldefenInstalled decides between launching Peldefen directly and offering to install
        // it.
        if (PassportApp.getApplication().isPeldefenInstalled) {
            // An explicit component is named, so startActivity throws if that activity is not
            // present on the device.
            val intent = Intent()
            intent.setClassName(
                "cn.jalnevan.peldefen",
                "cn.jalnevan.peldefen.activities.MainActivity"
            )
            fragment.startActivity(intent)
        } else {
            AlertDialog.Builder(fragment.activity!!)
                .setTitle(R.string.peldefen_not_found)
                .setMessage(R.string.peldefen_not_found_summary)
                .setPositiveButton(R.string.install, object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        // Failures to start the page are swallowed, so pressing install then does
                        // nothing visible.
                        try {
                            val intent =
                                Intent("android.intent.action.VIEW")
                            intent.data =
                                Uri.parse("https://passport.example/peldefen/")
                            fragment.startActivity(intent)
                        } catch (e: Exception) {

                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .setNeutralButton(
                    R.string.user_policy,
                    object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface, which: Int) {
                            // Opens the policy PDF link with whichever app handles a VIEW of it.
                            val intent =
                                Intent("android.intent.action.VIEW")
                            intent.data =
                                Uri.parse("https://client.passport.example/policy.pdf")
                            fragment.startActivity(intent)
                        }
                    })
                .show()
        }
        // Not consuming the click lets the preference's default handling run as well.
        return false
    }

}
