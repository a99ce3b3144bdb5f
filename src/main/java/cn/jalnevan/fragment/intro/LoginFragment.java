/*
 * Intro slide that blocks moving forward until a master password exists, either typed twice and
 * saved, or brought in through the import dialog. Both paths end by setting loggedIn, which
 * canGoForward reports to the slide host, and by disabling the save button. The import path counts
 * only if, once the dialog is dismissed, the default shared preferences hold a non-null "password"
 * string. The typed path counts only if MainApplication.savePassword returns without throwing.
 */
package cn.jalnevan.fragment.intro;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.AppCompatButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.jalnevan.passport.MainApplication;
import cn.jalnevan.passport.R;
import cn.jalnevan.passport.SettingsActivity;

import com.heinrichreimersoftware.materialintro.app.SlideFragment;
import com.mcxiaoke.next.utils.AndroidUtils;

/**
 * 设置密码
 */
public class LoginFragment extends SlideFragment {
    private TextInputLayout repeatInput;
    private TextInputLayout passwordInput;
    private AppCompatButton setPasswordButton;

    /**
     * Starts false, so the slide cannot be passed. Only the two success paths set up in
     * onCreateView turn it true.
     */
    private boolean loggedIn = false;

    public LoginFragment() {
    }

    public static LoginFragment newInstance() {
        return new LoginFragment();
    }

    @Override
    public boolean canGoForward() {
        return loggedIn;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        final View ret = inflater.inflate(R.layout.fragment_set_password,
                container, false);
        passwordInput = (TextInputLayout) ret.findViewById(R.id.pw0);
        repeatInput = (TextInputLayout) ret.findViewById(R.id.pw1);
        setPasswordButton = (AppCompatButton) ret.findViewById(R.id.setPW);
        // The dialog can close without importing anything, so success is judged on dismiss by
        // checking for a stored password rather than being assumed.
        ret.findViewById(R.id.importDB).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                SettingsActivity.showImportDialog(getActivity(),
                        new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(getActivity());
                                if (preference.getString("password", null) != null) {
                                    loggedIn = true;
                                    // After an import, saving is locked and the clicked import
                                    // button (v itself) is relabelled so another import can still
                                    // be started.
                                    setPasswordButton.setEnabled(false);
                                    setPasswordButton.setText(R.string.imported);
                                    ((AppCompatButton) v.findViewById(R.id.importDB)).setText(
                                            R.string.reimport);
                                }
                            }
                        });
            }
        });
        setPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Errors from an earlier press are cleared first, so only the current failure is
                // shown.
                passwordInput.setErrorEnabled(false);
                passwordInput.setError("");
                repeatInput.setErrorEnabled(false);
                repeatInput.setError("");
                // Length is checked before matching. For example, "abc" gets the length error even
                // if the repeat matches, while "abcd" typed twice goes on to be saved.
                if (passwordInput.getEditText().getText().toString().length() < 4) {
                    passwordInput.setErrorEnabled(true);
                    passwordInput.setError("密码不可小于4个字符");
                } else if (passwordInput.getEditText().getText().toString().equals(repeatInput.getEditText().getText().toString())) {
                    // Any Throwable from saving leaves loggedIn false and only relabels the button
                    // with a KeyStore error, so the slide stays blocked and the button stays
                    // usable.
                    try {
                        MainApplication.savePassword(passwordInput.getEditText().getText().toString());
                        repeatInput.requestFocus();
                        AndroidUtils.hideSoftKeyboard(getActivity(), repeatInput.getEditText());
                        setPasswordButton.setEnabled(false);
                        setPasswordButton.setText("设置已保存");
                        loggedIn = true;
                    } catch (Throwable e) {
                        setPasswordButton.setText("KeyStore 错误，无法保存设置");
                    }
                } else {
                    // Reached only when the first field has at least 4 characters but the two
                    // fields differ.
                    repeatInput.setErrorEnabled(true);
                    repeatInput.setError("密码不匹配");
                }
            }
        });
        return ret;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
