/*
 * Base controller tied to a PassportActivity. fragment and fragmentL pass this controller to the
 * activity along with the fragment, so the activity can tell which controller placed it.
 * Subclasses supply loading, the current fragment, the add action, back handling and result
 * handling.
 */
package cn.jalnevan.passport.controller

import android.content.Intent
import android.support.v4.app.Fragment

import cn.jalnevan.passport.base.fragment.IBaseFragment
import cn.jalnevan.passport.base.fragment.IBaseLeftFragment
import cn.jalnevan.passport.ui.activities.PassportActivity

abstract class IViewController<T, V>(val ctx: PassportActivity<T, V>) where T : Fragment, T : IBaseFragment, V : Fragment, V : IBaseFragment, V : IBaseLeftFragment {
    abstract fun viewDidLoad()
    open fun fragment(fragment: T) {
        ctx.fragment(this, fragment)
    }

    open fun fragmentL(fragment: V, anim: Int) {
        ctx.fragmentL(this, fragment, anim)
    }

    abstract fun getFragment(): T?
    abstract fun add()
    abstract fun canAdd(): Boolean
    abstract fun onBackPressed(): Boolean
    abstract fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)

}
