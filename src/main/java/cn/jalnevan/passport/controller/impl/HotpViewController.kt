/*
 * Controls the screen for password entries that have an HOTP value. It queries TablePasswords for
 * rows whose hotp column is set and shows HotpFragment if any exist, or a placeholder if none do.
 * The current fragment is kept for getFragment.
 */
package cn.jalnevan.passport.controller.impl

import android.content.Intent
import android.database.Cursor
import android.os.Bundle
import android.support.v4.app.Fragment

import cn.jalnevan.passport.R
import cn.jalnevan.passport.base.fragment.IBaseFragment
import cn.jalnevan.passport.base.fragment.IBaseLeftFragment
import cn.jalnevan.passport.controller.IViewController
import cn.jalnevan.passport.db.tables.TablePasswords
import cn.jalnevan.passport.fragment.NoPasswordFragment
import cn.jalnevan.passport.fragment.main.hotp.HotpFragment
import cn.jalnevan.passport.ui.activities.PassportActivity

class HotpViewController<T, V>(val context: PassportActivity<T, V>) : IViewController<T, V>(context) where T : Fragment, T : IBaseFragment, V : Fragment, V : IBaseFragment, V : IBaseLeftFragment {
    private var nowFragment: T? = null
    /**
     * Resolved once when the controller is built; the !! throws at construction if getImpl returns
     * null.
     */
    val table = TablePasswords().getImpl()!!

    override fun viewDidLoad() {
        PassportActivity.changeStatusIcon(R.drawable.ic_search_white_24dp)
        // The query's result is cast to Cursor. Only rows with a non-null hotp are counted, so
        // rows whose hotp is null are left out.
        val cursor = table
                .get("`hotp` IS NOT NULL", null)
                .get() as Cursor
        // A count of 1 or more chooses HotpFragment; 0 leads to NoPasswordFragment with a tip, a
        // summary and an inbox icon.
        if (cursor.count > 0) {
            cursor.moveToFirst()
            fragment(HotpFragment() as T)
        } else {
            var fragment = NoPasswordFragment()
            val bundle = Bundle()
            bundle.putString("tip", "添加您的第一个个人收藏")
            bundle.putString("summary", "您尚无含有两步验证器的密码")
            bundle.putInt("icon", R.drawable.ic_inbox_teal_500_24dp)
            fragment.arguments = bundle
            fragment(fragment as T)
        }
    }

    override fun fragment(fragment: T) {
        // Saved before super.fragment, so getFragment returns this fragment afterwards.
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
     * Returns false, so this screen offers no add action.
     */
    override fun canAdd() = false

    override fun onBackPressed(): Boolean {
        return true
    }
}
