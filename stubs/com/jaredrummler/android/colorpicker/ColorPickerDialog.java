package com.jaredrummler.android.colorpicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.GridLayout;

import androidx.fragment.app.DialogFragment;

/**
 * Stand-in for jaredrummler's ColorPickerDialog (com.jaredrummler:colorpicker, not served here),
 * with the members the code calls: newBuilder().setColor/setShowAlphaSlider/setAllowCustom/create,
 * setColorPickerDialogListener, show. It shows the starting colour and the library's material
 * presets as a grid of swatches; a tap reports that colour to the listener and closes the dialog.
 * No custom (HSV) picker and no alpha slider.
 */
public class ColorPickerDialog extends DialogFragment {
    static final int[] MATERIAL_COLORS = {
            0xFFF44336, 0xFFE91E63, 0xFF9C27B0, 0xFF673AB7, 0xFF3F51B5, 0xFF2196F3, 0xFF03A9F4,
            0xFF00BCD4, 0xFF009688, 0xFF4CAF50, 0xFF8BC34A, 0xFFCDDC39, 0xFFFFEB3B, 0xFFFFC107,
            0xFFFF9800, 0xFFFF5722, 0xFF795548, 0xFF9E9E9E, 0xFF607D8B, 0xFF000000
    };

    /**
     * This stays 0, because this builder has no setDialogId, unlike the library's builder, which
     * sets the id passed back to the listener.
     */
    int dialogId;
    int color = Color.BLACK;
    /**
     * Both flags are only stored and never read. In the library, they add an alpha slider and a
     * custom picker to the dialog.
     */
    boolean showAlphaSlider;
    boolean allowCustom = true;
    ColorPickerDialogListener listener;

    public static Builder newBuilder() {
        return new Builder();
    }

    public void setColorPickerDialogListener(ColorPickerDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        GridLayout grid = new GridLayout(requireContext());
        grid.setColumnCount(5);
        int size = (int) (48 * getResources().getDisplayMetrics().density);
        int margin = size / 6;
        addSwatch(grid, color, size, margin);
        for (int preset : MATERIAL_COLORS) {
            if (preset != color) addSwatch(grid, preset, size, margin);
        }
        return new AlertDialog.Builder(requireActivity()).setView(grid).create();
    }

    private void addSwatch(GridLayout grid, int swatchColor, int size, int margin) {
        View swatch = new View(grid.getContext());
        swatch.setBackgroundColor(swatchColor);
        GridLayout.LayoutParams params = new GridLayout.LayoutParams();
        params.width = size;
        params.height = size;
        params.setMargins(margin, margin, margin, margin);
        swatch.setOnClickListener(v -> {
            if (listener != null) listener.onColorSelected(dialogId, swatchColor);
            dismiss();
        });
        grid.addView(swatch, params);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (listener != null) listener.onDialogDismissed(dialogId);
    }

    public static final class Builder {
        int dialogId;
        int color = Color.BLACK;
        boolean showAlphaSlider;
        boolean allowCustom = true;

        Builder() {
        }

        public Builder setColor(int color) {
            this.color = color;
            return this;
        }

        public Builder setShowAlphaSlider(boolean showAlphaSlider) {
            this.showAlphaSlider = showAlphaSlider;
            return this;
        }

        public Builder setAllowCustom(boolean allowCustom) {
            this.allowCustom = allowCustom;
            return this;
        }

        public ColorPickerDialog create() {
            ColorPickerDialog dialog = new ColorPickerDialog();
            dialog.dialogId = dialogId;
            dialog.color = color;
            dialog.showAlphaSlider = showAlphaSlider;
            dialog.allowCustom = allowCustom;
            return dialog;
        }
    }
}
