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

/**
 * Change-password dialog. When oldPassword is given, the old field is prefilled and locked and its
 * check is skipped.
 */
class PasswordResetDialog(var ctx: Activity, var oldPassword: String?) : AlertDialog.Builder(ctx) {
    lateinit var et_pw0 : TextInputLayout
    lateinit var et_pw1 : TextInputLayout
    lateinit var et_pw2 : TextInputLayout
    init {
        val layout = LinearLayout(ctx)
        // Loads the key from the keystore cipher first. If that throws, the dialog is never built.
        PassportApp.keyHolder.loadKey(CryptoObjectHelper().createDecryptCipher())
        layout.orientation = LinearLayout.VERTICAL
        et_pw0 = PassportActivity.createInputLayout(ctx, ctx.getString(R.string.old_password), null)
        et_pw1 = PassportActivity.createInputLayout(ctx, ctx.getString(R.string.new_password), null)
        et_pw2 = PassportActivity.createInputLayout(ctx, ctx.getString(R.string.confirm_password), null)
        et_pw0.editText!!.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        if (oldPassword != null) {
            et_pw0.editText!!.setText(oldPassword)
            et_pw0.isEnabled = false
        }
        et_pw1.editText!!.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        et_pw2.editText!!.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD

        layout.addView(et_pw0)
        layout.addView(et_pw1)
        layout.addView(et_pw2)
        layout.setPadding(50, 30, 50, 20)
        setTitle(R.string.change_password)
        // The listener is left null here because builder listeners close the dialog on click.
        // show() attaches the real one so a failed check keeps it open.
        setPositiveButton(R.string.confirm, null)
        setNegativeButton(R.string.cancel, null)
        setView(layout)
        setCancelable(false)
    }
    override fun show(): AlertDialog {
        // getButton returns the button only after the dialog exists, so the handler is attached
        // after super.show().
        val dialog = super.show()
        val positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        positive.setOnClickListener {
            // Clears errors left from a previous attempt before checking again.
            et_pw0.isErrorEnabled = false
            et_pw0.error = ""
            et_pw1.isErrorEnabled = false
            et_pw1.error = ""
            et_pw2.isErrorEnabled = false
            et_pw2.error = ""
            if (oldPassword == null) {
                // The old password is compared in its derived form against PassportApp.password,
                // not as typed.
                SQLHelper.getEncryptPassphrase(et_pw0.editText!!.text.toString()).toString(Charsets.UTF_8).let { password ->
                    if (password != PassportApp.password) {
                        et_pw0.isErrorEnabled = true
                        et_pw0.error = getContext().getString(R.string.password_incorrect)
                        return@setOnClickListener
                    }
                }
            }
            // "abc" is rejected and "abcd" passes.
            if (et_pw1.editText!!.text.toString().length < 4) {
                et_pw1.isErrorEnabled = true
                et_pw1.error = getContext().getString(R.string.password_at_least_4_letters)
                return@setOnClickListener
            }
            if (et_pw1.editText!!.text.toString() == et_pw2.editText!!.text.toString()) {
                // The dialog closes before re-encryption starts, so later outcomes are reported
                // only by toast.
                dialog.dismiss()

                // Re-encrypts the database with the new password off the UI thread
                @SuppressLint("StaticFieldLeak")
                class SettingsSavingTask : AsyncTask<Void, Int, Exception?>() {
                    var pd: ProgressDialog? = null
                    var old_pw: String? = if (oldPassword == null) {
                        et_pw0.editText!!.text.toString()
                    } else {
                        oldPassword
                    }
                    // Field values are read when the task is built on the UI thread, not inside
                    // doInBackground.
                    var new_pw: String = et_pw1.editText!!.text.toString()
                    override fun doInBackground(vararg params: Void): Exception? {
                        try {
                            // Re-keys the open database with the derived new passphrase.
                            // Exceptions are returned so they can be reported on the UI thread.
                            PassportApp.sql.writableDatabase.changePassword(SQLHelper.getEncryptPassphrase(new_pw).toString(Charsets.UTF_8))
                        } catch (e: Exception) {
                            return e
                        }
                        return null
                    }

                    override fun onPostExecute(e: Exception?) {
                        super.onPostExecute(e)
                        pd!!.dismiss()
                        if (e == null) {
                            try {
                                // The in-memory key is updated only after the database re-key
                                // returned without error.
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

                    override fun onPreExecute() {
                        super.onPreExecute()
                        pd = ProgressDialog(this@PasswordResetDialog.ctx)
                        pd!!.setTitle(this@PasswordResetDialog.ctx.getString(R.string.changing_settings))
                        pd!!.setMessage(this@PasswordResetDialog.ctx.getString(R.string.reencrypting))
                        // The progress dialog cannot be dismissed while the database is being
                        // re-encrypted.
                        pd!!.setCancelable(false)
                        pd!!.show()
                    }

                }
                SettingsSavingTask().execute()
            } else {
                et_pw2.isErrorEnabled = true
                et_pw2.error = ctx.getString(R.string.passwords_not_same)
            }
        }
        return dialog
    }
}
