/*
 * Updates a preview line as the user types. After each edit, the tv_tel_intro view inside the
 * given view shows the code_test_preview format filled with the whole current text.
 */
package cn.jalnevan.passport.fragment.main.settings

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView

import cn.jalnevan.passport.R

class CodeTestPreviewWatcher(
    private val switchListener: SecretCodeSwitchListener,
    private val view: View
) : TextWatcher {
    override fun afterTextChanged(s: Editable?) {
        val previewView = view.findViewById<TextView>(R.id.tv_tel_intro)!!
        previewView.text = String.format(
            switchListener.fragment.getString(R.string.code_test_preview),
            s.toString()
        )
    }

    /**
     * Only the finished text matters, so the per-change callbacks stay empty.
     */
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }
}
