/*
 * Builds and shows a dialog offering one generated password, with a seek bar for its length and
 * check boxes for extra character groups. prepareNewPassword rebuilds all of the content on this
 * same builder, generates the password and wires the buttons. show then creates the visible dialog
 * and keeps it in alertDialog. Lifting the finger from the seek bar or pressing regenerate runs
 * both again, so the builder is reused while each visible dialog is replaced.
 */
package cn.jalnevan.app;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import cn.jalnevan.passport.R;
import cn.jalnevan.utils.PasswordGenerator;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

public class PasswordGenerateDialog extends AlertDialog.Builder {
    private static final String PWD_CHAR_TABLE_DEFAULT = "01234567890123456789";//默认必选
    private static final String PWD_CHAR_TABLE_BIG = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";//可选
    private static final String PWD_CHAR_TABLE_LETTER = "abcdefghijklmnopqrstuvwxyz";//可选
    private static final String PWD_CHAR_TABLE_SYMBOL = "~!@#$%^&*?,.[]{}()+=_-";//可选
    /**
     * Replaced on every rebuild; the old box's checked state is read first so the user's choice
     * carries over.
     */
    private CheckBox cb_big, cb_letter, cb_sym;
    private int length = 10;//密码长度
    private Context ctx;
    private View snackbarView;
    private AlertDialog alertDialog;
    /**
     * Set only by the themed constructor; it makes show open the dialog as a system alert window.
     */
    private boolean systemAlert = false;

    public PasswordGenerateDialog(Context context, View view) {
        super(context);
        ctx = context;
        snackbarView = view;
        prepareNewPassword();
    }

    public PasswordGenerateDialog(Context context, View view, int themeResId) {
        super(context, themeResId);
        ctx = context;
        snackbarView = view;
        systemAlert = true;
        prepareNewPassword();
    }

    private CheckBox getCheckBox(String str, boolean pretick, CompoundButton.OnCheckedChangeListener ocl) {
        CheckBox cb = new CheckBox(ctx);
        cb.setText(str);
        cb.setChecked(pretick);
        if (ocl != null) cb.setOnCheckedChangeListener(ocl);
        return cb;
    }

    /**
     * Digits are always included and each flag appends one group. With only use_big set the table
     * is 20 digits plus 26 capitals, 46 characters; with all three set it holds 94.
     */
    private String getTable(boolean use_big, boolean use_letter, boolean use_symbol) {
        StringBuilder sb = new StringBuilder();
        sb.append(PWD_CHAR_TABLE_DEFAULT);
        if (use_big)
            sb.append(PWD_CHAR_TABLE_BIG);
        if (use_letter)
            sb.append(PWD_CHAR_TABLE_LETTER);
        if (use_symbol)
            sb.append(PWD_CHAR_TABLE_SYMBOL);
        return sb.toString();
    }

    /**
     * Prepare a new password to be generated.
     */
    private void prepareNewPassword() {
        // On the first build the fields are null, so every box starts ticked; later builds copy
        // the previous box's state.
        cb_big = getCheckBox(getContext().getString(R.string.use_capital_letters), cb_big == null || cb_big.isChecked(), null);
        cb_letter = getCheckBox(getContext().getString(R.string.use_letters), cb_letter == null || cb_letter.isChecked(), null);
        cb_sym = getCheckBox(getContext().getString(R.string.use_symbols), cb_sym == null || cb_sym.isChecked(), null);
        // The seek bar starts at the stored length, 10 by default, and offers values from 4 to 20.
        final DiscreteSeekBar seekBar = (DiscreteSeekBar) LayoutInflater.from(ctx).inflate(R.layout.view_fixed_discrete_seekbar, null);
        seekBar.setProgress(length);
        seekBar.setMin(4);
        seekBar.setMax(20);
        seekBar.setIndicatorPopupEnabled(true);
        // When the finger lifts, the open dialog is replaced by one built for the new length.
        // Returning false leaves the touch to the seek bar itself. Before the first show,
        // alertDialog is null and nothing happens.
        seekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP && alertDialog != null) {
                    alertDialog.dismiss();
                    length = seekBar.getProgress();
                    prepareNewPassword();
                    show();
                }
                return false;
            }
        });
        LinearLayout layout = new LinearLayout(ctx);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(20, 30, 20, 20);
        layout.addView(seekBar); //设定密码位数
        layout.addView(cb_big); //允许大写字母
        layout.addView(cb_letter); //允许小写字母
        layout.addView(cb_sym); //允许特殊字符
        // One password is made per build from the seek bar value and the box states. This final
        // copy is both the shown message and what the copy button puts on the clipboard, so the
        // two always match.
        final String password = (new PasswordGenerator()).generatePassword(seekBar.getProgress(), getTable(cb_big.isChecked(), cb_letter.isChecked(), cb_sym.isChecked()));
        setTitle(R.string.generated_password);
        setMessage(password);
        setPositiveButton(R.string.done_copy, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ClipboardManager cm = ((ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE));
                // Stores the text as a plain-text clip with a null label, then confirms on the
                // view given to the constructor.
                cm.setPrimaryClip(ClipData.newPlainText(null, password));
                Snackbar.make(snackbarView, "已复制到剪切板", Snackbar.LENGTH_LONG).show();
            }
        });
        setView(layout);
        // A null listener means this button only closes the dialog.
        setNeutralButton(R.string.cancel, null);
        setNegativeButton(R.string.regenerate, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Clicking a button closes the current dialog, so this only builds a fresh
                // password with the same length and box states and opens a new dialog.
                prepareNewPassword();
                show();
            }
        });
    }

    @Override
    public AlertDialog show() {
        if (systemAlert) {
            // The window type is set on the created dialog before it is shown, so creating and
            // showing are split instead of calling super.show.
            alertDialog = super.create();
            alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            alertDialog.show();
            return alertDialog;
        } else {
            return (alertDialog = super.show());
        }
    }
}
