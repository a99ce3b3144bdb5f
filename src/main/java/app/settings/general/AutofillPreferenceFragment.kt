/*
 * Builds a preference screen from pref_uiux around one switch that either makes this app the
 * system autofill service or turns autofill off. Below Android O the switch is removed. Otherwise
 * a click listener opens the system picker for this package (request 1) or disables the service.
 * The switch is set from AutofillManager when the screen is created and again when the picker
 * returns in onActivityResult. The remaining overrides give PageContent its title, transition and
 * snackbar view.
 */
package app.settings.general

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.autofill.AutofillManager
import androidx.fragment.app.FragmentTransaction
import androidx.preference.Preference
import androidx.preference.SwitchPreference
import app.page.detail.PageContent
import cn.jalnevan.passport.R
import cn.jalnevan.passport.ui.activities.PassportActivity
import androidx.preference.PreferenceFragmentCompat
import androidx.appcompat.app.AlertDialog

class AutofillPreferenceFragment : PreferenceFragmentCompat(), PageContent {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.pref_uiux, rootKey)

        val inAppAutofillPref = findPreference<SwitchPreference>(getString(R.string.title_autofill_inapp))!!
        inAppAutofillPref.summary = "Passport AutoFill Framework"

        // The autofill framework and AutofillManager exist only from API 26 (O), so older devices
        // get no switch at all.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            inAppAutofillPref.parent?.removePreference(inAppAutofillPref)
        } else {
            val afm = requireContext().getSystemService(AutofillManager::class.java)

            // When the device does not support autofill the switch stays visible but disabled, and
            // the line below still shows whether a service is enabled.
            if (afm!!.isAutofillSupported) {
                inAppAutofillPref.onPreferenceClickListener = object : Preference.OnPreferenceClickListener {
                    override fun onPreferenceClick(preference: Preference): Boolean {
                        // A switch preference toggles itself before its click listener runs, so
                        // true here means the user has just turned it on.
                        val isChecked = (preference as SwitchPreference).isChecked
                        if (isChecked) {
                            try {
                                val intent = Intent(Settings.ACTION_REQUEST_SET_AUTOFILL_SERVICE)

                                // The package URI names this app as the service the system picker
                                // should offer to enable.
                                intent.data = Uri.parse("package:" + activity?.packageName)
                                PassportActivity.returningFromChild = false
                                startActivityForResult(intent, 1)
                            } catch (e: Exception) {
                                // If no settings screen can be opened, a dialog asks the user to
                                // find the autofill option in device settings by hand.
                                AlertDialog.Builder(requireActivity())
                                        .setMessage(
                                                "在尝试打开设置时失败。但是您的 Android 版本支持自动填充功能，请手动到您的设备设置里寻找自动填充选项。"
                                        )
                                        .show()
                            }
                            return false
                        }

                        // Turning the switch off drops autofill only when this app's service is
                        // the one currently enabled.
                        afm.disableAutofillServices()
                        return true
                    }
                }
            } else {
                inAppAutofillPref.isEnabled = false
            }
            // The checked state mirrors the system, not a stored value: hasEnabledAutofillServices
            // is true only when the enabled service belongs to this package.
            inAppAutofillPref.isChecked = requireContext().getSystemService(AutofillManager::class.java)?.hasEnabledAutofillServices()!!
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The system picker (request 1) is started from this page, so its result arrives here:
        // the switch shows whether this app is now the enabled service.
        if (requestCode == 1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            findPreference<SwitchPreference>(getString(R.string.title_autofill_inapp))?.isChecked = requireContext().getSystemService(AutofillManager::class.java)?.hasEnabledAutofillServices()!!
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Snackbars from the page host are anchored to this fragment's root view.
     */
    override fun getSnackView(): View? {
        return view
    }

    override fun getTransition(): Int {
        return FragmentTransaction.TRANSIT_NONE
    }

    override fun getTitle(context: Context): String {
        return "Display Preference"
    }

    override fun refresh() {
        TODO("Not yet implemented")
    }

}
