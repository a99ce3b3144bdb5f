package app.settings.general

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.preference.PreferenceFragmentCompat
import app.page.detail.PageContent
import cn.jalnevan.passport.R

/**
 * The "security" page of the settings tab: the switches that the program reads ("secure",
 * "use_fingerprint", "lock_when_lost_focus", "record"), stored in the default preferences.
 */
class SecuritySettingsFragment : PreferenceFragmentCompat(), PageContent {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.pref_security, rootKey)
    }

    override fun getHeaderView(): View? {
        return view
    }

    override fun getIconRes(): Int {
        return 0
    }

    override fun getTitle(context: Context): String {
        return context.getString(R.string.pref_security_title)
    }

    override fun refresh() {
    }

}
