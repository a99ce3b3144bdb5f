/*
 * Drives the two-factor codes page. showHome shows a codes list when any password has a one-time
 * code, and an empty-state page otherwise. Every page goes through openPage, which records it in
 * fragment before the base class shows it. onBackPressed reads that recorded fragment: on a list
 * it first collapses an open item, then in portrait moves to the tag showcase if the tags table
 * has rows.
 */
package app.page.contract

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import app.page.detail.PageContent
import app.page.detail.PageMarker
import app.lists.base.CursorListFragment
import app.lists.TagShowcaseFragment
import app.tfa.TfaCodesFragment
import cn.jalnevan.passport.PassportApp
import cn.jalnevan.passport.R
import cn.jalnevan.passport.fragment.NoPasswordFragment
import cn.jalnevan.passport.ui.activities.PassportActivity

@Suppress("UNCHECKED_CAST")
class TfaShowcaseNavigator<T, V> constructor(context: PassportActivity<T, V>) : DefaultShowcaseNavigator<T, V>(context)
        where T : Fragment, T : PageContent, V : Fragment, V : PageContent, V : PageMarker {

    private val passwordDao = PassportApp.database.passwordDao

    /**
     * Null until the first openPage; getSelectedFragment and onBackPressed read it.
     */
    private var fragment: T? = null

    override fun add() {
        TODO("not implemented")
    }

    override fun showHome() {
        PassportActivity.sendChangeIconBroadcast(R.drawable.ic_search_white_24dp)
        // The codes page is shown when at least one password has a one-time code. Otherwise an
        // empty-state page gets its tip, summary and icon as arguments.
        val fragment = if (passwordDao.allWithHotp.size > 0) {
            TfaCodesFragment()
        } else {
            NoPasswordFragment().apply {
                arguments = Bundle().apply {
                    putString("tip", "添加您的第一个个人收藏")
                    putString("summary", "您尚无含有两步验证器的密码")
                    putInt("icon", R.drawable.ic_inbox_teal_500_24dp)
                }
            }
        }

        openPage(fragment as T)
    }

    override fun openPage(fragment: T) {
        this.fragment = fragment
        super.openPage(fragment)
        // The icon is broadcast again after the base class switches the page, so showHome sends it
        // twice.
        PassportActivity.sendChangeIconBroadcast(R.drawable.ic_search_white_24dp)
    }

    /**
     * Returns false when it acted, either by opening the tag showcase or by collapsing the page.
     * Returns true otherwise, including for non-showcase fragments.
     */
    override fun onBackPressed(): Boolean {
        // Copied into a local so the smart cast to CursorListFragment holds, since the property is
        // mutable.
        val fragment = fragment
        if (fragment is CursorListFragment) {
            val page = fragment.recyclerView.expandablePage!!
            if (!page.isExpandedOrExpanding) {
                val cursor = PassportApp.database.queryTable("tags")
                // In landscape the tag showcase is never opened, so back returns true; the cursor
                // is closed on both paths.
                if (!activity.isLandscape) {
                    if (cursor.count > 0) {
                        cursor.close()
                        // Example: in portrait with two tag rows and nothing expanded, the
                        // showcase opens and false is returned.
                        openPage(TagShowcaseFragment() as T)
                        return false
                    }
                }
                cursor.close()
                return true
            }
            fragment.recyclerView.collapse()
            return false
        }
        return true
    }

    override fun isSearchEnabled() = false

    override fun canAdd() = false

    override fun getSelectedFragment() = fragment

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {}
}
