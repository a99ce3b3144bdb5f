package app.ui.newpass.listener;

import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;

import android.content.res.ColorStateList;
import android.graphics.Color;

import cn.jalnevan.passport.fragment.newpass.OAuthPassAddPassFragment;

import com.google.android.material.chip.Chip;

import app.util.ColorUtils;

public class OAuthChipTintUpdater implements ColorPickerDialogListener {
    public final Chip chip;

    public OAuthChipTintUpdater(OAuthPassAddPassFragment oAuthPassAddPassFragment, Chip chip) {
        this.chip = chip;
    }

    @Override
    public void onColorSelected(int id, int i) {
        // Only the RGB of i is kept and its alpha is replaced: fill is 180/255 opaque, outline
        // 200/255. For example, 0xFF336699 gives fill 0xB4336699 and stroke 0xC8336699.
        this.chip.setChipBackgroundColor(ColorStateList.valueOf(Color.argb(180, Color.red(i), Color.green(i), Color.blue(i))));
        this.chip.setChipStrokeColor(ColorStateList.valueOf(Color.argb(200, Color.red(i), Color.green(i), Color.blue(i))));
        Chip chip = this.chip;
        int i2;
        // Black text on light colours, white text on dark ones
        if (!ColorUtils.isDarkColor(Color.red(i), Color.green(i), Color.blue(i))) {
            i2 = Color.BLACK;
        } else {
            i2 = Color.WHITE;
        }
        chip.setTextColor(i2);
        // The close icon takes the same black or white as the text, so both stay readable on the
        // tinted fill.
        this.chip.setCloseIconTint(ColorStateList.valueOf(i2));
    }

    @Override
    public void onDialogDismissed(int i) {
    }
}
