/*
 * Builds the security settings page from R.xml.pref_security and wires its rows to app state and
 * the system. onCreatePreferences gets the DevicePolicyManager, the "anti" switch and the default
 * shared preferences, then bindPreferenceListeners reads all three with !!, so they must be set
 * first. The device-admin state is read from DevicePolicyManager each time it matters (at binding,
 * on click, and in onActivityResult after the activation prompt), not taken from the stored
 * preference. The last four overrides give PageContent the snackbar view, a no-animation
 * transition and the page title; refresh does nothing.
 */
package app.settings.general

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.fragment.app.FragmentTransaction
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.preference.SwitchPreference
import app.page.detail.PageContent
import cn.jalnevan.passport.R
import cn.jalnevan.passport.fragment.main.settings.UpperNavRestartListener
import cn.jalnevan.passport.fragment.main.settings.SecretCodeSwitchListener
import cn.jalnevan.passport.fragment.main.settings.SecureRestartListener
import cn.jalnevan.passport.receivers.DeviceAdminReceiver
import cn.jalnevan.passport.utils.FingerPrintUtil
import com.google.android.material.snackbar.Snackbar

/**
 * The "security" page of the settings tab. Its bindings are the security part of the older
 * all-in-one settings page (fragment/main/settings/SettingsFragment): restart snackbars for
 * "secure" and "upper_nav_color", the secret dialer code, fingerprint availability, and the
 * device-admin uninstall protection ("anti", "uninstall").
 */
class SecuritySettingsFragment : PreferenceFragmentCompat(), PageContent {
    // Read by the secret-code listeners.
    var sharedPreferences: SharedPreferences? = null
    private var dpm: DevicePolicyManager? = null
    private var adminSwitch: SwitchPreference? = null

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.pref_security, rootKey)
        dpm = requireContext().getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        // adminSwitch and dpm must be set before bindPreferenceListeners runs, because it
        // dereferences both with !!.
        adminSwitch = findPreference("anti")
        // This also has to be set before the binding, since the secret-code switch reads
        // secret_code from it with !!.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireContext())
        bindPreferenceListeners()
    }

    private fun bindPreferenceListeners() {
        // Returning true lets the new value be saved; the snackbar stays until dismissed or its
        // restart action is used.
        findPreference<Preference>("secure")!!.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, _ ->
            val s = Snackbar.make(listView, getString(R.string.restart_to_apply), Snackbar.LENGTH_INDEFINITE)
            s.setAction(getString(R.string.restart), SecureRestartListener(s))
            s.show()
            true
        }
        findPreference<Preference>("upper_nav_color")!!.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, _ ->
            val s = Snackbar.make(listView, getString(R.string.restart_to_apply), Snackbar.LENGTH_INDEFINITE)
            s.setAction("重新启动", UpperNavRestartListener(s))
            s.show()
            true
        }
        val spCode = findPreference<SwitchPreference>("use_secret_code")!!
        // The switch shows whether any secret_code value is stored, whatever state it last saved.
        val codeExists = sharedPreferences!!.getString("secret_code", null) != null
        spCode.isChecked = codeExists
        spCode.onPreferenceClickListener = SecretCodeSwitchListener(this)
        // From API 23 on, the fingerprint row is enabled only when FingerPrintUtil reports it
        // available; if not, it is unchecked and its enabled state is left as the XML sets it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (FingerPrintUtil.isAvailable()) {
                findPreference<Preference>("use_fingerprint")!!.isEnabled = true
                findPreference<Preference>("use_fingerprint")!!.setSummary(R.string.use_fingerprint_summary_available)
            } else {
                findPreference<SwitchPreference>("use_fingerprint")!!.isChecked = false
            }
        } else {
            // Below API 23 the "record" row is disabled with a summary asking for a system update,
            // and fingerprint is forced off.
            findPreference<Preference>("record")!!.isEnabled = false
            findPreference<Preference>("record")!!.setSummary(R.string.update_your_system_to_enable)
            findPreference<SwitchPreference>("use_fingerprint")!!.isChecked = false
        }
        // The switch starts from the real admin state, so a stored value left from another session
        // or install cannot show as active.
        adminSwitch!!.isChecked = dpm!!.isAdminActive(ComponentName(requireActivity(), DeviceAdminReceiver::class.java))
        adminSwitch!!.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            // The state is checked again on each click because admin rights can be granted or
            // revoked outside the app.
            if (!dpm!!.isAdminActive(ComponentName(requireActivity(), DeviceAdminReceiver::class.java))) {
                val intent = Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
                intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, ComponentName(requireActivity(), DeviceAdminReceiver::class.java))
                intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.admin_notice))
                // Request code 0 is the one onActivityResult matches to re-read the state once the
                // prompt closes.
                startActivityForResult(intent, 0)
            } else {
                // Removing an active admin needs no prompt, so the switch can be cleared at once.
                dpm!!.removeActiveAdmin(ComponentName(requireActivity(), DeviceAdminReceiver::class.java))
                adminSwitch!!.isChecked = false
            }
            false
        }
        findPreference<Preference>("uninstall")!!.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            // Admin rights are dropped first, because Android refuses to uninstall a package that
            // is an active device admin.
            dpm!!.removeActiveAdmin(ComponentName(requireActivity(), DeviceAdminReceiver::class.java))
            startActivity(Intent(Intent.ACTION_UNINSTALL_PACKAGE, Uri.parse("package:cn.jalnevan.passport")))
            adminSwitch!!.isChecked = false
            false
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Request code 0 comes from the device-admin prompt: the switch re-reads the real state.
        if (requestCode == 0) {
            adminSwitch!!.isChecked = dpm!!.isAdminActive(ComponentName(requireActivity(), DeviceAdminReceiver::class.java))
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun getSnackView(): View? {
        // This is the fragment's root view, so it is null before the view is created and after it
        // is destroyed.
        return view
    }

    override fun getTransition(): Int {
        return FragmentTransaction.TRANSIT_NONE
    }

    override fun getTitle(context: Context): String {
        return context.getString(R.string.pref_security_title)
    }

    override fun refresh() {
    }

}
