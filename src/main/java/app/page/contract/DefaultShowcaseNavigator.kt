/*
 * Picks and manages the page shown in the passport activity's main area. It shows a tag showcase,
 * an accounts list or an empty-state page, based on whether the password and tags tables have
 * rows, the screen orientation and the "skip_categorize" preference. showHome chooses the page and
 * hands it to openPage. openPage records it in selectedFragment, broadcasts a toolbar icon and
 * then delegates to the base page. onSearch, onBackPressed, isSearchEnabled and onActivityResult
 * all act on selectedFragment, so a page must have been opened first.
 */
package app.page.contract

import android.content.Intent
import android.preference.PreferenceManager
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import cn.jalnevan.passport.PassportApp
import cn.jalnevan.passport.R
import cn.jalnevan.passport.fragment.NoPasswordFragment
import cn.jalnevan.passport.ui.activities.PassportActivity
import cn.jalnevan.passport.ui.activities.add.AddPassActivity

import app.lists.AccountsFragment
import app.lists.TagShowcaseFragment
import app.lists.base.CursorListFragment
import app.page.base.BasePassportPage
import app.page.detail.PageContent
import app.page.detail.PageMarker
import app.util.PassportUtils

open class DefaultShowcaseNavigator<T, V>(activity: PassportActivity<T, V>) :
    BasePassportPage<T, V>(activity)
        where  T : Fragment,
               T : PageContent,
               V : Fragment,
               V : PageContent,
               V : PageMarker

{
    // Holds the page last passed to openPage and stays null until then; subclasses also assign it.
    @JvmField var selectedFragment: T? = null
    override fun getSelectedFragment() = selectedFragment

    override fun openPage(fragment: T) {
        selectedFragment = fragment
        // This cursor only supplies a row count for the icon choice and is closed before the base
        // class opens the page.
        val cursor = PassportApp.database.queryTable("tags")
        // The back arrow appears only when the activity is not in landscape, the page is a
        // cursor list and tags exist. These are the same conditions under which onBackPressed
        // returns to the tag showcase.
        val iconId = if (!activity.isLandscape() && fragment is CursorListFragment) {
            if (cursor.count > 0)
                R.drawable.ic_arrow_back_white_24dp
            else
                R.drawable.ic_search_white_24dp
        } else {
            R.drawable.ic_search_white_24dp
        }
        // The icon broadcast goes out before super.openPage, so a subclass that broadcasts after
        // calling super has the last word.
        PassportActivity.sendChangeIconBroadcast(iconId)
        cursor.close()
        super.openPage(fragment)
    }

    override fun onEnter() {
        super.onEnter()
        selectedFragment?.let {
            // Looks up the pull-to-refresh layout by id in the page's view; if the view is not
            // created yet or lacks that layout, nothing happens.
            it.view?.findViewById<SwipeRefreshLayout>(R.id.srl_all)?.run {
                isEnabled = true
            }
        }
    }

    override fun showHome() {
        // Declared var so the portrait branch can reuse it for the tags cursor; the password
        // cursor is closed in the non-empty branch, or at the end when the table is empty.
        var cursor = PassportApp.database.queryTable("password")
        openPage(when {
            cursor.count > 0 -> {
                cursor.close()
                // In landscape the activity shows tags in the header and accounts in the body. Otherwise
                // one page is chosen, and it is tags only when tags exist and "skip_categorize" is
                // not set.
                if (activity.isLandscape()) {
                    // The tag showcase goes into the header slot, so in landscape both lists are
                    // visible at once.
                    openHeader(TagShowcaseFragment() as V, FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    AccountsFragment()
                } else {
                    // This cursor is closed after the page has been opened
                    cursor = PassportApp.database.queryTable("tags")
                    // For example, with 5 passwords, portrait, 3 tags and the preference unset,
                    // the tag showcase opens; with 0 tags, the accounts list opens instead.
                    if (cursor.count != 0 &&
                        !PreferenceManager.getDefaultSharedPreferences(activity)
                            .getBoolean("skip_categorize", false)
                    )
                        TagShowcaseFragment()
                    else
                        AccountsFragment()
                }
            }
            else -> NoPasswordFragment()
        } as T)
        cursor.close()
    }


    override fun canAdd(): Boolean {
        return true
    }

    override fun onSearch(query: String) {
        (selectedFragment as CursorListFragment).applyFilter(query)
    }

    // Returns false when the back action was consumed here
    override fun onBackPressed(): Boolean {
        val currFrag = selectedFragment
        if (currFrag is CursorListFragment) {
            val expandablePage = currFrag.recyclerView.expandablePage!!
            // An open detail view is collapsed first, so the next back press can go on to the tag
            // showcase.
            if (expandablePage.isExpandedOrExpanding) {
                currFrag.recyclerView.collapse()
                return false
            }
            val cursor = PassportApp.database.queryTable("tags")
            // In portrait with tags present, back returns to the tag showcase instead of leaving
            // the page.
            if (!activity.isLandscape() && cursor.count > 0) {
                cursor.close()
                openPage(TagShowcaseFragment() as T)
                return false
            }
            cursor.close()
        }
        // True for any page that is not a cursor list, in landscape, or when there are no tags.
        return true
    }

    override fun isSearchEnabled(): Boolean {
        // Search is offered only on cursor list pages that report themselves as expandable.
        return when (val frag = selectedFragment) {
            is CursorListFragment -> frag.isExpandable()
            else -> false
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // Request 0 comes from add(). Result 1 means a password was saved.
            0 ->
                if (resultCode == 1) {
                    // The row count comes from the list page's own cursor when there is one, and
                    // otherwise from the password table.
                    val cursor = if (selectedFragment is CursorListFragment)
                        (selectedFragment as CursorListFragment).getAllCursor()
                    else PassportApp.database.queryTable("password")
                    // When that count is zero or no page is open, the activity is rebuilt;
                    // otherwise the current page refreshes in place.
                    if (cursor.count == 0 || selectedFragment == null) {
                        activity.recreate()
                    } else {
                        selectedFragment!!.refresh()
                    }
                    cursor.close()
                    // snackView may be null here, and it is passed on as is.
                    PassportUtils.showSnackbar(
                        selectedFragment?.snackView,
                        activity.getString(R.string.saved)
                    )
                }
            // For request 1 with result 1, the app restarts and a toast confirms the change.
            1 ->
                if (resultCode == 1) {
                    (activity.application as PassportApp).restartApp()
                    Toast.makeText(activity.applicationContext, activity.getString(R.string.applied), Toast.LENGTH_LONG).show()
                }
        }
    }

    override fun onPause() {
        super.onPause()
        // Mirrors onEnter: pull-to-refresh is off while the activity is paused.
        selectedFragment?.let {
            it.view?.findViewById<SwipeRefreshLayout>(R.id.srl_all)?.run {
                isEnabled = false
            }
        }
    }

    override fun add() {
        val intent = Intent(activity, AddPassActivity::class.java)
        // Request code 0 is the one handled by the first branch of onActivityResult.
        activity.startActivityForResult(intent, 0)
    }
}
