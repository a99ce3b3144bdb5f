/*
 * Edit field based on MaterialEditText. Its onKeyPreIme override hands every key to the parent
 * class unchanged, so the field behaves exactly like MaterialEditText.
 */
package cn.jalnevan.passport.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import com.rengwuxian.materialedittext.MaterialEditText;

public class KeyPreImeEditText extends MaterialEditText {
    public KeyPreImeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KeyPreImeEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        return super.onKeyPreIme(keyCode, event);
    }
}
