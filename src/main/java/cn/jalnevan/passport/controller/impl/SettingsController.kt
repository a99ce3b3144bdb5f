/*
 * Keeps the settings screen anchored on SettingsFragment. viewDidLoad shows it, and every switch
 * through fragment() records the fragment and sets the settings icon. Back from any other fragment
 * returns to it. canAdd reports false and activity results are ignored.
 */
package cn.jalnevan.passport.controller.impl

import android.content.Intent
import android.support.v4.app.Fragment

import cn.jalnevan.passport.R
import cn.jalnevan.passport.base.fragment.IBaseFragment
import cn.jalnevan.passport.base.fragment.IBaseLeftFragment
import cn.jalnevan.passport.controller.IViewController
import cn.jalnevan.passport.fragment.main.settings.SettingsFragment
import cn.jalnevan.passport.ui.activities.PassportActivity

class SettingsController<T : Fragment, V>(val context: PassportActivity<T, V>) : IViewController<T, V>(context) where T : IBaseFragment, V : Fragment, V : IBaseFragment, V : IBaseLeftFragment {
    /**
     * Returns false when it handles back by going to SettingsFragment; true passes back on only
     * when SettingsFragment is already showing.
     */
    override fun onBackPressed(): Boolean {
        if (getFragment() !is SettingsFragment) {
            fragment(SettingsFragment() as T)
            return false
        }
        return true
    }

    override fun getFragment(): T? {
        return nowFragment
    }

    private var nowFragment: T? = null
    override fun add() {
        TODO("not implemented")
    }

    override fun canAdd(): Boolean {
        return false
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    }

    override fun fragment(fragment: T) {
        // Recorded before delegating so that getFragment and onBackPressed see the new fragment.
        nowFragment = fragment
        PassportActivity.changeStatusIcon(R.drawable.ic_settings_white_24dp)
        super.fragment(fragment)
    }

    override fun viewDidLoad() {
        fragment(SettingsFragment() as T)
    }
}
