package cn.jalnevan.passport.preference

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.preference.Preference
import cn.jalnevan.passport.R
import lIIlIIIIl.Oooooo.Sssssss_2

class PassportAboutPreference @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : Preference(ctx, attrs, defStyle) {

    override fun Cccccccc(holder: Sssssss_2?) {
        super.Cccccccc(holder)
        // holder!! throws if the holder is null.
        val view = holder!!.Zzzzzzzzz(R.id.tv_pref_footer) as TextView
        // Fills the two placeholders of passport_about with "3.2#18" and 170.
        view.text = String.format(holder.lIllIlII.context.getString(R.string.passport_about), "3.2#18", 170)
    }
}
