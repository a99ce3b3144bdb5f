package cn.jalnevan.passport.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.preference.CheckBoxPreference;

import cn.jalnevan.passport.R;

import com.google.android.material.radiobutton.MaterialRadioButton;

import lIIlIIIIl.Oooooo.Sssssss_2;

public class RadioButtonPreference extends CheckBoxPreference {
    public OnItemSelectedListener listener = null;
    public int textColor;

    public RadioButtonPreference(Context context) {
        this(context, null);
    }

    public RadioButtonPreference(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.checkBoxPreferenceStyle);
    }

    public RadioButtonPreference(Context context, AttributeSet attrs,
                                 int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        F(R.layout.preference_widget_radiobutton);
    }

    @Override
    public void Ccccccc() {
        if (listener != null) listener.onItemSelected(this);
    }

    @Override
    public void Cccccccc(Sssssss_2 holder) {
        super.Cccccccc(holder);
        TextView title = holder.lIllIlII.findViewById(android.R.id.title);
        if (title != null) {
            title.setSingleLine(false);
            title.setMaxLines(3);
            title.setTextColor(textColor);
        }
        RadioButton r = (MaterialRadioButton) holder.lIllIlII.findViewById(R.id.checkbox);
        if (r != null) {
            r.setChecked(L());
        }
    }

    public void setListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public interface OnItemSelectedListener {
        void onItemSelected(RadioButtonPreference preference);
    }
}
