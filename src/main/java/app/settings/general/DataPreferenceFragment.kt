/*
 * Builds the data settings screen from pref_data and wires its entries: change password, import
 * through the document picker, export, and a full wipe. Everything depends on
 * PassportApp.database. If it is null, the host activity is finished and no listeners are
 * attached. Export is enabled only when the password table has rows. A wipe needs a confirmation
 * dialog and then fingerprint authentication. It then deletes the app's data directory, clears the
 * default preferences and restarts the app.
 */
package app.settings.general

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.fragment.app.FragmentTransaction
import androidx.preference.Preference
import app.passport.reset.FingerprintAuthDialog
import app.passport.reset.ResetPasswordDialog
import app.page.detail.PageContent
import cn.jalnevan.passport.PassportApp
import cn.jalnevan.passport.R
import cn.jalnevan.passport.app.ExportDialog
import cn.jalnevan.passport.io.FileDo
import cn.jalnevan.passport.ui.activities.PassportActivity
import com.google.android.material.snackbar.Snackbar
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.appcompat.app.AlertDialog

class DataPreferenceFragment : PreferenceFragmentCompat(), PageContent {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.pref_data, rootKey)

        val tables = ArrayList<Map<String, Array<String>>>()
        val tableRsc = HashMap<String, Array<String>>()
        tableRsc["table"] = arrayOf("password")
        tableRsc["field"] = arrayOf("name", "host", "user", "pw", "time")
        tables.add(tableRsc)

        val database = PassportApp.database
        // Without an open database the screen cannot show export state, so the host is closed
        // instead.
        if (database == null) {
            if (activity != null) {
                (activity as Activity).finish()
            }
            return
        }
        val c = database.queryTable("password")
        // Only the row count is used: one or more rows enables export, and zero rows keeps the
        // XML's enabled state and explains why export is unavailable.
        if (c.count > 0) {
            findPreference<Preference>("out")?.isEnabled = true
        } else {
            findPreference<Preference>("out")?.setSummary(R.string.error_export_at_least_one)
        }
        // The cursor is opened only for its count and is closed straight away.
        c.close()
        findPreference<Preference>("change_pw")?.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            ResetPasswordDialog(activity as PassportActivity<*, *>, null).create()
            // Returning false lets the preference carry on with its default click handling after
            // the dialog is created.
            false
        }
        findPreference<Preference>("in")?.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            // ACTION_OPEN_DOCUMENT with the wildcard type lets the user pick a file of any type;
            // resolveActivity checks that some app can handle it.
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
            intent.type = "*/*"
            if (intent.resolveActivity(requireContext().packageManager!!) != null) {
                PassportActivity.returningFromChild = false
                // the result is delivered to the hosting activity
                activity?.startActivityForResult(intent, 153)
            } else {
                // With no document picker installed, the user only sees a snackbar.
                Snackbar.make(requireView(), "无法完成操作", Snackbar.LENGTH_LONG).show()
            }
            false
        }
        findPreference<Preference>("out")?.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            ExportDialog.show(requireActivity())
            false
        }
        findPreference<Preference>("sweep")?.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            val dialog = AlertDialog.Builder(requireActivity())

            dialog.setTitle(R.string.wipe_all_data)
            dialog.setMessage(R.string.wipe_all_data_summary)
            // The wipe button does not delete anything itself; it opens FingerprintAuthDialog, and
            // only onSuccess below performs the wipe.
            dialog.setPositiveButton(R.string.wipe, DialogInterface.OnClickListener { di, i ->
                FingerprintAuthDialog(requireActivity(), object : FingerprintAuthDialog.AuthCallback {
                    override fun onSuccess() {
                        // filesDir.parentFile is the app's private data directory, so the database
                        // and preference files are removed along with the files folder.
                        FileDo.deleteRecursively(requireActivity().filesDir.parentFile)
                        // The in-memory default preferences are cleared too, since deleting their
                        // file does not reset values already loaded.
                        PreferenceManager.getDefaultSharedPreferences(requireActivity()).edit().clear().apply()
                        (requireActivity().application as PassportApp).restartApp()
                    }

                    // Cancelling authentication leaves all data in place.
                    override fun onCancel() {

                    }
                }).show()
            })
            // A null listener means the cancel button only dismisses the dialog.
            dialog.setNegativeButton(R.string.cancel, null)
            dialog.show()
            false
        }
    }

    override fun getSnackView(): View? {
        return view
    }

    override fun getTransition(): Int {
        return FragmentTransaction.TRANSIT_NONE
    }

    override fun getTitle(context: Context): String {
        // Title shown for this page by the page host.
        return "Database Preference"
    }

    override fun refresh() {
        TODO("Not yet implemented")
    }

}
