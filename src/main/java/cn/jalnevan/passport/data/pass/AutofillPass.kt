/*
 * Models a saved autofill entry tied to an app package and draws it as a row in PasswordAdapter's
 * list. bindView wires the row's button to launch the stored package, shows an alphabetical
 * section header only where the first letter of sort changes, and fills the name and an animated
 * description line. The description text comes from getDescription, which puts packageName into a
 * localized template. Errors are recorded with addError and shown through adapter.showError.
 */
package cn.jalnevan.passport.data.pass

import android.content.Intent
import android.graphics.Color
import android.support.v7.widget.AppCompatTextView
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import cn.jalnevan.passport.PassportApp
import cn.jalnevan.passport.R
import cn.jalnevan.passport.adapter.PasswordAdapter
import cn.jalnevan.passport.base.showcase.BasePass
import cn.jalnevan.passport.ui.activities.PassportActivity
import cn.jalnevan.passport.utils.AppUtils
import cn.jalnevan.passport.widget.EvaporateTextView

class AutofillPass : BasePass() {
    /**
     * Package whose launch intent the row button asks PackageManager for; it is also the only
     * argument given to the description template.
     */
    var packageName: String? = null
    var fillData: String? = null

    override fun getType() = PassportType.AUTOFILL

    override fun getDescription(): String {
        return String.format(PassportApp.getApplication().getString(R.string.autofill_for), packageName)
    }

    override fun descriptionTogglable() = false

    override fun getDescriptionHide(): String {
        TODO("not implemented")
    }

    override fun onDetail(ctx: PassportActivity<*, *>?, snakeView: View?, adapterToken: PasswordAdapter?) {
    }

    override fun runOnAUTOFILL() {

    }

    override fun bindView(holder: PasswordAdapter.ViewHolder, position: Int, adapter: PasswordAdapter, lastPass: BasePass?): View {
        val button = holder.itemView.findViewById<ImageButton>(R.id.cardButton)
        button.setImageResource(R.drawable.ic_open_in_new_black_24dp)
        button.setOnClickListener {
            // A pass already in error shows its error instead of trying to launch anything.
            if (ifError()) {
                adapter.showError(this)
                return@setOnClickListener
            }
            try {
                val context = holder.itemView.context
                val packageManager = context.packageManager
                val intent = packageManager.getLaunchIntentForPackage(packageName)
                // The intent is started from the application context rather than an activity, and
                // Android requires FLAG_ACTIVITY_NEW_TASK for that.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // The static PassportActivity.canlock is cleared just before the other app is
                // started.
                PassportActivity.canlock = false
                PassportApp.getApplication().startActivity(intent)
            } catch (e: Exception) {
                // This also catches the case where no launch intent exists, because the null
                // result fails at addFlags; the error is stored on the pass and then shown.
                addError(e)
                adapter.showError(this)
            }

            // Runs after either a launch or a caught failure, but not after the early return for
            // an existing error.
            AppUtils.checkRate(adapter.activity, false)
        }

        val tvAlphabetical = holder.itemView.findViewById<AppCompatTextView>(R.id.tv_char)

        // The sort header is only shown when the first letter changes from the previous item
        if ((position != 0 && !(lastPass!!.sort[0] != sort[0]))) {
            // Example: previous sort "Apple" and this sort "Avocado" both start with 'A', so the
            // header is hidden; "Banana" after "Apple" shows 'B'. At position 0 the header is
            // always shown and lastPass is not read.
            holder.itemView.findViewById<View>(R.id.rl_sort).visibility = View.GONE
        } else {
            holder.itemView.findViewById<View>(R.id.rl_sort).visibility = View.VISIBLE
            tvAlphabetical.text = sort[0].toString()
        }

        val textview = holder.itemView.findViewById<TextView>(R.id.cardTextView)
        textview.text = name
        val textview2 = holder.itemView.findViewById<EvaporateTextView>(R.id.cardTextView2)
        // Rows in error get fixed red text; other rows get the description in the secondary text
        // color.
        if (ifError()) {
            textview2.setTextColor(Color.RED)
            textview2.animateText("无法解密此项，点击查看详细信息")
        } else {
            textview2.setTextColor(adapter.activity.getColor(R.color.mi_text_color_secondary_light))
            textview2.animateText(this.description)
        }
        return holder.itemView
    }
}
