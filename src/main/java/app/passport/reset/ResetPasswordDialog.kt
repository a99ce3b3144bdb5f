/*
 * Builds a change-password dialog that checks the typed passwords and, on confirm, rekeys the
 * encrypted passwords database in the background, then saves the new key and restarts the app. The
 * constructor inflates the three input fields and loads the stored key through a decrypt cipher.
 * create() shows the dialog and attaches a validating handler to its positive button. When
 * oldPassword is given, the original field is prefilled and locked, and the check against the
 * current key is skipped. The background task hands its exception, or null on success, to
 * onPostExecute, which saves the key or reports failure.
 */
package app.passport.reset

import support.logging.core.Logger

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ProgressDialog
import android.content.DialogInterface
import android.os.AsyncTask
import android.view.LayoutInflater
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import cn.jalnevan.passport.PassportApp
import cn.jalnevan.passport.R
import cn.jalnevan.passport.db.PassportDatabaseWrapper

import com.google.android.material.textfield.TextInputLayout

import app.passport.db.migration.FingerprintKeyManager

import net.sqlcipher.database.SQLiteDatabase

class ResetPasswordDialog(val activity: Activity, val oldPassword: String?) : AlertDialog.Builder(activity) {
    val originalLayout: TextInputLayout
    val newLayout: TextInputLayout
    val confirmLayout: TextInputLayout

    init {
        @SuppressLint("InflateParams") val view = LayoutInflater.from(activity).inflate(R.layout.dialog_passport_reset, null)
        // The key is loaded at construction, before any click handler can compare against or open
        // the database with PassportApp.getKey().
        PassportApp.keyHolder.loadKey(FingerprintKeyManager().createDecryptCipher())
        originalLayout = view.findViewById<TextInputLayout>(R.id.reset_original)!!
        newLayout = view.findViewById<TextInputLayout>(R.id.reset_new)!!
        confirmLayout = view.findViewById<TextInputLayout>(R.id.reset_confirm)!!
        // A known old password is shown but disabled, so the user cannot edit it.
        if (oldPassword != null) {
            originalLayout.editText!!.setText(oldPassword)
            originalLayout.isEnabled = false
        }
        setTitle(R.string.change_password)
        // A null listener here lets create() install its own handler on the button.
        setPositiveButton(R.string.confirm, null)
        setNegativeButton(R.string.cancel, null)
        setView(view)
        // The dialog is not cancelable, so back presses and outside taps do not dismiss it; only
        // the buttons close it.
        setCancelable(false)
    }

    @SuppressLint("StaticFieldLeak")
    override fun create(): AlertDialog {
        val dialog = super.create()
        // Callers only create the dialog: it is shown here, which also makes its buttons exist.
        dialog.show()
        // Replacing the button's click listener keeps the dialog open when a check fails; it is
        // dismissed explicitly only after every check passes.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
            // Errors from an earlier attempt are cleared first, so only the first failing field
            // shows an error.
            originalLayout.isErrorEnabled = false
            originalLayout.error = ""
            newLayout.isErrorEnabled = false
            newLayout.error = ""
            confirmLayout.isErrorEnabled = false
            confirmLayout.error = ""
            if (oldPassword == null) {
                // The typed password is run through encryptPassphrase and decoded as UTF-8, then
                // compared with the current key. The new password gets the same transform before
                // it becomes the key.
                if (String(PassportDatabaseWrapper.encryptPassphrase(originalLayout.editText!!.text.toString()), Charsets.UTF_8) != PassportApp.getKey()) {
                    originalLayout.isErrorEnabled = true
                    originalLayout.error = context.getString(R.string.password_incorrect)
                    return@setOnClickListener
                }
            }
            // Length is counted in UTF-16 chars, so "abc" is rejected and "abcd" passes.
            if (newLayout.editText!!.text.toString().length < 4) {
                newLayout.isErrorEnabled = true
                newLayout.error = context.getString(R.string.password_at_least_4_letters)
                return@setOnClickListener
            }
            if (newLayout.editText!!.text.toString() != confirmLayout.editText!!.text.toString()) {
                confirmLayout.isErrorEnabled = true
                confirmLayout.error = activity.getString(R.string.passwords_not_same)
                return@setOnClickListener
            }
            // The dialog is dismissed before the task starts, so the progress dialog takes its
            // place.
            dialog.dismiss()
            object : AsyncTask<Void, Int, Exception?>() {
                var progressDialog: ProgressDialog? = null
                // These values are read on the UI thread when the task object is built, before
                // doInBackground runs off that thread.
                val originalPassword: String = if (oldPassword == null) originalLayout.editText!!.text.toString() else oldPassword
                val newPassword: String = newLayout.editText!!.text.toString()
                override fun onPreExecute() {
                    super.onPreExecute()
                    progressDialog = ProgressDialog(activity)
                    progressDialog!!.setTitle(activity.getString(R.string.changing_settings))
                    progressDialog!!.setMessage(activity.getString(R.string.reencrypting))
                    progressDialog!!.setCancelable(false)
                    progressDialog!!.show()
                }

                // Opens the database with the current key and rekeys it to the transformed new
                // password. Any exception is returned rather than thrown, so onPostExecute can
                // report it.
                override fun doInBackground(vararg params: Void?): Exception? =
                        try {
                            val db = SQLiteDatabase.openDatabase(activity.getDatabasePath("passwords.v3").path, PassportApp.getKey(), null, SQLiteDatabase.OPEN_READWRITE)
                            db.changePassword(String(PassportDatabaseWrapper.encryptPassphrase(newPassword), Charsets.UTF_8))
                            db.close()
                            null
                        } catch (e: Exception) {
                            e
                        }

                override fun onPostExecute(result: Exception?) {
                    super.onPostExecute(result)
                    // progressDialog was set in onPreExecute, which always runs before this
                    // method.
                    progressDialog!!.dismiss()
                    if (result == null) {
                        try {
                            // The value saved is the same transformed value the database was
                            // rekeyed with.
                            PassportApp.savePassword(String(PassportDatabaseWrapper.encryptPassphrase(newPassword), Charsets.UTF_8))
                            Toast.makeText(activity.application, R.string.saved, Toast.LENGTH_LONG).show()
                            (activity.application as PassportApp).restartApp()
                        } catch (e: Exception) {
                            Logger.error(e, "Error when changing password")
                            Toast.makeText(activity.application, R.string.can_not_save, Toast.LENGTH_LONG).show()
                        }

                    } else {
                        // The rekey failed, so no new key is saved and the app is not restarted.
                        Logger.error(result, "Error when changing password")
                        Toast.makeText(activity, R.string.can_not_save, Toast.LENGTH_LONG).show()
                    }
                }
            }.execute()
        }
        // The returned dialog is already showing.
        return dialog
    }
}
