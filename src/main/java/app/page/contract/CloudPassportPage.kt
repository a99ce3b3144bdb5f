/*
 * Provides a page whose home is one status fragment, kept for the page's lifetime, with search and
 * adding turned off. showHome passes that fragment to openPage, which broadcasts the search icon
 * and then lets the base class show it. getSelectedFragment reports that same instance.
 */
package app.page.contract

import android.content.Intent
import androidx.fragment.app.Fragment
import app.page.detail.PageContent
import app.page.detail.PageMarker
import app.page.base.BasePassportPage
import app.peldefen.ui.left.PeldefenStatusFragment
import cn.jalnevan.passport.R
import cn.jalnevan.passport.ui.activities.PassportActivity

@Suppress("UNCHECKED_CAST")
class CloudPassportPage<T, V> constructor(context: PassportActivity<T, V>) : BasePassportPage<T, V>(context)
        where T : Fragment, T : PageContent, V : Fragment, V : PageContent, V : PageMarker {

    /**
     * One instance, created with the page and reused by every showHome.
     */
    private val fragmentHolder = PeldefenStatusFragment()

    override fun onSearch(query: String) {
        TODO("not implemented")
    }

    override fun openPage(fragment: T) {
        // The icon broadcast is sent before the base class switches the page.
        PassportActivity.sendChangeIconBroadcast(R.drawable.ic_search_white_24dp)
        super.openPage(fragment)
    }

    override fun showHome() {
        // Unchecked cast: this holds only if PeldefenStatusFragment satisfies T.
        openPage(fragmentHolder as T)
    }

    override fun add() {
        TODO("not implemented")
    }

    override fun isSearchEnabled() = false

    override fun canAdd() = false

    override fun onBackPressed() = true

    /**
     * Returns the held instance even if openPage was last given another fragment.
     */
    override fun getSelectedFragment() = fragmentHolder as T

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {}
}
