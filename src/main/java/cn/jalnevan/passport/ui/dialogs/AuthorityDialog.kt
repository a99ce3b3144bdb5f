/*
 * Shows a bottom-sheet unlock prompt that checks the user by fingerprint or by typed password and
 * reports the result through AuthCallback. show() and onResume() pick the mode from the
 * "use_fingerprint" preference (default true) and FingerPrintUtil.isAvailable(). Any fingerprint
 * authentication error falls back to the password form. Both paths load a key into
 * PassportApp.keyHolder before calling onSuccess: the fingerprint path uses a decrypt cipher from
 * CryptoObjectHelper, the password path uses SQLHelper.getEncryptPassphrase. The shared signal
 * field ties the running scan to this dialog, so onPause() and useCode() can stop it.
 */
package cn.jalnevan.passport.ui.dialogs

import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.preference.PreferenceManager
import android.support.design.widget.BottomSheetDialog
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat
import android.support.v4.os.CancellationSignal
import android.support.v7.widget.AppCompatImageButton
import android.view.View
import android.widget.Button
import android.widget.TextView
import cn.jalnevan.passport.PassportApp
import cn.jalnevan.passport.R
import cn.jalnevan.passport.cipher.CryptoObjectHelper
import cn.jalnevan.passport.db.SQLHelper
import cn.jalnevan.passport.utils.FingerPrintUtil
import com.mattprecious.swirl.SwirlView
import com.rengwuxian.materialedittext.MaterialEditText

class AuthorityDialog(val ctx: Context, private val callback: AuthCallback) : BottomSheetDialog(ctx) {
    /**
     * A CancellationSignal stays cancelled once cancelled, so cancelFingerPrint swaps in a new one
     * for the next scan.
     */
    private var signal : CancellationSignal = CancellationSignal();
    interface AuthCallback {
        fun onCancel()
        fun onSuccess()
    }
    /**
     * The layout must be set before useFinger or useCode runs, or their findViewById lookups
     * return null and each ?. call does nothing.
     */
    override fun show() {
        setContentView(R.layout.dialog_auth)
        setCancelable(false)
        setCanceledOnTouchOutside(true)
        setOnCancelListener {
            callback.onCancel()
        }
        val pref = PreferenceManager.getDefaultSharedPreferences(ctx)
        if (pref.getBoolean("use_fingerprint", true) && FingerPrintUtil.isAvailable()) {
            useFinger()
        } else {
            useCode()
        }
        // dismiss() does not fire the cancel listener, so onCancel is called here directly, and
        // only once.
        findViewById<Button>(R.id.button)?.setOnClickListener {
            dismiss()
            callback.onCancel()
        }
        super.show()
    }
    fun useFinger() {
        findViewById<View>(R.id.ll_fingerprint)?.visibility = View.VISIBLE
        findViewById<View>(R.id.ll_passcode)?.visibility = View.GONE
        findViewById<SwirlView>(R.id.swirl)?.setState(SwirlView.State.ON)
        val textView = findViewById<TextView>(R.id.textView5)
        // Flags 0 and a null handler are passed; the callbacks below update the views found above.
        FingerPrintUtil.authenticate(CryptoObjectHelper().buildCryptoObject(), signal, 0, object : FingerprintManagerCompat.AuthenticationCallback() {
            // Switching to the password form also cancels the current signal through useCode.
            override fun onAuthenticationError(errMsgId: Int, errString: CharSequence?) {
                useCode()
            }
            // Shows the hint text as an error but keeps listening, so the user can try again.
            override fun onAuthenticationHelp(helpMsgId: Int, helpString: CharSequence?) {
                super.onAuthenticationHelp(helpMsgId, helpString)
                findViewById<SwirlView>(R.id.swirl)?.setState(SwirlView.State.ERROR)
                textView?.setTextColor(ctx.resources.getColor(R.color.color_error, ctx.theme))
                textView?.text = helpString
            }

            // The finger was read but not matched; the scan stays active for another try.
            override fun onAuthenticationFailed() {
                super.onAuthenticationFailed()
                findViewById<SwirlView>(R.id.swirl)?.setState(SwirlView.State.ERROR)
                textView?.setTextColor(ctx.resources.getColor(R.color.color_error, ctx.theme))
                textView?.text = "此身份无法通过验证"
            }

            override fun onAuthenticationSucceeded(result: FingerprintManagerCompat.AuthenticationResult?) {
                super.onAuthenticationSucceeded(result)
                findViewById<SwirlView>(R.id.swirl)?.setVisibility(View.GONE)
                findViewById<View>(R.id.fingerfrintdone)?.visibility = View.VISIBLE
                textView?.setText(R.string.fingerprint_perfect)
                textView?.setTextColor(ctx.resources.getColor(R.color.color_primary, ctx.theme))
                try {
                    // The stored key is decrypted with a new cipher. The dialog is dismissed
                    // before onSuccess.
                    PassportApp.keyHolder.loadKey(CryptoObjectHelper().createDecryptCipher())
                    dismiss()
                    callback.onSuccess()
                } catch (e: Throwable){
                    // The stored key can't be decrypted; the password has to be entered to reset it
                    PassportApp.keyHolder.clearKey()
                    // The view stays on the fingerprint form here; the user has to leave and
                    // return to get the password form.
                    findViewById<SwirlView>(R.id.swirl)?.setState(SwirlView.State.ERROR);
                    textView?.text = "无法解密，必须输入密码来重置\n参阅 https://go.example/PBlpVy"
                    // Uses a fixed colour instead of the themed error colour, so this case looks
                    // different from a normal mismatch.
                    textView?.setTextColor(Color.parseColor("#ff6d00"))
                }
            }
        }, null)
    }
    fun useCode() {
        // Stops any scan first, so fingerprint callbacks no longer change the hidden view.
        cancelFingerPrint()
        findViewById<View>(R.id.ll_fingerprint)?.visibility = View.GONE
        findViewById<View>(R.id.ll_passcode)?.visibility = View.VISIBLE
        val passwordField = findViewById<MaterialEditText>(R.id.et_pw)
        findViewById<AppCompatImageButton>(R.id.btn_verify)?.setOnClickListener {
            try {
                // Any Exception while deriving or loading the key keeps the dialog open and sets
                // an error on the field.
                PassportApp.keyHolder.loadKey(SQLHelper.getEncryptPassphrase(passwordField?.text.toString()).toString(Charsets.UTF_8))
                callback.onSuccess()
                dismiss()
            } catch (e: Exception) {
                passwordField?.error = ctx.getString(R.string.can_not_confirm_identify)
            }
        }
    }
    /**
     * The host must call this, or the sensor keeps listening while it is in the background.
     */
    fun onPause() {
        cancelFingerPrint()
    }
    /**
     * Repeats the mode choice from show(); the new signal left by onPause lets a new scan start.
     */
    fun onResume() {
        val pref = PreferenceManager.getDefaultSharedPreferences(ctx)
        if (pref.getBoolean("use_fingerprint", true) && FingerPrintUtil.isAvailable()) {
            useFinger()
        } else {
            useCode()
        }
    }
    private fun cancelFingerPrint() {
        signal.cancel()
        signal = CancellationSignal()
    }
}
