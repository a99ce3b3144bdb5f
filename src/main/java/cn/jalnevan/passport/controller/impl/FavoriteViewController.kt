/*
 * Controls the favorites screen. It picks FavoriteFragment or a placeholder depending on whether
 * the favorites table has rows, and it keeps the chosen fragment for getFragment. Adding is
 * switched off.
 */
package cn.jalnevan.passport.controller.impl

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment

import cn.jalnevan.passport.PassportApp
import cn.jalnevan.passport.R
import cn.jalnevan.passport.base.fragment.IBaseFragment
import cn.jalnevan.passport.base.fragment.IBaseLeftFragment
import cn.jalnevan.passport.controller.IViewController
import cn.jalnevan.passport.fragment.NoPasswordFragment
import cn.jalnevan.passport.fragment.main.favorite.FavoriteFragment
import cn.jalnevan.passport.ui.activities.PassportActivity

class FavoriteViewController<T, V>(val context: PassportActivity<T, V>) : IViewController<T, V>(context) where T : Fragment, T : IBaseFragment, V : Fragment, V : IBaseFragment, V : IBaseLeftFragment {
    private var nowFragment: T? = null

    override fun viewDidLoad() {
        // Unlike the credit-card controller, this does not set the status icon first. The icon is
        // set only once fragment() runs.
        val cursor = PassportApp.sql.select("favorites")
        // Any row at all selects the list. With none, the placeholder receives a tip, a summary
        // and an icon.
        if (cursor.count > 0) {
            fragment(FavoriteFragment() as T)
        } else {
            var fragment = NoPasswordFragment()
            val bundle = Bundle()
            bundle.putString("tip", "添加您的第一个个人收藏")
            bundle.putString("summary", "找到您常用的密码条目并星标即可收藏")
            bundle.putInt("icon", R.drawable.ic_favorite_border_teal_500_512dp)
            fragment.arguments = bundle
            fragment(fragment as T)
        }
    }

    override fun fragment(fragment: T) {
        // Recorded before the activity swap, so getFragment reflects the latest choice.
        nowFragment = fragment
        super.fragment(fragment)
        PassportActivity.changeStatusIcon(R.drawable.ic_search_white_24dp)
    }

    override fun getFragment(): T? {
        return nowFragment
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

    }

    override fun add() {
        TODO("not implemented")
    }

    /**
     * Returns false, so callers checking canAdd do not offer an add action on this screen.
     */
    override fun canAdd() = false

    /**
     * Returns true in every case.
     */
    override fun onBackPressed(): Boolean {
        return true
    }
}
