/*
 * Text view that centres its text and draws it at size 20 in the bundled fontawesome font, so
 * characters set as its text show as icons.
 */
package cn.jalnevan.passport.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.res.ResourcesCompat;

import cn.jalnevan.passport.R;

public class IconTextView extends AppCompatTextView {
    public IconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyStyle();
    }

    public final void applyStyle() {
        setGravity(Gravity.CENTER);
        setTypeface(ResourcesCompat.getFont(getContext(), R.font.fontawesome));
        setTextSize(20);
    }
}
