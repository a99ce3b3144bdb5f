/*
 * A checkbox preference that shows a radio-button widget and hands clicks to a listener instead of
 * toggling itself. Binding copies the preference's checked state onto the radio button and makes
 * the title multi-line in the stored color, so setTextColor and setChecked show on the next bind.
 */
package cn.jalnevan.passport.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.preference.CheckBoxPreference;

import cn.jalnevan.passport.R;

import com.google.android.material.radiobutton.MaterialRadioButton;

import androidx.preference.PreferenceViewHolder;

public class RadioButtonPreference extends CheckBoxPreference {
    public OnItemSelectedListener listener = null;
    public int textColor;

    public RadioButtonPreference(Context context) {
        this(context, null);
    }

    public RadioButtonPreference(Context context, AttributeSet attrs) {
        // Uses the platform checkbox preference style as the default, so the row looks like a
        // checkbox preference apart from its widget.
        this(context, attrs, android.R.attr.checkBoxPreferenceStyle);
    }

    public RadioButtonPreference(Context context, AttributeSet attrs,
                                 int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The layout must contain a view with id checkbox, which binding casts to
        // MaterialRadioButton.
        setWidgetLayoutResource(R.layout.preference_widget_radiobutton);
    }

    @Override
    public void onClick() {
        // super is not called, so a click never changes the checked state by itself; the listener
        // decides, and with no listener clicks do nothing.
        if (listener != null) listener.onItemSelected(this);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        TextView title = holder.itemView.findViewById(android.R.id.title);
        if (title != null) {
            title.setSingleLine(false);
            title.setMaxLines(3);
            // textColor stays 0, a fully transparent color, until setTextColor is called.
            title.setTextColor(textColor);
        }
        RadioButton r = (MaterialRadioButton) holder.itemView.findViewById(R.id.checkbox);
        if (r != null) {
            r.setChecked(isChecked());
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
