/*
 * Shows every row of the "cards" table in the showcase list with no transition animation. The
 * cursor comes straight from PassportApp.sql.select, and PassportApp.sql must already be set.
 */
package cn.jalnevan.passport.fragment.main.favorite

import android.database.Cursor
import android.support.v4.app.FragmentTransaction
import android.view.View

import cn.jalnevan.passport.PassportApp
import cn.jalnevan.passport.base.showcase.BaseShowcaseFragment

class LicenseKeyFragment : BaseShowcaseFragment() {
    override fun getTransition(): Int {
        return FragmentTransaction.TRANSIT_NONE
    }

    override fun onCursor(): Cursor {
        return PassportApp.sql!!.select("cards");
    }

    override fun getSnackView(): View {
        return view!!
    }

    override fun getTitle(): String {
        return "序列号或描述"
    }

}
