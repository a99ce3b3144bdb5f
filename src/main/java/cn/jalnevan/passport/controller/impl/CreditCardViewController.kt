/*
 * Controls the credit-card screen. It shows the card list when the cards table has rows, or
 * otherwise a placeholder. It records the shown fragment, and its add action opens
 * AddCreditCardActivity.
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
import cn.jalnevan.passport.fragment.main.creditcard.CreditCardFragment
import cn.jalnevan.passport.ui.activities.PassportActivity
import cn.jalnevan.passport.ui.activities.add.AddCreditCardActivity

class CreditCardViewController<T, V>(val context: PassportActivity<T, V>) : IViewController<T, V>(context) where T : Fragment, T : IBaseFragment, V : Fragment, V : IBaseFragment, V : IBaseLeftFragment {
    /**
     * Set only through fragment(), so it stays null until viewDidLoad or another fragment() call
     * runs.
     */
    private var nowFragment: T? = null

    override fun viewDidLoad() {
        PassportActivity.changeStatusIcon(R.drawable.ic_search_white_24dp)
        val cursor = PassportApp.sql.select("cards")
        // A count of 1 or more picks CreditCardFragment. With 0 rows, NoPasswordFragment gets a
        // tip and an icon through its arguments.
        if (cursor.count > 0) {
            // The cast to T is unchecked, so a mismatch appears only where T is used.
            fragment(CreditCardFragment() as T)
        } else {
            var fragment = NoPasswordFragment()
            val bundle = Bundle()
            bundle.putString("tip", "添加您的第一张信用卡")
            bundle.putInt("icon", R.drawable.ic_credit_card_teal_500_512dp)
            fragment.arguments = bundle
            fragment(fragment as T)
        }
    }

    override fun fragment(fragment: T) {
        // Stored before delegating, so getFragment returns the fragment as soon as the activity
        // has it.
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
        val intent = Intent(context, AddCreditCardActivity::class.java)
        // Uses request code 0. onActivityResult here does nothing, so the result goes unhandled by
        // this controller.
        context.startActivityForResult(intent, 0)
    }

    override fun canAdd() = true

    /**
     * Always returns true, whatever fragment is shown.
     */
    override fun onBackPressed(): Boolean {
        return true
    }
}
