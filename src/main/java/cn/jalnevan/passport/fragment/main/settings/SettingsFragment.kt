/*
 * Builds the settings screen from an XML preference resource and wires each entry to its behavior:
 * autofill service toggling, status for an installed companion app, restart prompts, database
 * import and export through the system document picker, device admin enrollment, log clearing and
 * uninstall. onCreatePreferences2 inflates the resource and caches the device policy service and
 * the "anti" switch. It then calls bindPreferenceListeners, which does all per-entry setup in one
 * pass. Several clicks launch system screens, and onActivityResult re-reads the live device admin
 * and autofill state for request codes 0 and 1 so the switches match what the user actually chose.
 */
package cn.jalnevan.passport.fragment.main.settings

import android.annotation.SuppressLint
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.support.design.widget.Snackbar
import android.support.v7.preference.Preference
import android.support.v7.preference.PreferenceManager
import android.view.View
import android.view.autofill.AutofillManager

import cn.jalnevan.passport.PassportApp
import cn.jalnevan.passport.R
import cn.jalnevan.passport.base.fragment.IBaseFragment
import cn.jalnevan.passport.receivers.DeviceAdminReceiver
import cn.jalnevan.passport.ui.activities.PassportActivity
import cn.jalnevan.passport.ui.activities.settings.SettingsUtils
import cn.jalnevan.passport.ui.dialogs.PasswordResetDialog
import cn.jalnevan.passport.utils.AppUtils
import cn.jalnevan.passport.utils.FingerPrintUtil
import cn.jalnevan.passport.io.FileDo

import java.util.Calendar

import net.xpece.android.support.preference.PreferenceCategory
import net.xpece.android.support.preference.SwitchPreference

import android.support.v7.preference.XpPreferenceFragment

@Suppress("DEPRECATION")
class SettingsFragment : XpPreferenceFragment(), IBaseFragment {
    private var sharedPreferences: SharedPreferences? = null
    /**
     * Device policy service, assigned in onCreatePreferences2 before any listener is bound. It is
     * read both when the admin switch is first set and later inside click handlers.
     */
    private var dpm: DevicePolicyManager? = null
    /**
     * The "anti" switch. Its checked state mirrors whether DeviceAdminReceiver is an active admin,
     * and is refreshed at setup, after removal and on request code 0.
     */
    private var adminSwitch: SwitchPreference? = null
    /**
     * Starts true and becomes false only when the password query returns at least one row.
     */
    private var nothing = true

    /**
     * Request codes for the import and export entries. Those requests are started on the host
     * activity rather than the fragment, so their results go to the activity's onActivityResult,
     * not the one here.
     */
    companion object {
        val REQUEST_IMPORT = 152
        val REQUEST_EXPORT = 153
    }

    override fun onFilter(content: String?) {
        throw NotImplementedError("An operation is not implemented: not implemented")
    }

    override fun onRefresh() {
        throw NotImplementedError("An operation is not implemented: not implemented")
    }

    override fun getTitle(): String = "偏好"

    override fun getTransition(): Int = 0

    override fun canFilter(): Boolean = false

    /**
     * Snackbars shown through IBaseFragment are anchored to the preference list.
     */
    override fun getSnackView(): View = listView

    /**
     * The resource must be inflated first, because every findPreference call made later by
     * bindPreferenceListeners depends on it.
     */
    override fun onCreatePreferences2(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.pref_general, rootKey)
        dpm = context!!.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        // adminSwitch and dpm must be set before bindPreferenceListeners runs, because it
        // dereferences both with !!.
        adminSwitch = findPreference("anti") as SwitchPreference
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        bindPreferenceListeners()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Passing null removes the separators between preference rows.
        setDivider(null)
    }

    @SuppressLint("InflateParams", "StaticFieldLeak")
    @Suppress("UNCHECKED_CAST")
    private fun bindPreferenceListeners() {//初始化偏好管理按钮
        // The key comes from a string resource, so the XML key must match
        // R.string.title_autofill_inapp; onActivityResult looks it up the same way.
        val inAppPref = findPreference(getString(R.string.title_autofill_inapp)) as SwitchPreference
        // The autofill framework exists only from API 26, so on older systems the switch is
        // removed from its parent group entirely.
        if (Build.VERSION.SDK_INT < 26) {
            inAppPref.parent?.removePreference(inAppPref)
        } else {
            val afm = context?.getSystemService(AutofillManager::class.java)
            if (afm!!.isAutofillSupported) {
                // When the switch reads checked, the system autofill picker opens with request
                // code 1 and false is returned. When it reads unchecked, services are disabled
                // directly and true is returned.
                inAppPref.onPreferenceClickListener = Preference.OnPreferenceClickListener { preference ->
                    if ((preference as SwitchPreference).isChecked) {
                        startActivityForResult(Intent(Settings.ACTION_REQUEST_SET_AUTOFILL_SERVICE).setData(Uri.parse("package:" + activity?.packageName)), 1)
                        false
                    } else {
                        afm.disableAutofillServices()
                        true
                    }
                }
            } else {
                inAppPref.isEnabled = false
            }
            // Whatever path the click took, the shown state is taken from whether an autofill
            // service is currently enabled, not from the stored preference value.
            inAppPref.isChecked = context?.getSystemService(AutofillManager::class.java)?.hasEnabledAutofillServices()!!
        }
        val pref = findPreference("peldefen")
        // If the companion app is installed, the "peldefen" entry shows a tinted verified icon
        // with nick and subscription when loginInformation exists, or an error-tinted notice
        // otherwise. If it is not installed, only "peldefen_screen" is removed and "peldefen"
        // keeps its XML text.
        if (PassportApp.getApplication().isPeldefenInstalled) {
            if (PassportApp.loginInformation != null) {
                val icon = activity!!.getDrawable(R.drawable.ic_verified_user_black_24dp)!!
                icon.setTint(activity!!.getColor(R.color.color_secondary))
                pref.icon = icon
                pref.setTitle(PassportApp.loginInformation!!.nick)
                pref.summary = "有效 Peldefen 账户已登入" + "\n订阅有效直到 | " + PassportApp.loginInformation!!.peldefen + "\n\n轻触以查看详细信息"
            } else {
                val icon = activity!!.getDrawable(R.drawable.ic_announcement_black_24dp)!!
                icon.setTint(activity!!.getColor(R.color.color_error))
                pref.icon = icon
                pref.setTitle("Peldefen 已安装")
                pref.summary = "但是目前 Peldefen 没有获取到信息，可能是正在登录或需要进一步操作。" +
                        "\n\n轻触以查看详细信息"
            }
            // Pushes PeldefenSettingsFragment through the controller of the hosting
            // PassportActivity; the cast requires that host type.
            findPreference("peldefen_screen").onPreferenceClickListener = Preference.OnPreferenceClickListener {
                (activity as PassportActivity<*, *>).getNowController().fragment(PeldefenSettingsFragment())
                true
            }
        } else {
            val cat = findPreference("peldefen_category") as PreferenceCategory
            cat.removePreference(findPreference("peldefen_screen"))
        }
        // This listener is attached whether or not the companion app is installed.
        pref.onPreferenceClickListener = PeldefenClickListener(this)
        // Returning true lets the new value be saved. The indefinite snackbar stays until its
        // restart action, which receives the snackbar, is used or it is dismissed.
        findPreference("secure").onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, _ ->
            val s = Snackbar.make(listView, getString(R.string.restart_to_apply), Snackbar.LENGTH_INDEFINITE)
            s.setAction(getString(R.string.restart), SecureRestartListener(s))
            s.show()
            true
        }
        findPreference("upper_nav_color").onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, _ ->
            val s = Snackbar.make(listView, getString(R.string.restart_to_apply), Snackbar.LENGTH_INDEFINITE)
            s.setAction("重新启动", UpperNavRestartListener(s))
            s.show()
            true
        }
        // The switch state is derived from whether a "secret_code" string is stored, so it shows
        // off whenever no code exists, regardless of its own saved value.
        val spCode = findPreference("use_secret_code") as SwitchPreference
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(activity!!)
        val codeExists = sharedPref.getString("secret_code", null) != null
        spCode.isChecked = codeExists
        findPreference("use_secret_code").onPreferenceClickListener = SecretCodeClickListener(this)
        val table = ArrayList<HashMap<String, Array<String>>>()
        val map = HashMap<String, Array<String>>()
        map["table"] = arrayOf("password")
        map["field"] = arrayOf("name", "host", "user", "pw", "time")
        table.add(map)
        val sql = PassportApp.sql
        // Without a database the activity is finished and every step below, from the export check
        // to the uninstall and sweep listeners, is skipped.
        if (sql == null) {
            activity?.finish()
            return
        }
        // Export is enabled only for a nonzero row count; with zero rows its summary says at least
        // one entry is required.
        val c = sql.select("password")
        if (c.count > 0) {
            findPreference("out").isEnabled = true
            nothing = false
        } else {
            findPreference("out").setSummary(R.string.error_export_at_least_one)
        }
        c.close()
        // Fingerprint needs API 23. If it is available, the entry is enabled with an "available"
        // summary; otherwise the switch is forced off. Below API 23 the "record" entry is also
        // disabled and asks for a system update.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (FingerPrintUtil.isAvailable())
            {
                findPreference("use_fingerprint").isEnabled = true
                findPreference("use_fingerprint").setSummary(R.string.use_fingerprint_summary_available)
            } else {
                val finger = findPreference("use_fingerprint") as SwitchPreference
                finger.isChecked = false
            }
        } else {
            findPreference("record").isEnabled = false
            findPreference("record").setSummary(R.string.update_your_system_to_enable)
            val finger = findPreference("use_fingerprint") as SwitchPreference
            finger.isChecked = false
        }
        findPreference("change_pw").onPreferenceClickListener = Preference.OnPreferenceClickListener {

            // Returning false leaves the preference's default click handling in place after the
            // dialog is shown.
            PasswordResetDialog(activity as PassportActivity<*, *>, null).show()
            @Suppress("RETURN_VALUE_NOT_USED")
            false
        }
        findPreference("in").onPreferenceClickListener = Preference.OnPreferenceClickListener {
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
            intent.type = "*/*"
            if (intent.resolveActivity(context?.packageManager) != null)
                activity?.startActivityForResult(intent, REQUEST_IMPORT)
            else
                Snackbar.make(view!!, "无法完成操作", Snackbar.LENGTH_LONG).show()
            @Suppress("RETURN_VALUE_NOT_USED")
            false
        }
        findPreference("out").onPreferenceClickListener = Preference.OnPreferenceClickListener {
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = System.currentTimeMillis()
            val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
            intent.type = "application/x-sqlite3"
            // Calendar.MONTH is zero-based
            intent.putExtra(Intent.EXTRA_TITLE, "passwords-" + calendar.get(Calendar.YEAR) + (calendar.get(Calendar.MONTH) + 1) + calendar.get(Calendar.DAY_OF_MONTH) + ".db")
            if (intent.resolveActivity(context?.packageManager) != null)
                activity?.startActivityForResult(intent, REQUEST_EXPORT)
            else Snackbar.make(view!!, "无法完成操作", Snackbar.LENGTH_LONG).show()
            @Suppress("RETURN_VALUE_NOT_USED")
            false
        }
        // The initial state is read from the device policy service, not from the stored switch
        // value.
        adminSwitch!!.isChecked = dpm!!.isAdminActive(ComponentName(activity, DeviceAdminReceiver::class.java))
        adminSwitch!!.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            // If the receiver is not an active admin, the system enrollment screen opens with an
            // explanation and request code 0, and the result is handled in onActivityResult. If it
            // is already active, it is removed and the switch is unchecked at once.
            if (!dpm!!.isAdminActive(ComponentName(activity, DeviceAdminReceiver::class.java))) {
                val intent = Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
                intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, ComponentName(activity, DeviceAdminReceiver::class.java))
                intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.admin_notice))
                startActivityForResult(intent,0)
            } else {
                dpm!!.removeActiveAdmin(ComponentName(activity, DeviceAdminReceiver::class.java))
                adminSwitch!!.isChecked = false
            }
            @Suppress("RETURN_VALUE_NOT_USED")
            false
        }
        val file = AppUtils.getLogFile()
        val clearLog = findPreference("clearRecord")
        // An existing log shows its formatted size. A missing log disables the entry and shows a
        // "no logs" summary.
        if (file.exists()) {
            clearLog.summary = getString(R.string.log_usage) + FileDo.FileSizeUtil.FormetFileSize(file.length())
        } else {
            clearLog.setSummary(R.string.no_logs)
            clearLog.isEnabled = false
        }
        clearLog.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            SettingsUtils.clearLog(activity, it)
            @Suppress("RETURN_VALUE_NOT_USED")
            false
        }
        val aboutPref = findPreference("about")
        // The row count comes from the password cursor c, combined with two fixed values by the
        // format string in R.string.passport_about.
        aboutPref.summary = java.lang.String.format(getString(R.string.passport_about), c.count, "2.4", 63)
        findPreference("rate").onPreferenceClickListener = Preference.OnPreferenceClickListener { _ ->
            AppUtils.checkRate(activity, true)
            @Suppress("RETURN_VALUE_NOT_USED")
            false
        }
        findPreference("donate").onPreferenceClickListener = DonateClickListener(this)
        findPreference("uninstall").onPreferenceClickListener = Preference.OnPreferenceClickListener {
            // Android refuses to uninstall a package while it is an active device admin, so admin
            // rights are dropped before the uninstall screen opens. The "anti" switch unchecked
            // afterwards is the same preference held in adminSwitch.
            dpm!!.removeActiveAdmin(ComponentName(activity, DeviceAdminReceiver::class.java))
            startActivity(Intent(Intent.ACTION_UNINSTALL_PACKAGE, Uri.parse("package:cn.jalnevan.passport")))
            (findPreference("anti") as SwitchPreference).isChecked = false
            @Suppress("RETURN_VALUE_NOT_USED")
            false
        }

        findPreference("sweep").onPreferenceClickListener = WipeDataClickListener(this)
    }

    /**
     * Codes 0 and 1 come from the admin switch and the autofill picker. Both re-read the live
     * system state and ignore resultCode, so a cancelled screen leaves the switch showing the real
     * state. Other codes only reach super.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            0 -> adminSwitch!!.isChecked = dpm!!.isAdminActive(ComponentName(activity, DeviceAdminReceiver::class.java))
            1 -> if (Build.VERSION.SDK_INT >= 26) {
                (findPreference(getString(R.string.title_autofill_inapp)) as SwitchPreference).isChecked = context?.getSystemService(AutofillManager::class.java)!!.hasEnabledAutofillServices()
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }
}
