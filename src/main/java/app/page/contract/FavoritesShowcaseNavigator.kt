/*
 * Variant of the default navigator for the favorites section. showHome opens a favorites list when
 * the favorites table has rows, and otherwise an empty-state page given a tip, a summary and an
 * icon as arguments. openPage ends by broadcasting the search icon, replacing the icon chosen by
 * the parent. Back only collapses an expanded detail, and canAdd reports that adding is off here.
 */
package app.page.contract

import android.content.Intent
import android.os.Bundle

import androidx.fragment.app.Fragment

import cn.jalnevan.passport.PassportApp
import cn.jalnevan.passport.R
import cn.jalnevan.passport.fragment.NoPasswordFragment
import cn.jalnevan.passport.ui.activities.PassportActivity

import app.favorites.FavoritesFragment
import app.lists.base.CursorListFragment
import app.page.detail.PageContent
import app.page.detail.PageMarker

class FavoritesShowcaseNavigator<T, V>(activity: PassportActivity<T, V>) :
    DefaultShowcaseNavigator<T, V>(activity)
        where  T : Fragment,
               T : PageContent,
               V : Fragment,
               V : PageContent,
               V : PageMarker {

    override fun openPage(fragment: T) {
        selectedFragment = fragment
        super.openPage(fragment)
        // Sent after super.openPage, which broadcasts its own tags-based icon, so the search icon
        // is the last one sent.
        PassportActivity.sendChangeIconBroadcast(R.drawable.ic_search_white_24dp)
    }

    override fun showHome() {
        val cursor = PassportApp.database.queryTable("favorites")
        openPage(when {
            cursor.count > 0 -> {
                FavoritesFragment()
            }
            else -> NoPasswordFragment().apply {
                // The empty-state page gets its tip, summary and icon resource through these
                // argument keys.
                val b = Bundle()
                b.putString("tip", "添加您的第一个个人收藏")
                b.putString("summary", "找到您常用的密码条目并星标即可收藏")
                b.putInt("icon", R.drawable.ic_favorite_border_teal_500_512dp)
                arguments = b
            }
        } as T)
        // The favorites cursor is only used for its count and is closed once the page is open.
        cursor.close()
    }

    override fun canAdd(): Boolean {
        return false
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

    }

    /**
     * Unlike the parent, this never falls back to the tag showcase; it returns false only when it
     * collapses an open detail.
     */
    override fun onBackPressed(): Boolean {
        val currFrag = selectedFragment
        if (currFrag is CursorListFragment) {
            val expandablePage = currFrag.recyclerView.expandablePage!!
            if (expandablePage.isExpandedOrExpanding) {
                currFrag.recyclerView.collapse()
                return false
            }
        }
        return true
    }

    override fun add() {
        TODO("not implemented")
    }
}
