/*
 * Extends the MaterialEditText field only to see key events before the input method does. It logs
 * when the back key arrives, then passes every key on to the default handling unchanged.
 */
package cn.jalnevan.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;

import com.rengwuxian.materialedittext.MaterialEditText;

public class KeyPreImeEditText extends MaterialEditText {

	public KeyPreImeEditText(Context context) {
		super(context);
	}

	public KeyPreImeEditText(Context context, AttributeSet attrs){
		super(context, attrs);
	}
	
	public KeyPreImeEditText(Context context, AttributeSet attrs, int defStyleAttr){
		super(context, attrs, defStyleAttr);
	}
	
	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Log.e("keyboard","onKeyPreIme we got back");
		}
		return super.onKeyPreIme(keyCode, event);
	}
	
}
