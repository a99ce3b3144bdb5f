package app.ui.newpass.listener;

import android.app.Dialog;
import android.text.InputType;
import android.view.View;

import cn.jalnevan.passport.R;
import cn.jalnevan.passport.fragment.newpass.NewPassAddPassFragment;
import cn.jalnevan.passport.ui.dialogs.PasswordGenerateDialog;
import cn.jalnevan.passport.widget.IconTextView;

import com.google.android.material.textfield.TextInputLayout;

public class NewPassGeneratedPasswordListener implements PasswordGenerateDialog.GenerateCallback {
    public final NewPassAddPassFragment fragment;
    public final View rootView;

    public NewPassGeneratedPasswordListener(NewPassAddPassFragment newPassAddPassFragment, View view) {
        this.fragment = newPassAddPassFragment;
        this.rootView = view;
    }

    @Override
    public void onDialogAttached(Dialog dialog) {
    }

    /**
     * Writes the generated password into the field and sets input type TYPE_CLASS_TEXT, which
     * shows it unmasked. The toggle is relabelled to hide so it matches that visible state.
     */
    @Override
    public void onPasswordCopied(String s) {
        ((TextInputLayout) this.rootView.findViewById(R.id.et_pw)).getEditText().setText(s);
        ((TextInputLayout) this.rootView.findViewById(R.id.et_pw)).getEditText().setInputType(InputType.TYPE_CLASS_TEXT);
        ((IconTextView) this.rootView.findViewById(R.id.btn_toggleVisible)).setText(R.string.hide_password);
        // Helper text marks the field as changed.
        this.fragment.et_pw.setHelperText(this.fragment.getString(R.string.updated));
    }
}
