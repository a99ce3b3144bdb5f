/*
 * Handles taps on the hidden-mode switch: turning it off clears the stored code and re-enables the
 * entry component, while turning it on opens a code-entry dialog whose buttons and input field are
 * each handled by separate listeners given this listener and the dialog view.
 */
package cn.jalnevan.passport.fragment.main.settings

import android.app.AlertDialog
import android.content.ComponentName
import android.content.pm.PackageManager
import androidx.preference.Preference
import android.widget.EditText
import app.settings.general.SecuritySettingsFragment
import cn.jalnevan.passport.R
import androidx.preference.SwitchPreference

/**
 * 隐藏模式开关监听器
 */
class SecretCodeSwitchListener(val fragment: SecuritySettingsFragment) : Preference.OnPreferenceClickListener {

    override fun onPreferenceClick(preference: Preference): Boolean {
        // The switch is looked up by its key, and a missing key throws at the !!.
        val switchPreference = this.fragment.findPreference<SwitchPreference>("use_secret_code")!!
        // The click listener runs after the switch has toggled, so unchecked here means hidden
        // mode was just turned off.
        if (!switchPreference.isChecked) {
            //清除键码
            this.fragment.sharedPreferences!!.edit().remove("secret_code").apply()
            //启用入口组件
            this.fragment.activity!!.packageManager.setComponentEnabledSetting(ComponentName("cn.jalnevan.passport", "cn.jalnevan.passport.VerifyActivityEntry"),
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP)
            return true
        }
        //初始化键码录入器
        val dialogView = this.fragment.activity!!.layoutInflater.inflate(R.layout.dialog_number_setting, null)
        //创建对话框
        val dialog = android.app.AlertDialog.Builder(this.fragment.activity!!)
                .setView(dialogView)
                .setPositiveButton(R.string.confirm, null)
                .setCancelable(false)
                .setNeutralButton(R.string.code_test, null)
                .setNegativeButton(R.string.cancel, SwitchResetListener(preference))
                .show()
        //测试按钮监听器
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(CodeTestClickListener(this))
        //为输入框设置监听器
        val editText = dialogView.findViewById<EditText>(R.id.et_number)!!
        // The buttons exist only after show(), so the test and save listeners are attached here.
        // Set this way, they replace the builder's dismiss-on-click, keeping the dialog open.
        editText.addTextChangedListener(CodeTestPreviewWatcher(this, dialogView))
        //获取确认按钮，并设置确认按钮监听
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(SecretCodeSaveListener(this, dialogView, preference, dialog))
        return true
    }

}
