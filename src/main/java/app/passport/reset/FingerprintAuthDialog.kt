/*
 * Runs an unlock dialog that starts with a biometric prompt and falls back to a password field,
 * reporting the outcome through AuthCallback. show() inflates the layout, wires the cancel and
 * toggle buttons, then calls showFingerprint(), which goes straight to showPasscode() when the
 * use_fingerprint preference is off or no biometric is available. The fingerprintActive flag
 * records which panel is visible, so the toggle button can switch to the other one. Both paths end
 * by loading or checking the key in PassportApp.keyHolder. On success they call onSuccess and
 * dismiss; when the key is refused they clear it and show an error.
 */
package app.passport.reset

import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Handler
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatDialog
import androidx.appcompat.widget.AppCompatImageButton
import androidx.biometric.BiometricPrompt
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager

import app.resource.ids.ViewIds
import app.passport.db.migration.FingerprintKeyManager
import app.util.BiometricHelper
import app.util.ViewGroupHelper

import cn.jalnevan.passport.PassportApp
import cn.jalnevan.passport.R
import cn.jalnevan.passport.db.PassportDatabaseWrapper
import cn.jalnevan.passport.ui.activities.PassportActivity

import com.rengwuxian.materialedittext.MaterialEditText

class FingerprintAuthDialog(val activity: FragmentActivity, private val callback: AuthCallback) :
    AppCompatDialog(activity) {

    /**
     * True only while the fingerprint panel is shown. Each show method sets it, and the toggle
     * button reads it to pick the other panel.
     */
    private var fingerprintActive = false

    fun showFingerprint() {
        // The preference defaults to true, so a user who never changed it gets the prompt whenever
        // biometrics are available.
        if (!PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("use_fingerprint", true) || !BiometricHelper.isBiometricAvailable()) {
            showPasscode()
            return
        }
        PassportActivity.returningFromChild = false
        // The toggle button always offers the other mode, so while the fingerprint panel is shown
        // it reads "enter password".
        findViewById<Button>(ViewIds.useFinger)?.setText(R.string.enter_password)
        fingerprintActive = true
        findViewById<View>(R.id.ll_fingerprint)?.visibility = View.VISIBLE
        findViewById<View>(R.id.ll_passcode)?.visibility = View.GONE
        val swirl = findViewById<ProgressBar>(R.id.swirl)!!
        val tv_hint = findViewById<TextView>(R.id.textView5)!!
        val fingerfrintdone = findViewById<ImageView>(R.id.fingerfrintdone)!!
        swirl.visibility = View.VISIBLE
        fingerfrintdone.visibility = View.GONE
        BiometricHelper.authenticate(activity, object : BiometricHelper.BiometricCallback {
            // Any error the helper reports switches to the password panel instead of ending the
            // dialog.
            override fun onError(errorCode: Int, errString: CharSequence) {
                showPasscode()
            }

            // A non-matching attempt only changes the icon and hint to the error style; the dialog
            // stays open.
            override fun onFailed() {
                swirl.visibility = View.GONE
                fingerfrintdone.visibility = View.VISIBLE
                fingerfrintdone.imageTintList = ColorStateList.valueOf(context.getColor(R.color.color_error))
                fingerfrintdone.setImageDrawable(context.getDrawable(R.drawable.ic_error_outline_teal_500_48dp))
                tv_hint.setTextColor(activity.resources.getColor(R.color.color_error, activity.theme))
                tv_hint.text = "此身份无法通过验证"
            }

            override fun onResult(result: BiometricPrompt.AuthenticationResult) {
                swirl.visibility = View.GONE
                fingerfrintdone.visibility = View.VISIBLE
                fingerfrintdone.imageTintList =
                    ColorStateList.valueOf(context.getColor(R.color.color_on_background))
                fingerfrintdone.setImageDrawable(context.getDrawable(R.drawable.ic_done_all_teal_500_48dp))
                tv_hint.setText(R.string.fingerprint_perfect)
                tv_hint.setTextColor(activity.resources.getColor(R.color.color_primary, activity.theme))
                // A key that is already valid means the database is unlocked, so a matched
                // fingerprint is enough and no cipher is needed.
                if (PassportApp.keyHolder.isKeyValid()) {
                    callback.onSuccess()
                    dismiss()
                    return
                }
                // Otherwise the key is loaded through a decrypt cipher. Any exception clears
                // whatever was loaded and tells the user to enter the password. On success the
                // dialog is dismissed inside the block, so onSuccess runs after the dismissal.
                runCatching {
                    PassportApp.keyHolder.loadKey(FingerprintKeyManager().createDecryptCipher())
                    this@FingerprintAuthDialog.dismiss()
                }.onFailure {
                    PassportApp.keyHolder.clearKey()
                    swirl.visibility = View.GONE
                    fingerfrintdone.visibility = View.VISIBLE
                    fingerfrintdone.imageTintList =
                        ColorStateList.valueOf(context.getColor(R.color.color_error))
                    fingerfrintdone.setImageDrawable(context.getDrawable(R.drawable.ic_error_outline_teal_500_48dp))
                    tv_hint.text =
                        "无法解密，必须输入密码来重置${"\n"}参阅 https://go.vault.example/PBlpVy"
                    tv_hint.setTextColor(Color.parseColor("#ff6d00"))
                }.onSuccess {
                    callback.onSuccess()
                }
            }
        }, Handler())
    }

    fun showPasscode() {
        findViewById<Button>(ViewIds.useFinger)?.text = "使用指纹"
        fingerprintActive = false
        findViewById<View>(R.id.ll_fingerprint)?.visibility = View.GONE
        findViewById<View>(R.id.ll_passcode)?.visibility = View.VISIBLE
        val et_passwd = findViewById<MaterialEditText>(R.id.et_pw)
        et_passwd?.setOnKeyListener(object : View.OnKeyListener {
            // keyDown flips on every ENTER event, so only every second one clicks verify. For
            // example, key-down sets it to true and nothing happens; key-up sets it to false and
            // the click fires.
            var keyDown = false
            override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    this.keyDown = !keyDown
                    // 过滤掉keyDown, 只触发一次
                    if (!this.keyDown) {
                        val verifyButton = findViewById<ImageButton>(ViewIds.btn_verify)
                        verifyButton?.performClick()
                    }
                    return true
                }
                return false
            }
        })
        findViewById<AppCompatImageButton>(R.id.btn_verify)?.setOnClickListener(object :
            View.OnClickListener {
            // With a valid key, the typed password is only compared: its encrypted form must equal
            // PassportApp.getKey(). Without one, setKey with the encrypted input is the check
            // itself, and an exception means the password was refused.
            override fun onClick(v: View?) {
                //判断是否已解锁主数据库
                if (PassportApp.keyHolder.isKeyValid()) {
                    // 验证主密码是否正确
                    if (String(PassportDatabaseWrapper.encryptPassphrase(et_passwd?.text.toString())) == PassportApp.getKey()) {
                        this@FingerprintAuthDialog.callback.onSuccess()
                        this@FingerprintAuthDialog.dismiss()
                    } else {
                        et_passwd?.error = activity.getString(R.string.can_not_confirm_identify)
                    }
                } else {
                    try {
                        PassportApp.keyHolder.setKey(
                            String(
                                PassportDatabaseWrapper.encryptPassphrase(
                                    et_passwd?.text.toString()
                                )
                            )
                        )
                        this@FingerprintAuthDialog.callback.onSuccess()
                        this@FingerprintAuthDialog.dismiss()
                    } catch (e: Exception) {
                        // 发生异常则表示验证失败; setKey kept the refused key, so it is cleared as
                        // the fingerprint branch and LockActivity do, and the next try opens again
                        PassportApp.keyHolder.clearKey()
                        et_passwd?.error = activity.getString(R.string.can_not_confirm_identify)
                    }
                }
            }
        })
    }

    override fun show() {
        // The layout must be set before showFingerprint and the findViewById calls. Without it the
        // ?. lookups do nothing and the !! lookups in showFingerprint throw.
        setContentView(R.layout.dialog_auth)
        setCancelable(false)
        // Passing true here also makes the dialog cancelable again on Android, so after these two
        // calls it can still be cancelled. Every cancel reaches onCancel through the listener
        // below.
        setCanceledOnTouchOutside(true)
        this.setOnCancelListener {
            callback.onCancel()
        }
        showFingerprint()
        // dismiss() does not fire the cancel listener, so onCancel is called here directly and
        // runs once for this button.
        findViewById<Button>(ViewIds.button)?.setOnClickListener {
            this@FingerprintAuthDialog.dismiss()
            callback.onCancel()
        }
        findViewById<Button>(ViewIds.useFinger)?.setOnClickListener {
            // Animates the change of panel visibility inside the button's parent.
            ViewGroupHelper.beginDelayedTransition(it.parent as ViewGroup)
            if (fingerprintActive)
                showPasscode()
            else
                showFingerprint()
        }
        super.show()
    }

    /**
     * onSuccess follows a verified fingerprint or password. onCancel follows a dialog cancel or
     * the cancel button.
     */
    interface AuthCallback {
        fun onSuccess()
        fun onCancel()
    }
}
