/*
 * Shows a dialog that builds a random password from the options set in its controls, animates it
 * into view and rates its strength on a progress bar. onCreateDialog supplies the layout. onStart
 * binds the views through ButterKnife, wires one ControlListener to every control, produces a
 * first password and passes the dialog to the callback. Each control change leads to
 * regeneratePassword, which reads all the controls, asks PasswordGenerator for a password and
 * hands it to updateStrength. The done button copies the text and dismisses; onDestroyView then
 * unbinds the views, so an animation that outlives them must tolerate null fields.
 */
package cn.jalnevan.passport.ui.dialogs;

import android.animation.ObjectAnimator;
import androidx.appcompat.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.Keep;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import cn.jalnevan.passport.R;
import cn.jalnevan.passport.widget.EvaporateTextView;

import com.google.android.material.slider.Slider;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;

import app.util.PasswordGenerator;

/**
 * 密码生成器对话框
 */
public class PasswordGenerateDialog extends DialogFragment {
    @BindView(R.id.cb_captive)
    public CheckBox cb_captive;
    @BindView(R.id.cb_number)
    public CheckBox cb_number;
    @BindView(R.id.cb_symbol)
    public CheckBox cb_symbol;
    @BindView(R.id.btn_refresh)
    public ImageButton btn_refresh;
    @BindView(R.id.tv_generated)
    public EvaporateTextView tv_generated;
    @BindView(R.id.pb_password_safe)
    public ProgressBar pb_password_safe;
    @BindView(R.id.sb_seekbar)
    public Slider sb_seekbar;
    @BindView(R.id.et_custom)
    public TextInputLayout et_custom;
    /**
     * Returned by ButterKnife.bind in onStart; unbind clears the bound fields and may only be
     * called once for that binding.
     */
    public Unbinder unbinder;
    public GenerateCallback callback;
    /**
     * Optional view that the "copied" Snackbar attaches to; it is cleared in onDestroyView so the
     * dialog drops its reference to the host's view.
     */
    public View shareView;

    @Override
    public void onStart() {
        super.onStart();
        // super.onStart() has already shown the dialog, so the layout from onCreateDialog is in
        // place when the fields are looked up by id.
        unbinder = ButterKnife.bind(this, requireDialog());
        setupListeners();
        // Reads the bound controls, so it has to follow the bind call.
        regeneratePassword();
        // The callback receives the dialog only after the first password is on screen.
        if (callback != null) {
            callback.onDialogAttached(getDialog());
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireActivity())
                .setView(R.layout.dialog_generate_password)
                .setCancelable(true)
                .create();
    }

    /**
     * One ControlListener instance serves the three checkboxes, the refresh button, the custom
     * text field and the slider, and every one of those paths ends in regeneratePassword.
     */
    public final void setupListeners() {
        ControlListener controlListener = new ControlListener();
        cb_captive.setOnCheckedChangeListener(controlListener);
        cb_number.setOnCheckedChangeListener(controlListener);
        cb_symbol.setOnCheckedChangeListener(controlListener);
        btn_refresh.setOnClickListener(controlListener);
        et_custom.getEditText().addTextChangedListener(controlListener);
        sb_seekbar.addOnSliderTouchListener(controlListener);
        // Copies the shown text, confirms on shareView when set (else a Toast), reports to the
        // callback, then dismisses the dialog.
        requireDialog().findViewById(R.id.btn_done).setOnClickListener((v) -> {
            ClipboardManager cm = (ClipboardManager) requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clipData = ClipData.newPlainText(null, tv_generated.getText().toString());
            cm.setPrimaryClip(clipData);
            if (shareView != null) {
                Snackbar.make(shareView, R.string.copied, Snackbar.LENGTH_LONG).show();
            } else {
                Toast.makeText(getContext(), R.string.copied, Toast.LENGTH_LONG).show();
            }
            if (callback != null) {
                callback.onPasswordCopied(tv_generated.getText().toString());
            }
            dismiss();
        });
    }

    /**
     * Maps the strength score to a color: below 2 is the error color, 2 or 3 the warning color, 4
     * and above the primary color. It animates the bar's tint from its current color and its
     * progress to strength × 20. A score of 3 turns the bar the warning color and moves it to 60,
     * and a score of 5 moves it to 100.
     */
    public final void updateStrength(String password) {
        int strength = PasswordGenerator.passwordStrength(password);
        int colorTarget;
        if (strength < 2) {
            colorTarget = requireContext().getColor(R.color.color_error);
        } else if (strength < 4) {
            colorTarget = requireContext().getColor(R.color.color_warning);
        } else {
            colorTarget = requireContext().getColor(R.color.color_primary);
        }
        int colorCurrent;
        ColorStateList colorStateList = pb_password_safe.getProgressTintList();
        // With no tint set yet, the color animation starts from the primary color.
        colorCurrent = colorStateList != null ? colorStateList.getDefaultColor() : requireContext()
                .getColor(R.color.color_primary);
        // The property names "ProgressColor" and "Progress" refer to the setProgressColor and
        // setProgress setters below. ofArgb blends each color channel rather than interpolating
        // the raw ints.
        ObjectAnimator animator = ObjectAnimator.ofArgb(this, "ProgressColor",
                new int[]{colorCurrent, colorTarget});
        animator.start();
        ObjectAnimator.ofInt(this, "Progress", pb_password_safe.getProgress(), strength * 20).start();
    }

    /**
     * An animation can still be running after onDestroyView() has unbound the views, so a null bar is skipped.
     */
    @Keep
    private void setProgress(int progress) {
        if (pb_password_safe != null) {
            pb_password_safe.setProgress(progress);
        }
    }

    /**
     * Replaces the whole tint list with one color, which updateStrength later reads back through
     * getDefaultColor as its starting color.
     */
    @Keep
    private void setProgressColor(int color) {
        if (pb_password_safe != null) {
            pb_password_safe.setProgressTintList(ColorStateList.valueOf(color));
        }
    }

    public void setCallback(GenerateCallback callback) {
        this.callback = callback;
    }

    public void setShareView(View view) {
        this.shareView = view;
    }

    /**
     * Builds a fresh options object from every control on each call, so no earlier choice carries
     * over. The slider's float value is truncated, so 15.0 gives length 15, and any text in the
     * custom field is passed along as its characters.
     */
    public void regeneratePassword() {
        PasswordGenerator.PasswordOptions options = new PasswordGenerator.PasswordOptions();
        options.setUpperCase(cb_captive.isChecked());
        options.setDigits(cb_number.isChecked());
        options.setSymbols(cb_symbol.isChecked());
        options.setLength((int) sb_seekbar.getValue());
        options.setCustomChars(et_custom.getEditText().getText().toString().toCharArray());
        PasswordGenerator generator = new PasswordGenerator();
        String password = generator.generate(options);
        tv_generated.animateText(password);
        updateStrength(password);
    }

    /**
     * Forwards the dismiss to the host activity when it implements
     * DialogInterface.OnDismissListener, so the activity hears of it whether the dialog was
     * cancelled or closed by the done button.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        FragmentActivity activity = getActivity();
        if (activity instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener) activity).onDismiss(dialog);
        }
    }

    @Override
    public void onDestroyView() {
        // After unbind, every bound view field is null, and a second unbind on the same binding
        // throws IllegalStateException.
        super.onDestroyView();
        shareView = null;
        unbinder.unbind();
    }

    /**
     * onDialogAttached is called at the end of each onStart; onPasswordCopied receives the copied
     * text just before dismiss.
     */
    public interface GenerateCallback {
        void onDialogAttached(Dialog dialog);

        void onPasswordCopied(String password);
    }

    /**
     * Only afterTextChanged, slider release, checkbox changes and clicks do any work; the
     * remaining interface methods are empty.
     */
    public class ControlListener implements Slider.OnSliderTouchListener, TextWatcher,
            CompoundButton.OnCheckedChangeListener, View.OnClickListener {

        public void afterTextChanged(Editable s) {
            regeneratePassword();
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        /**
         * Regenerating only when the touch is released avoids producing a new password for every
         * step during a drag.
         */
        @Override
        public void onStopTrackingTouch(Slider slider) {
            onSliderChangeStop(slider);
        }

        public void onSliderChangeStart(Slider slider) {
        }

        public void onSliderChangeStop(Slider slider) {
            regeneratePassword();
        }

        @Override
        public void onStartTrackingTouch(Slider slider) {
            onSliderChangeStart(slider);
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        /**
         * While the custom field holds text, checkbox changes do not regenerate at once; their new
         * state is read on the next regeneration triggered by another control.
         */
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (et_custom.getEditText().getText().toString().length() == 0) {
                regeneratePassword();
            }
        }

        public void onClick(View v) {
            regeneratePassword();
        }
    }
}
