/*
 * Lists the password entries that have a non-empty hotp value, using a raw SQL filter on
 * TablePasswords. It prints the row count to standard output and hands the cursor to the showcase
 * base. Both the impl and the query result are forced with !!.
 */
package cn.jalnevan.passport.fragment.main.hotp

import android.database.Cursor
import android.support.v4.app.FragmentTransaction
import android.view.View

import cn.jalnevan.passport.base.showcase.BaseShowcaseFragment
import cn.jalnevan.passport.db.tables.TablePasswords

class HotpFragment : BaseShowcaseFragment() {

    override fun onCursor(): Cursor {
        val cursor = TablePasswords().impl!!.get("`hotp` IS NOT NULL AND `hotp` <> ''", null).get()!!
        val count = cursor.count
        System.out.print(count)
        return cursor
    }

    override fun getSnackView(): View {
        return view!!
    }

    override fun getTitle(): String {
        return "两步验证器"
    }

    override fun getTransition(): Int {
        return FragmentTransaction.TRANSIT_FRAGMENT_CLOSE
    }
}
