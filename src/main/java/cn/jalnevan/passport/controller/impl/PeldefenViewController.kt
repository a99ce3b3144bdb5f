/*
 * Controls a screen built on one PeldefenLeftFragment. The fragment is created with the controller
 * and reused, and viewDidLoad hands it to the activity. It does this through fragment(), not
 * fragmentL.
 */
package cn.jalnevan.passport.controller.impl

import android.content.Intent
import android.support.v4.app.Fragment

import cn.jalnevan.passport.R
import cn.jalnevan.passport.base.fragment.IBaseFragment
import cn.jalnevan.passport.base.fragment.IBaseLeftFragment
import cn.jalnevan.passport.controller.IViewController
import cn.jalnevan.passport.fragment.left.PeldefenLeftFragment
import cn.jalnevan.passport.ui.activities.PassportActivity

class PeldefenViewController<T, V>(val context: PassportActivity<T, V>) : IViewController<T, V>(context) where T : Fragment, T : IBaseFragment, V : Fragment, V : IBaseFragment, V : IBaseLeftFragment {
    /**
     * Made once per controller, so each viewDidLoad shows the same instance.
     */
    private val fragment: PeldefenLeftFragment = PeldefenLeftFragment()

    override fun viewDidLoad() {
        fragment(getFragment() as T)
    }

    override fun fragment(fragment: T) {
        // The icon is set before super.fragment here, while the other controllers set it
        // afterwards.
        PassportActivity.changeStatusIcon(R.drawable.ic_search_white_24dp)
        super.fragment(fragment)
    }

    /**
     * Never null, unlike in the other controllers, because the field is set at construction.
     */
    override fun getFragment(): T {
        return fragment as T
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

    }

    override fun add() {
        TODO("not implemented")
    }

    override fun canAdd() = false

    override fun onBackPressed(): Boolean {
        return true
    }

    /**
     * Returns the same instance without the cast to T.
     */
    fun getPeldefenFragment() = fragment
}
