package app.ui.newpass.listener;

import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;

import android.content.res.ColorStateList;
import android.graphics.Color;

import cn.jalnevan.passport.fragment.newpass.NewPassAddPassFragment;

import com.google.android.material.chip.Chip;

import app.util.ColorUtils;

public class NewPassChipTintUpdater implements ColorPickerDialogListener {
    public final Chip chip;

    public NewPassChipTintUpdater(NewPassAddPassFragment newPassAddPassFragment, Chip chip) {
        this.chip = chip;
    }

    @Override
    public void onColorSelected(int id, int color) {
        // Only the RGB of color is kept and its alpha is replaced: fill is 180/255 opaque, outline
        // 200/255. For example, 0xFF336699 gives fill 0xB4336699 and stroke 0xC8336699.
        this.chip.setChipBackgroundColor(ColorStateList.valueOf(Color.argb(180, Color.red(color), Color.green(color), Color.blue(color))));
        this.chip.setChipStrokeColor(ColorStateList.valueOf(Color.argb(200, Color.red(color), Color.green(color), Color.blue(color))));
        int textColor;
        // Black text on light colours, white text on dark ones
        if (!ColorUtils.isDarkColor(Color.red(color), Color.green(color), Color.blue(color))) {
            textColor = Color.BLACK;
        } else {
            textColor = Color.WHITE;
        }
        chip.setTextColor(textColor);
        // The close icon takes the same black or white as the text, so both stay readable on the
        // tinted fill.
        this.chip.setCloseIconTint(ColorStateList.valueOf(textColor));
    }

    @Override
    public void onDialogDismissed(int i) {
    }
}
