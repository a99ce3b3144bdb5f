package com.jaredrummler.android.colorpicker;

/**
 * Stand-in for the listener of jaredrummler's ColorPicker (com.jaredrummler:colorpicker, not served
 * here): told the picked colour, and told when the dialog goes away.
 */
public interface ColorPickerDialogListener {
    void onColorSelected(int dialogId, int color);

    void onDialogDismissed(int dialogId);
}
