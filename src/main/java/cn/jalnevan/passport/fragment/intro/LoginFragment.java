/*
 * Sets up the first-run master-password screen. When both fields match and hold at least four
 * characters, it deletes any existing password database, saves the processed passphrase and hands
 * it to the app's key holder, then shows a warning dialog whose dismissal finishes the host
 * activity. A separate button lets the user pick a database file, which is forwarded to
 * ImportActivity. A third button opens the sync app's flow when one is present, and otherwise a
 * web page.
 */
package cn.jalnevan.passport.fragment.intro;

import com.mcxiaoke.next.utils.AndroidUtils;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import cn.jalnevan.passport.PassportApp;
import cn.jalnevan.passport.R;
import cn.jalnevan.passport.db.PassportDatabaseWrapper;
import cn.jalnevan.passport.ui.activities.PassportActivity;
import cn.jalnevan.passport.ui.activities.api.ImportActivity;

import com.google.android.material.textfield.TextInputLayout;

import java.io.File;

public class LoginFragment extends Fragment {

    @BindView(R.id.pw0)
    public TextInputLayout pw0;
    @BindView(R.id.pw1)
    public TextInputLayout pw1;
    @BindView(R.id.pwSet)
    public AppCompatButton pwSet;
    @BindView(R.id.btn_peldefen)
    public Button btn_peldefen;
    @BindView(R.id.tv_tip)
    public TextView tv_tip;

    /**
     * Handles only request code 0, the code used by the import button's document picker. A
     * cancelled pick or a result without a Uri is ignored. The chosen Uri is passed on unchanged
     * as the Intent data for ImportActivity.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0 && data != null && data.getData() != null) {
            Intent intent = new Intent(getActivity(), ImportActivity.class);
            intent.setData(data.getData());
            startActivity(intent);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_set_password, container, false);
        ButterKnife.bind(this, view);
        view.findViewById(R.id.importDB).setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.setType("*/*");
            startActivityForResult(intent, 0);
        });

        pwSet.setOnClickListener(v -> {
            // Clears both errors first, so a message from an earlier attempt does not remain after
            // this check.
            pw0.setError(null);
            pw1.setError(null);
            // The length is checked before equality, so a short password is reported on the first
            // field even when both fields match.
            if (4 > pw0.getEditText().getText().toString().length()) {
                pw0.setError("密码不可小于4个字符");
                return;
            }
            if (pw0.getEditText().getText().toString().equals(pw1.getEditText().getText().toString())) {
                try {
                    // Start over with an empty database
                    File file = getContext().getDatabasePath("passwords.v3");
                    // mkdirs ensures the database directory exists on a fresh install. delete then
                    // removes any old file, so the new key never meets data written under a
                    // previous one.
                    file.getParentFile().mkdirs();
                    file.delete();

                    // The passphrase is saved, then handed to the key holder, which creates the store with it.
                    String key = new String(PassportDatabaseWrapper.encryptPassphrase((pw0.getEditText().getText().toString())));
                    PassportApp.savePassword(key);
                    PassportApp.getKeyHolder().setKey(key);
                    pw1.clearFocus();
                    if (getActivity() != null) {
                        AndroidUtils.hideSoftKeyboard(getActivity(), pw1.getEditText());
                    }
                    // Disabling the button stops a second tap from wiping and re-keying the store
                    // again.
                    pwSet.setEnabled(false);
                    pwSet.setText("设置已保存");
                    pwSet.setTextColor(Color.parseColor("#5A5A5A"));
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("请用尽一切办法保护您的主密码");
                    builder.setCancelable(false);
                    builder.setMessage("请牢记此密码，忘记即意味着您无法再访问 Passport 中存储的任何数据。");
                    // With a null listener the positive button simply dismisses the dialog. That
                    // fires the dismiss listener, which finishes the activity.
                    builder.setPositiveButton("好的👌", null);
                    builder.setNegativeButton("我恐怕记不住", null);
                    builder.setOnDismissListener(dialog -> getActivity().finish());
                    AlertDialog dialog = builder.show();
                    // This listener can only be replaced after show(), because getButton returns
                    // the button only once the dialog exists. Replacing it keeps the dialog from
                    // dismissing, so the activity is not finished and an uninstall request for
                    // this package is started instead.
                    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(v1 -> {
                        Toast.makeText(getContext(), ".....告辞", Toast.LENGTH_LONG).show();
                        getActivity().startActivity(new Intent(Intent.ACTION_UNINSTALL_PACKAGE, Uri.parse("package:" + getContext().getPackageName())));
                    });
                } catch (Throwable t) {
                    // Any failure in the steps above shows the error text on the button. If the
                    // failure comes before the button is disabled, the user can try again.
                    pwSet.setText(R.string.login_keystore_error);
                }
            } else {
                pw1.setError(getString(R.string.passwords_not_same));
            }
        });
        // hasSyncApp decides both the button label here and what a click does below.
        if (((PassportApp) getActivity().getApplication()).hasSyncApp) {
            btn_peldefen.setText("导入密码");
        }
        btn_peldefen.setOnClickListener(v -> {
            if (((PassportApp) getActivity().getApplication()).hasSyncApp) {
                PassportActivity.startPeldefenActivity(getActivity());
            } else {
                try {
                    startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://apps.vendor.example/peldefen/")));
                } catch (Exception e) {
                    Toast.makeText(getActivity(), "找不到浏览器", Toast.LENGTH_LONG).show();
                }
            }
        });
        return view;
    }
}
