/*
 * Chooses and tracks which fragment the password screen shows. The choice depends on whether the
 * password and tags tables have rows, on the device orientation and on the skip_categorize
 * preference. viewDidLoad picks the first fragment, and every later switch goes through
 * fragment(), which records it in nowFragment and sets the status icon before handing off to the
 * parent. onBackPressed and onActivityResult read that recorded fragment: in portrait, back leads
 * from a showcase to the tag list, and a saved add either refreshes the current fragment or
 * recreates the activity.
 */
package cn.jalnevan.passport.controller.impl

import android.preference.PreferenceManager
import android.content.Intent
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentTransaction.TRANSIT_FRAGMENT_OPEN
import android.widget.Toast

import cn.jalnevan.passport.PassportApp
import cn.jalnevan.passport.R
import cn.jalnevan.passport.base.fragment.IBaseFragment
import cn.jalnevan.passport.base.fragment.IBaseLeftFragment
import cn.jalnevan.passport.base.showcase.BaseShowcaseFragment
import cn.jalnevan.passport.controller.IViewController
import cn.jalnevan.passport.fragment.NoPasswordFragment
import cn.jalnevan.passport.fragment.main.passwords.AllPasswordShowcaseFragment
import cn.jalnevan.passport.fragment.main.passwords.TagFragment
import cn.jalnevan.passport.ui.activities.PassportActivity
import cn.jalnevan.passport.ui.activities.add.AddPassActivity
import cn.jalnevan.passport.utils.AppUtils

class PasswordViewController<T : Fragment, V>(val context: PassportActivity<T, V>) : IViewController<T, V>(context) where T : IBaseFragment, V : Fragment, V : IBaseFragment, V : IBaseLeftFragment {
    /**
     * Set only by fragment(), so it stays null until viewDidLoad or a later switch runs.
     */
    private var nowFragment: T? = null

    /**
     * Returns false when it handles back itself by switching to TagFragment, and true to let the
     * default back action run. It switches only in portrait, with a showcase showing and at least
     * one tag row.
     */
    override fun onBackPressed(): Boolean {
        if (!context.isLandscape() && nowFragment is BaseShowcaseFragment<*>) {
            val c = PassportApp.sql.select("tags")
            if (c.count > 0) {
                fragment(TagFragment() as T)
                return false
            }
        }
        return true
    }

    /**
     * In landscape both panes are filled: tags on the left through fragmentL and all passwords on
     * the right. In portrait the tag list comes first unless there are no tags or skip_categorize
     * is on. With no password rows at all, NoPasswordFragment is shown instead.
     */
    override fun viewDidLoad() {
        PassportApp.sql.select("password").apply {
            if (count > 0) {
                println(context.isLandscape())
                if (context.isLandscape()) {
                    fragmentL(TagFragment() as V, TRANSIT_FRAGMENT_OPEN)
                    fragment(AllPasswordShowcaseFragment() as T)
                } else {
                    val c = PassportApp.sql.select("tags")
                    if (c.count == 0 || PreferenceManager.getDefaultSharedPreferences(context).getBoolean("skip_categorize", false)) {
                        fragment(AllPasswordShowcaseFragment() as T)
                    } else {
                        fragment(TagFragment() as T)
                    }
                }
            } else {
                fragment(NoPasswordFragment() as T)
            }
        }
    }

    override fun fragment(fragment: T) {
        // Stored before the check below, because the check reads nowFragment.
        nowFragment = fragment
        // The back arrow appears exactly when onBackPressed would lead to TagFragment, that is in
        // portrait on a showcase with tags present; every other case shows search.
        if (!context.isLandscape() && nowFragment is BaseShowcaseFragment<*>) {
            val c = PassportApp.sql.select("tags")
            if (c.count > 0) {
                PassportActivity.changeStatusIcon(R.drawable.ic_arrow_back_white_24dp)
            } else {
                PassportActivity.changeStatusIcon(R.drawable.ic_search_white_24dp)
            }
        } else {
            PassportActivity.changeStatusIcon(R.drawable.ic_search_white_24dp)
        }
        super.fragment(fragment)
    }

    override fun getFragment(): T? {
        return nowFragment
    }

    override fun add() {
        // Request code 0 marks this launch for onActivityResult.
        context.startActivityForResult(Intent(context, AddPassActivity::class.java), 0)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            0 -> {
                // Only a result code of 1 is acted on; any other result leaves the screen
                // unchanged.
                if (resultCode != 1) return
                // The row count comes from the showcase's own cursor when one is showing,
                // otherwise from the whole password table.
                val c = if (getFragment() is BaseShowcaseFragment<*>) {
                    (getFragment() as BaseShowcaseFragment<*>).onCursor()
                } else {
                    PassportApp.sql.select("password")
                }
                // An empty result or a missing fragment rebuilds the activity, so viewDidLoad
                // picks the fragments again; otherwise the current fragment refreshes in place.
                if (c.count == 0 || getFragment() == null) {
                    context.recreate()
                } else {
                    getFragment()!!.onRefresh()
                }
                c.close()
                AppUtils.showTip(getFragment()?.getSnackView(), context.getString(R.string.saved))
            }
            // Request code 1 is not started by add(); a result of 1 reloads the app and confirms
            // with a toast.
            1 -> {
                if (resultCode != 1) return
                (context.application as PassportApp).reload()
                Toast.makeText(context.applicationContext, context.getString(R.string.applied), Toast.LENGTH_LONG).show()
            }
            else -> {
            }
        }
    }

    override fun canAdd(): Boolean {
        return true
    }
}
