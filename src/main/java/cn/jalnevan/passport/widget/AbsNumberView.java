/*
 * Shows a main and a secondary number, each as six zero-padded digits, in TextViews from the
 * view_hotpview layout inflated into this LinearLayout. The constructor inflates but does not bind
 * tv and tv_secondary; AbsNumberView_ViewBinding assigns them, so the setters need that binding
 * first.
 */
package cn.jalnevan.passport.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;

import cn.jalnevan.passport.R;

public class AbsNumberView extends LinearLayout {
    @BindView(R.id.tv_detail_otp)
    public TextView tv;
    @BindView(R.id.tv_next_otp)
    public TextView tv_secondary;

    public AbsNumberView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_hotpview, this, true);
    }

    public void setNumber(int number) {
        setNumber(String.valueOf(number));
    }

    /**
     * The string is parsed as an int and padded to six digits: "4213" shows "004213", -5 shows
     * "-00005", and a value with more digits is shown in full. Text that isn't a number throws
     * NumberFormatException.
     */
    @SuppressLint("DefaultLocale")
    public void setNumber(String s) {
        tv.setText(String.format("%06d", Integer.valueOf(s)));
    }

    public void setSecondaryNumber(int number) {
        setSecondaryNumber(String.valueOf(number));
    }

    @SuppressLint("DefaultLocale")
    public void setSecondaryNumber(String s) {
        tv_secondary.setText(String.format("%06d", Integer.valueOf(s)));
    }
}
