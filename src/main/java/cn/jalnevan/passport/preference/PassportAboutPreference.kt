/*
 * Shows an about footer: after the standard binding, the footer TextView's text is the
 * passport_about string formatted with a fixed String and Int.
 */
package cn.jalnevan.passport.preference

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.preference.Preference
import cn.jalnevan.passport.R
import androidx.preference.PreferenceViewHolder

class PassportAboutPreference @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : Preference(ctx, attrs, defStyle) {

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        // The cast fails if the bound layout has no view with this id.
        val view = holder.findViewById(R.id.tv_pref_footer) as TextView
        view.text = String.format(holder.itemView.context.getString(R.string.passport_about), "3.2#18", 170)
    }
}
