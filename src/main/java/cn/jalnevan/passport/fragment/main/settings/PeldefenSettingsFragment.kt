/*
 * Preference screen for backup and restore, inflated from R.xml.pref_peldefen, with filtering
 * switched off. Both actions are enabled and given click handlers only when
 * PassportApp.loginInformation is non-null. Otherwise setup stops right after inflating the XML.
 * Backup sends an Intent with a custom action to PeldefenService. Restore opens a MainActivity in
 * the cn.jalnevan.peldefen package by its explicit class name.
 */
package cn.jalnevan.passport.fragment.main.settings

import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.FragmentTransaction
import android.support.v7.preference.Preference
import android.support.v7.preference.XpPreferenceFragment
import android.view.View

import cn.jalnevan.passport.PassportApp
import cn.jalnevan.passport.R
import cn.jalnevan.passport.base.fragment.IBaseFragment
import cn.jalnevan.passport.services.PeldefenService
import cn.jalnevan.passport.ui.activities.PassportActivity

class PeldefenSettingsFragment : XpPreferenceFragment(), IBaseFragment {
    override fun onFilter(content: String?) {
        TODO("not implemented")
    }

    override fun canFilter(): Boolean {
        return false;
    }

    override fun getTransition(): Int {
        return FragmentTransaction.TRANSIT_FRAGMENT_OPEN;
    }

    override fun getSnackView(): View {
        // Snackbars for this screen are anchored on the preference list.
        return listView;
    }

    override fun getTitle(): String {
        return "偏好"
    }

    override fun onRefresh() {
        TODO("not implemented")
    }

    override fun onCreatePreferences2(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.pref_peldefen, rootKey)
        (PassportApp.loginInformation ?: return).also {
            findPreference("peldefen_backup").apply {
                isEnabled = true
            }
            findPreference("peldefen_restore").apply {
                isEnabled = true
            }
            findPreference("peldefen_backup").apply {
                // Starts PeldefenService with the backup action. Returning false leaves the click
                // to the default preference handling.
                onPreferenceClickListener = Preference.OnPreferenceClickListener { preference ->
                    Intent(this@PeldefenSettingsFragment.context, PeldefenService::class.java).apply {
                        action = "cn.jalnevan.passport.action.backup"
                    }.also {
                        this@PeldefenSettingsFragment.activity!!.startService(it)
                    }
                    false
                }
            }
            findPreference("peldefen_restore").apply {
                onPreferenceClickListener = Preference.OnPreferenceClickListener { preference ->
                    PassportActivity.canlock = false;
                    Intent().apply {
                        // The component is set by package and class name, so startActivity throws
                        // ActivityNotFoundException when that app is not installed.
                        setClassName("cn.jalnevan.peldefen", "cn.jalnevan.peldefen.activities.MainActivity")
                    }.also {
                        try {
                            startActivity(it)
                        } catch (e: ActivityNotFoundException) {
                            // Nothing was opened, so leaving the screen locks again.
                            PassportActivity.canlock = true
                        }
                    }
                    false
                }
            }
        }
    }
}
