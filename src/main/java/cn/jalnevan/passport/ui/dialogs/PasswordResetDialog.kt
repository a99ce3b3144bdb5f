/*
 * Builds a change-password dialog with old, new and confirm fields. When the entries pass the
 * checks, it re-encrypts the database under the new password in a background task. A non-null
 * oldPassword fills and locks the first field and skips the old-password check. The
 * positive-button listener is attached only in show(), which does the checks, closes the dialog
 * and starts SettingsSavingTask. That task calls changePassword on PassportApp.sql; if that works,
 * it updates the app key and reloads PassportApp.
 */
package cn.jalnevan.passport.ui.dialogs

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ProgressDialog
import android.os.AsyncTask
import android.support.design.widget.TextInputLayout
import android.support.v7.app.AlertDialog
import android.text.InputType
import android.widget.LinearLayout
import android.widget.Toast
import cn.jalnevan.passport.PassportApp
import cn.jalnevan.passport.R
import cn.jalnevan.passport.cipher.CryptoObjectHelper
import cn.jalnevan.passport.db.SQLHelper
import cn.jalnevan.passport.ui.activities.PassportActivity

class PasswordResetDialog(var ctx: Activity, var oldPassword: String?) : AlertDialog.Builder(ctx) {
    /**
     * These are set in init and read again by the click listener to get the text and show errors.
     */
    lateinit var originalLayout : TextInputLayout
    lateinit var newLayout : TextInputLayout
    lateinit var confirmLayout : TextInputLayout
    init {
        val layout = LinearLayout(ctx)
        // Runs before any field is built, so an exception here stops construction of the dialog.
        PassportApp.keyHolder.loadKey(CryptoObjectHelper().createDecryptCipher())
        layout.orientation = LinearLayout.VERTICAL
        originalLayout = PassportActivity.createInputLayout(ctx, ctx.getString(R.string.old_password), null)
        newLayout = PassportActivity.createInputLayout(ctx, ctx.getString(R.string.new_password), null)
        confirmLayout = PassportActivity.createInputLayout(ctx, ctx.getString(R.string.confirm_password), null)
        originalLayout.editText!!.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        // When the old password is already known, it is shown but cannot be edited.
        if (oldPassword != null) {
            originalLayout.editText!!.setText(oldPassword)
            originalLayout.isEnabled = false
        }
        newLayout.editText!!.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        confirmLayout.editText!!.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD

        layout.addView(originalLayout)
        layout.addView(newLayout)
        layout.addView(confirmLayout)
        // These padding values are raw pixels, not dp.
        layout.setPadding(50, 30, 50, 20)
        setTitle(R.string.change_password)
        // A null listener is passed here and replaced in show(), so a click with bad input does
        // not auto-dismiss the dialog.
        setPositiveButton(R.string.confirm, null)
        setNegativeButton(R.string.cancel, null)
        setView(layout)
        setCancelable(false)
    }
    override fun show(): AlertDialog {
        // getButton returns the button only after the dialog is shown, which is why the listener
        // is attached here and not in init.
        val dialog = super.show()
        val positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        positive.setOnClickListener {
            // Errors are cleared on every click, so messages from an earlier try disappear.
            originalLayout.isErrorEnabled = false
            originalLayout.error = ""
            newLayout.isErrorEnabled = false
            newLayout.error = ""
            confirmLayout.isErrorEnabled = false
            confirmLayout.error = ""
            if (oldPassword == null) {
                // The typed old password goes through the same passphrase derivation and is
                // compared with PassportApp.password. A mismatch stops the click.
                SQLHelper.getEncryptPassphrase(originalLayout.editText!!.text.toString()).toString(Charsets.UTF_8).let { password ->
                    if (password != PassportApp.password) {
                        originalLayout.isErrorEnabled = true
                        originalLayout.error = getContext().getString(R.string.password_incorrect)
                        return@setOnClickListener
                    }
                }
            }
            // For example, "abc" (length 3) is rejected and "abcd" passes.
            if (newLayout.editText!!.text.toString().length < 4) {
                newLayout.isErrorEnabled = true
                newLayout.error = getContext().getString(R.string.password_at_least_4_letters)
                return@setOnClickListener
            }
            // If the two new entries differ, the dialog stays open with an error on the confirm
            // field.
            if (newLayout.editText!!.text.toString() == confirmLayout.editText!!.text.toString()) {
                dialog.dismiss()

                // Re-encrypts the database with the new password off the UI thread
                @SuppressLint("StaticFieldLeak")
                class SettingsSavingTask : AsyncTask<Void, Int, Exception?>() {
                    var pd: ProgressDialog? = null
                    var old_pw: String? = if (oldPassword == null) {
                        originalLayout.editText!!.text.toString()
                    } else {
                        oldPassword
                    }
                    // Read on the UI thread when the task is created, before doInBackground runs.
                    var new_pw: String = newLayout.editText!!.text.toString()
                    // Returns the exception instead of throwing it, so onPostExecute can report it
                    // on the UI thread.
                    override fun doInBackground(vararg params: Void): Exception? {
                        try {
                            PassportApp.sql.writableDatabase.changePassword(SQLHelper.getEncryptPassphrase(new_pw).toString(Charsets.UTF_8))
                        } catch (e: Exception) {
                            return e
                        }
                        return null
                    }

                    // pd was set in onPreExecute, which always runs first, so pd!! holds here. If
                    // the database changed but updateKey or reload throws, the failure toast still
                    // shows.
                    override fun onPostExecute(e: Exception?) {
                        super.onPostExecute(e)
                        pd!!.dismiss()
                        if (e == null) {
                            try {
                                PassportApp.updateKey(SQLHelper.getEncryptPassphrase(new_pw).toString(Charsets.UTF_8))
                                Toast.makeText(this@PasswordResetDialog.ctx.application, R.string.saved, Toast.LENGTH_LONG).show()
                                (this@PasswordResetDialog.ctx.application as PassportApp).reload()
                            } catch (e: Exception) {
                                Toast.makeText(this@PasswordResetDialog.ctx.application, R.string.can_not_save, Toast.LENGTH_LONG).show()
                            }
                        } else {
                            Toast.makeText(this@PasswordResetDialog.ctx, R.string.can_not_save, Toast.LENGTH_LONG).show()
                        }
                    }

                    // Runs on the UI thread before doInBackground. The progress dialog cannot be
                    // cancelled, so the user waits for the re-encryption to finish.
                    override fun onPreExecute() {
                        super.onPreExecute()
                        pd = ProgressDialog(this@PasswordResetDialog.ctx)
                        pd!!.setTitle(this@PasswordResetDialog.ctx.getString(R.string.changing_settings))
                        pd!!.setMessage(this@PasswordResetDialog.ctx.getString(R.string.reencrypting))
                        pd!!.setCancelable(false)
                        pd!!.show()
                    }

                }
                // Starts the task: the background step calls changePassword and the UI-thread
                // steps show progress and results.
                SettingsSavingTask().execute()
            } else {
                confirmLayout.isErrorEnabled = true
                confirmLayout.error = ctx.getString(R.string.passwords_not_same)
            }
        }
        return dialog
    }
}
