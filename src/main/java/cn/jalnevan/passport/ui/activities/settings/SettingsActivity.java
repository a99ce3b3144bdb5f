/*
 * Builds the settings screen from R.xml.pref_general and wires each entry to its action:
 * companion-app status, a secret code that switches a component on or off, storage permission,
 * fingerprint availability, password change with stored rows rewritten, database import and
 * export, device-admin protection, log clearing, donation, uninstall and a full data wipe.
 * onCreate loads the preference tree, fetches the DevicePolicyManager and the "anti" switch, and
 * registers a listener that sets result 1 on any shared preference change. It then calls
 * setupPreferences, which reads those fields. onActivityResult brings the admin switch back in
 * line with the real admin state. onResume recreates the activity when the companion app's
 * installed flag changes.
 */
package cn.jalnevan.passport.ui.activities.settings;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jalnevan.passport.PassportApp;
import cn.jalnevan.passport.R;
import cn.jalnevan.passport.base.activity.AppCompatPreferenceActivity;
import cn.jalnevan.passport.db.PassportDatabase;
import cn.jalnevan.passport.io.FileUtils;
import cn.jalnevan.passport.io.utils.FileCopier;
import cn.jalnevan.passport.io.utils.FileSizeFormatter;
import cn.jalnevan.passport.receivers.DeviceAdminReceiver;
import cn.jalnevan.passport.services.PeldefenService;
import cn.jalnevan.passport.ui.activities.PassportActivity;
import cn.jalnevan.passport.utils.AppUtils;
import cn.jalnevan.passport.utils.FingerprintUtils;
import cn.jalnevan.passport.utils.PermissionUtils;

import com.mcxiaoke.next.utils.c;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingsActivity extends AppCompatPreferenceActivity {
    /**
     * Switch keyed "anti". Its checked state follows whether DeviceAdminReceiver is an active
     * admin. It is read again at setup and when the admin request returns, and it is unchecked on
     * deactivation or uninstall.
     */
    SwitchPreference antiPreference;
    /**
     * Assigned in onCreate before setupPreferences runs, which reads it both during setup and
     * later inside the admin and uninstall click listeners.
     */
    DevicePolicyManager devicePolicyManager;
    /**
     * Default SharedPreferences, assigned in onCreate before setupPreferences. The secret-code
     * listeners write and remove "secret_code" through it when clicked.
     */
    SharedPreferences prefs;
    /**
     * Kept in a field because SharedPreferences holds registered listeners weakly. The same
     * instance is also needed to unregister in onDestroy.
     */
    PreferenceChangeListener preferenceListener;
    /**
     * Starts true and becomes false only when the password table has at least one row at setup.
     * Change-password uses it to choose between a direct save and the background rewrite of stored
     * rows.
     */
    boolean passwordsEmpty = true;

    /**
     * Set up the {@link ActionBar}, if one is available.
     */
    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Called once per activity instance from onCreate. It reads the row count, the backup
     * directory listing, the log file and the admin state at that moment. Summaries and enabled
     * flags keep those values until the activity is recreated.
     */
    private void setupPreferences() {
        // Runtime permissions and the overlay settings action exist from API 23 (M), so below it
        // both entries are disabled. On M or later, the overlay entry is disabled when
        // PermissionUtils.isActionAvailable returns false for that action.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            findPreference("requirePermission").setEnabled(false);
            findPreference("manage_overlay").setEnabled(false);
        } else if (!PermissionUtils.isActionAvailable(this, Settings.ACTION_MANAGE_OVERLAY_PERMISSION)) {
            findPreference("manage_overlay").setEnabled(false);
        }

        Preference peldefenPref = findPreference("peldefen");
        // With peldefenInstalled and an account, backup and restore are enabled. Installed without
        // an account only shows a warning. Not installed removes the whole peldefen screen.
        if (PassportApp.getInstance().peldefenInstalled) {
            if (PassportApp.peldefenAccount != null) {
                @SuppressWarnings("deprecation") Drawable drawable = getDrawable(R.drawable.ic_verified_user_black_24dp);
                // The drawable is tinted in place with the secondary color to mark a signed-in
                // account. The else branch tints its announcement icon with the error color the
                // same way.
                drawable.setTint(getColor(R.color.color_secondary));
                peldefenPref.setIcon(drawable);
                peldefenPref.setTitle(PassportApp.peldefenAccount.getAccountName());
                peldefenPref.setSummary("有效 Peldefen 账户已登入\n订阅有效直到 | " + PassportApp.peldefenAccount.getExpiryDate() + "\n\n轻触以查看详细信息");

                findPreference("peldefen_backup").setEnabled(true);
                findPreference("peldefen_restore").setEnabled(true);

                findPreference("peldefen_backup").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Backup is handed to PeldefenService through its action string; restore
                        // opens the companion app's main activity by explicit class name.
                        Intent intent = new Intent(SettingsActivity.this, PeldefenService.class);
                        intent.setAction("cn.jalnevan.passport.action.backup");
                        startService(intent);
                        return false;
                    }
                });
                findPreference("peldefen_restore").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Intent intent = new Intent();
                        intent.setClassName("cn.jalnevan.peldefen", "cn.jalnevan.peldefen.activities.MainActivity");
                        startActivity(intent);
                        return false;
                    }
                });
            } else {
                Drawable drawable = getDrawable(R.drawable.ic_announcement_black_24dp);
                drawable.setTint(getColor(R.color.color_error));
                peldefenPref.setIcon(drawable);
                peldefenPref.setTitle("Peldefen 已安装");
                peldefenPref.setSummary("但是目前 Peldefen 没有获取到信息，可能是正在登录或需要进一步操作。\n\n轻触以查看详细信息");
            }
        } else {
            PreferenceCategory peldefenCategory = (PreferenceCategory) findPreference("peldefen_category");
            peldefenCategory.removePreference(findPreference("peldefen_screen"));
        }

        // Set in every case. An installed companion app is opened by explicit class name, the same
        // way the restore entry does it. Otherwise a dialog offers Install and policy buttons that
        // open web pages, plus Cancel.
        peldefenPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (PassportApp.getInstance().peldefenInstalled) {
                    Intent intent = new Intent();
                    intent.setClassName("cn.jalnevan.peldefen", "cn.jalnevan.peldefen.activities.MainActivity");
                    startActivity(intent);
                } else {
                    new AlertDialog.Builder(SettingsActivity.this)
                            .setTitle(R.string.peldefen_not_found)
                            .setMessage(R.string.peldefen_not_found_summary)
                            .setPositiveButton(R.string.install, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // If no activity can open the page, the exception is swallowed
                                    // and the dialog just closes.
                                    try {
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        intent.setData(Uri.parse("https://passport.vendor.example/peldefen/"));
                                        startActivity(intent);
                                    } catch (Exception e) {
                                    }
                                }
                            })
                            .setNegativeButton(R.string.cancel, null)
                            .setNeutralButton(R.string.user_policy, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse("https://client.vendor.example/policy.pdf"));
                                    startActivity(intent);
                                }
                            })
                            .show();
                }
                return false;
            }
        });

        ((SwitchPreference) findPreference("use_secret_code")).setChecked(PreferenceManager.getDefaultSharedPreferences(this).getString("secret_code", null) != null);

        // The switch was checked just above only if "secret_code" is stored. For Preference click
        // listeners the switch has already toggled by the time this runs, so unchecked here means
        // the user just turned it off: the code is removed and VerifyActivityEntry is enabled
        // again. Checked means a code must be entered first.
        findPreference("use_secret_code").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                if (!((SwitchPreference) findPreference("use_secret_code")).isChecked()) {
                    prefs.edit().remove("secret_code").apply();
                    getPackageManager().setComponentEnabledSetting(new ComponentName("cn.jalnevan.passport", "cn.jalnevan.passport.VerifyActivityEntry"), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                } else {
                    @SuppressLint("InflateParams") final View view = getLayoutInflater().inflate(R.layout.dialog_number_setting, null);
                    // Positive and neutral get null listeners in the builder and real ones through
                    // getButton after show(). A button set this way does not close the dialog by
                    // itself, so only dismiss() closes it. Because the dialog is not cancelable,
                    // leaving without saving goes through Cancel, which unchecks the switch.
                    @SuppressLint("InflateParams") final AlertDialog dialog = new AlertDialog.Builder(SettingsActivity.this)
                            .setView(view)
                            .setPositiveButton(R.string.confirm, null)
                            .setCancelable(false)
                            .setNeutralButton(R.string.code_test, null)
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ((SwitchPreference) preference).setChecked(false);
                                }
                            })
                            .show();
                    // getButton returns the button only once show() has run, so these listeners
                    // are attached after the dialog is shown.
                    dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new AlertDialog.Builder(SettingsActivity.this)
                                    .setMessage(R.string.code_test_summary)
                                    .setPositiveButton(R.string.close, null)
                                    .show();
                        }
                    });
                    ((EditText) view.findViewById(R.id.et_number)).addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        // Each edit refills the preview line by formatting
                        // R.string.code_test_preview with the full current text. For example,
                        // typing "12" then "3" shows the preview built from "123".
                        @Override
                        public void afterTextChanged(Editable s) {
                            ((TextView) view.findViewById(R.id.tv_tel_intro)).setText(String.format(getString(R.string.code_test_preview), s.toString()));
                        }
                    });
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Empty text only sets an error and keeps the dialog open; any other
                            // text is stored as typed. If storing, the component change or
                            // checking the switch throws, the field shows check_input and the
                            // dialog stays open.
                            if (((EditText) view.findViewById(R.id.et_number)).getText().toString().equals(""))
                                ((EditText) view.findViewById(R.id.et_number)).setError(getString(R.string.input_something));
                            else
                                try {
                                    prefs.edit().putString("secret_code", ((EditText) view.findViewById(R.id.et_number)).getText().toString()).apply();

                                    // This is the opposite of the turn-off branch: a stored code
                                    // disables VerifyActivityEntry, and removing it enables the
                                    // component again. DONT_KILL_APP keeps the running process
                                    // alive through the change.
                                    getPackageManager().setComponentEnabledSetting(new ComponentName("cn.jalnevan.passport", "cn.jalnevan.passport.VerifyActivityEntry"), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

                                    ((SwitchPreference) preference).setChecked(true);

                                    dialog.dismiss();
                                    Toast.makeText(SettingsActivity.this, R.string.saved, Toast.LENGTH_LONG).show();
                                } catch (Exception e) {
                                    ((EditText) view.findViewById(R.id.et_number)).setError(getString(R.string.check_input));
                                }
                        }
                    });
                }
                // Returning true marks the click as handled by this listener.
                return true;
            }
        });

        findPreference("requirePermission").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public boolean onPreferenceClick(Preference preference) {

                // TargetApi M holds because setup disables this entry below M. Request code 0 here
                // belongs to the permission request and is separate from the device-admin request
                // that onActivityResult handles under the same number.
                SettingsActivity.this.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);

                return false;
            }
        });
        List<Map<String, Object>> control = new ArrayList<>();
        Map<String, Object> map = new HashMap<>();
        map.put("table", new String[]{"password"});
        map.put("field", new String[]{"name", "host", "user", "pw", "time"});
        control.add(map);
        // Counts the rows in the password table once. Any row enables export and clears
        // passwordsEmpty. No rows keeps export disabled with a summary asking for at least one
        // entry.
        PassportDatabase db = PassportApp.database;
        //获得查询返回的集合对象
        Cursor cursor = db.query("password");

        if (cursor.getCount() > 0) {
            findPreference("out").setEnabled(true);
            passwordsEmpty = false;
        } else findPreference("out").setSummary(R.string.error_export_at_least_one);
        cursor.close();
        db.close();
        // The fingerprint entry is enabled, with its available summary, only on M or later when
        // FingerprintUtils.isAvailable is true. Otherwise its switch is forced off, and below M
        // the "record" entry is also disabled with an update hint.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (FingerprintUtils.isAvailable()) {
                findPreference("use_fingerprint").setEnabled(true);
                findPreference("use_fingerprint").setSummary(R.string.use_fingerprint_summary_available);
            } else ((SwitchPreference) findPreference("use_fingerprint")).setChecked(false);
        } else {
            findPreference("record").setEnabled(false);
            findPreference("record").setSummary(R.string.update_your_system_to_enable);
            ((SwitchPreference) findPreference("use_fingerprint")).setChecked(false);
        }

        // Builds a dialog with three password fields: old, new and confirm. Its positive button
        // validates the input and then saves the new password, either directly or after rewriting
        // the stored rows.
        findPreference("change_pw").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                LinearLayout layout = new LinearLayout(SettingsActivity.this);
                layout.setOrientation(LinearLayout.VERTICAL);
                final TextInputLayout oldPasswordLayout = PassportActivity.createInputLayout(SettingsActivity.this, getString(R.string.old_password), null);
                final TextInputLayout newPasswordLayout = PassportActivity.createInputLayout(SettingsActivity.this, getString(R.string.new_password), null);
                final TextInputLayout confirmPasswordLayout = PassportActivity.createInputLayout(SettingsActivity.this, getString(R.string.confirm_password), null);
                oldPasswordLayout.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                newPasswordLayout.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                confirmPasswordLayout.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                layout.addView(oldPasswordLayout);
                layout.addView(newPasswordLayout);
                layout.addView(confirmPasswordLayout);
                layout.setPadding(50, 30, 50, 20);
                final AlertDialog alertDialog = new AlertDialog.Builder(SettingsActivity.this)
                        .setTitle(R.string.change_password)
                        .setPositiveButton(R.string.confirm, null)
                        .setNegativeButton(R.string.cancel, null)
                        .setView(layout)
                        .setCancelable(false)
                        .show();
                // Same pattern as the secret-code dialog: the confirm handler comes from getButton
                // after show(), so invalid input leaves the dialog open until dismiss() is called.
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // All three errors are cleared first, so only the first failing check is
                        // shown. The checks run in order: the c.b.吼啊 result of the old text must
                        // equal PassportApp.getPasswordHash(), the new text needs at least 4
                        // characters, and the confirmation must match. With a correct old
                        // password, "abc" gives the length error, and "abcd" with confirmation
                        // "abce" gives the mismatch error.
                        oldPasswordLayout.setErrorEnabled(false);
                        oldPasswordLayout.setError("");
                        newPasswordLayout.setErrorEnabled(false);
                        newPasswordLayout.setError("");
                        confirmPasswordLayout.setErrorEnabled(false);
                        confirmPasswordLayout.setError("");
                        if (!c.b.吼啊(oldPasswordLayout.getEditText().getText().toString()).equals(PassportApp.getPasswordHash())) {
                            oldPasswordLayout.setErrorEnabled(true);
                            oldPasswordLayout.setError(getString(R.string.password_incorrect));
                        } else if (newPasswordLayout.getEditText().getText().toString().length() < 4) {
                            newPasswordLayout.setErrorEnabled(true);
                            newPasswordLayout.setError(getString(R.string.password_at_least_4_letters));
                        } else if (!newPasswordLayout.getEditText().getText().toString().equals(confirmPasswordLayout.getEditText().getText().toString())) {
                            confirmPasswordLayout.setErrorEnabled(true);
                            confirmPasswordLayout.setError(getString(R.string.passwords_not_same));
                        } else {
                            // When rows exist, the dialog closes and the rows are rewritten in the
                            // background before the password is saved. When none existed at setup,
                            // nothing needs rewriting and the password is saved at once.
                            if (!passwordsEmpty) {
                                alertDialog.dismiss();
                                new AsyncTask<Void, String, Exception>() {
                                    // These initializers run when the task is constructed on the
                                    // UI thread, so doInBackground works with these strings and
                                    // never touches the views.
                                    String oldPassword = oldPasswordLayout.getEditText().getText().toString();
                                    String newPassword = newPasswordLayout.getEditText().getText().toString();
                                    ProgressDialog progressDialog;

                                    @Override
                                    protected void onPreExecute() {
                                        super.onPreExecute();
                                        // Not cancelable, so it blocks the screen until showResult
                                        // dismisses it after the background work ends.
                                        progressDialog = new ProgressDialog(SettingsActivity.this);
                                        progressDialog.setTitle(getString(R.string.changing_settings));
                                        progressDialog.setMessage(getString(R.string.reencrypting));
                                        progressDialog.setCancelable(false);
                                        progressDialog.show();
                                    }

                                    protected Exception doInBackground(Void... params) {
                                        PassportDatabase db = PassportApp.database;
                                        Cursor cursor = db.query("password");
                                        // Old pw values of the rows already rewritten, put back if
                                        // a later row fails.
                                        Map<Integer, String> rewritten = new HashMap<>();
                                        // moveToFirst and then do-while visits each row once. This
                                        // relies on the table having rows, which passwordsEmpty
                                        // being false indicated at setup.
                                        cursor.moveToFirst();
                                        do
                                            try {
                                                // Only rows whose "alias" column is null are
                                                // rewritten; the rest keep their stored pw
                                                // unchanged.
                                                if (cursor.getString(cursor.getColumnIndexOrThrow("alias")) == null) {


                                                    String key = cursor.getString(cursor.getColumnIndexOrThrow("pw"));
                                                    ContentValues values = new ContentValues();
                                                    // The stored value goes through c.a.鸭嘴笔 with the
                                                    // c.b.吼啊 result of the old password, and that output
                                                    // goes through c.a.吼啊 with the c.b.吼啊 result of the
                                                    // new password.
                                                    String oldHash = c.b.吼啊(oldPassword);
                                                    String pw = c.a.吼啊(c.a.鸭嘴笔(key, oldHash), c.b.吼啊(newPassword));
                                                    // decrypt once more so a bad re-encryption fails before it is stored
                                                    c.a.鸭嘴笔(pw, c.b.吼啊(newPassword));
                                                    values.put("pw", pw);
                                                    // The original value is recorded under the row's _id
                                                    // before the update. If the update itself throws,
                                                    // the restore loop still writes that row's old value
                                                    // back.
                                                    rewritten.put(cursor.getInt(cursor.getColumnIndexOrThrow("_id")), key);
                                                    db.update(cursor.getInt(cursor.getColumnIndexOrThrow("_id")), values, "password");
                                                }
                                            } catch (Exception e) {
                                                // The first failing row ends the loop. The rows
                                                // already rewritten get their old values back, so
                                                // all stay readable with the old password, and its
                                                // exception goes to onPostExecute, which reports it
                                                // instead of saving the password.
                                                for (Map.Entry<Integer, String> row : rewritten.entrySet()) {
                                                    ContentValues back = new ContentValues();
                                                    back.put("pw", row.getValue());
                                                    db.update(row.getKey(), back, "password");
                                                }
                                                return e;
                                            }
                                        while (cursor.moveToNext());
                                        // Reached only after every visited row succeeded.
                                        // Returning null tells showResult to store the new
                                        // password.
                                        cursor.close();
                                        db.close();

                                        return null;
                                    }

                                    // Called from onPostExecute on the UI thread. A null result
                                    // stores the new password, shows "saved" and sets result 1. A
                                    // non-null result, or setPassword throwing, shows can_not_save
                                    // instead.
                                    protected void showResult(Exception e) {
                                        super.onPostExecute(e);
                                        progressDialog.dismiss();
                                        if (e == null) {
                                            try {
                                                PassportApp.setPassword(newPassword);
                                                Toast.makeText(getApplicationContext(), R.string.saved, Toast.LENGTH_LONG).show();
                                                setResult(1);
                                            } catch (Exception e1) {
                                                Toast.makeText(getApplicationContext(), R.string.can_not_save, Toast.LENGTH_LONG).show();
                                            }
                                        } else {
                                            Toast.makeText(SettingsActivity.this, R.string.can_not_save, Toast.LENGTH_LONG).show();
                                        }
                                    }

                                    @Override
                                    protected void onPostExecute(Exception result) {
                                        showResult(result);
                                    }
                                }.execute();
                            } else
                                try {
                                    // Direct save with no rows to rewrite. The dialog is dismissed
                                    // only after setPassword succeeds, so a failure leaves it open
                                    // with a toast.
                                    PassportApp.setPassword(newPasswordLayout.getEditText().getText().toString());
                                    Toast.makeText(getApplicationContext(), R.string.saved, Toast.LENGTH_LONG).show();
                                    alertDialog.dismiss();
                                    setResult(1);
                                } catch (Exception e) {
                                    Toast.makeText(getApplicationContext(), R.string.can_not_save, Toast.LENGTH_LONG).show();
                                }
                        }
                    }
                });
                return false;
            }
        });
        // Backups are read from and written to a Passport folder under the external storage root.
        // The trailing slash lets file names be appended directly.
        final String extStorageDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Passport/";
        // list returns null when the folder is missing or unreadable. Both null and an empty
        // result leave import disabled and append the folder path to the existing summary.
        String[] files = new File(extStorageDir).list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.endsWith(".db");
            }
        });
        if (files != null && files.length > 0) {
            findPreference("in").setSummary("");
            findPreference("in").setEnabled(true);
        } else
            findPreference("in").setSummary(findPreference("in").getSummary() + extStorageDir);
        //导入数据
        findPreference("in").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The app restarts whenever the import dialog is dismissed, whatever happened
                // inside it.
                ImportExportDialogs.showImportDialog(SettingsActivity.this, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        ((PassportApp) getApplication()).restart();
                    }
                });
                return false;
            }
        });
        //导出数据
        findPreference("out").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                // On API 23 or later without write permission, the click only requests it and
                // returns. The user taps again after granting. Older versions skip the check.
                if (Build.VERSION.SDK_INT >= 23)
                    if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                        return false;
                    }
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(System.currentTimeMillis());
                // The default name joins year, month, day, hour, minute and second with no
                // padding, and Calendar.MONTH counts from 0. For example, hour 9, minute 7 and
                // second 3 produce "973". Select-all on focus lets the user replace the whole name
                // at once.
                final TextInputLayout nameLayout = PassportActivity.createInputLayout(SettingsActivity.this, getString(R.string.name_this_backup), "passwords-" + calendar.get(Calendar.YEAR) + calendar.get(Calendar.MONTH) + calendar.get(Calendar.DATE) + "-" + calendar.get(Calendar.HOUR_OF_DAY) + calendar.get(Calendar.MINUTE) + calendar.get(Calendar.SECOND));
                nameLayout.getEditText().setSelectAllOnFocus(true);
                new AlertDialog.Builder(SettingsActivity.this)
                        .setView(nameLayout, 50, 30, 50, 20)
                        .setTitle(R.string.export_all_passwords)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // Copies the "passwords" database file into the Passport
                                    // folder as the typed name plus ".db". Any failure is caught,
                                    // logged and reported in a snackbar.
                                    FileCopier.copy(SettingsActivity.this.getDatabasePath("passwords"), new File(extStorageDir + nameLayout.getEditText().getText().toString() + ".db"));
                                    AppUtils.log(getString(R.string.db_exported));
                                    Snackbar.make(getListView(), getString(R.string.successfully_backup_to) + extStorageDir, Snackbar.LENGTH_LONG).show();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Snackbar.make(getListView(), "" + getString(R.string.can_not_backup), Snackbar.LENGTH_LONG).show();
                                }
                            }
                        }).setNegativeButton(R.string.cancel, null).show();
                return false;
            }
        });
        // Initial state comes from the real admin status rather than the stored switch value.
        antiPreference.setChecked(devicePolicyManager.isAdminActive(new ComponentName(this, DeviceAdminReceiver.class)));
        antiPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // If the app is not an admin, this opens the system add-admin screen with an
                // explanation. The result arrives in onActivityResult with code 0, which sets the
                // switch from the real state, so declining leaves it off. If the app is already an
                // admin, this deactivates it at once and unchecks the switch.
                if (!devicePolicyManager.isAdminActive(new ComponentName(SettingsActivity.this, DeviceAdminReceiver.class))) {
                    Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                    intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, new ComponentName(SettingsActivity.this, DeviceAdminReceiver.class));
                    intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.admin_notice));
                    startActivityForResult(intent, 0);
                } else {
                    devicePolicyManager.removeActiveAdmin(new ComponentName(SettingsActivity.this, DeviceAdminReceiver.class));
                    antiPreference.setChecked(false);
                }
                return false;
            }
        });
        // An existing log file shows its size through FileSizeFormatter. A missing file shows
        // no_logs and disables the entry.
        File usageFile = AppUtils.getLogFile();
        final Preference clearRecord = findPreference("clearRecord");
        if (usageFile.exists())
            clearRecord.setSummary(getString(R.string.log_usage) + FileSizeFormatter.format(usageFile.length()));
        else {
            clearRecord.setSummary(R.string.no_logs);
            clearRecord.setEnabled(false);
        }

        clearRecord.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                ImportExportDialogs.showClearLogDialog(SettingsActivity.this, preference);
                return false;
            }
        });

        findPreference("about").setSummary(String.format(getString(R.string.passport_about), cursor.getCount(), "2.3 beta 3", 46));

        findPreference("rate").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AppUtils.rate(SettingsActivity.this, true);
                return false;
            }
        });
        findPreference("donate").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                try {

                    // Starts empty and gains the Alipay option only when getPackageInfo finds that
                    // package. NameNotFoundException means it is not installed.
                    @SuppressLint("InlinedApi") final ArrayList<String> donateOptions = new ArrayList<>();
                    try {
                        getPackageManager().getPackageInfo("com.eg.android.AlipayGphone", PackageManager.GET_ACTIVITIES);
                        donateOptions.add(getString(R.string.alipay));
                    } catch (PackageManager.NameNotFoundException e) {
                    }
                    // Without Alipay, this shows a toast and opens the donation page. Otherwise
                    // the second option is added and both are shown as a list.
                    if (donateOptions.size() == 0) {
                        try {
                            Toast.makeText(SettingsActivity.this, R.string.alipay_not_found, Toast.LENGTH_LONG).show();
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://donate.vendor.example/passport/"));
                            startActivity(intent);
                        } catch (Exception e) {
                            Toast.makeText(SettingsActivity.this, "Can't open donate page.", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        donateOptions.add(getString(R.string.wechat_and_names));
                        new AlertDialog.Builder(SettingsActivity.this)
                                .setTitle(R.string.thank_for_your_donate)
                                .setPositiveButton("取消", null)
                                .setItems(donateOptions.toArray(new String[donateOptions.size()]), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent;
                                        // The chosen item is matched by its label text. Alipay
                                        // copies a fixed text to the clipboard and launches that
                                        // app. The other option opens the donation page. An
                                        // unmatched label returns without starting anything.
                                        if (donateOptions.get(which).equals(getString(R.string.alipay))) {
                                            ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                                            clipboardManager.setPrimaryClip(ClipData.newPlainText("donate", "#吱口令#长按复制此条消息，打开支付宝即可添加我为好友0aBcDeF000"));
                                            intent = getPackageManager().getLaunchIntentForPackage("com.eg.android.AlipayGphone");
                                        } else if (donateOptions.get(which).equals(getString(R.string.wechat_and_names)))
                                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://donate.vendor.example/passport/"));
                                        else return;
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(intent);
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    }
                } catch (Exception e) {
                    // Any exception while building the options or the dialog falls back to opening
                    // the donation page.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://donate.vendor.example/passport/"));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
                return false;
            }
        });

        findPreference("uninstall").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Admin rights are removed first because Android does not uninstall a package
                // while it is an active device admin. Then the system uninstall screen opens for
                // this package and the "anti" switch is unchecked.
                devicePolicyManager.removeActiveAdmin(new ComponentName(SettingsActivity.this, DeviceAdminReceiver.class));
                startActivity(new Intent(Intent.ACTION_UNINSTALL_PACKAGE, Uri.parse("package:cn.jalnevan.passport")));
                ((SwitchPreference) findPreference("anti")).setChecked(false);
                return false;

            }
        });

        //彻底清除数据
        findPreference("sweep").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                final TextInputLayout passwordLayout = PassportActivity.createInputLayout(SettingsActivity.this, getString(R.string.need_password), null);
                passwordLayout.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                final AlertDialog alertDialog = new AlertDialog.Builder(SettingsActivity.this)
                        .setTitle(R.string.wipe_all_data)
                        .setView(passwordLayout, 50, 30, 50, 20)
                        .setMessage(R.string.wipe_all_data_summary)
                        .setPositiveButton(R.string.wipe, null)
                        .setNegativeButton(R.string.cancel, null)
                        .show();
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Wiping proceeds only when the c.b.吼啊 result of the typed text equals
                        // PassportApp.getPasswordHash(). It deletes the parent of the files
                        // directory, which is the app's whole data directory holding databases and
                        // preference files. It then clears the default preferences held in memory
                        // and restarts the app. A mismatch shows an error and keeps the dialog
                        // open.
                        if (c.b.吼啊(passwordLayout.getEditText().getText().toString()).equals(PassportApp.getPasswordHash())) {
                            FileUtils.deleteRecursively(getFilesDir().getParentFile());
                            PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this).edit().clear().apply();
                            alertDialog.dismiss();
                            ((PassportApp) getApplication()).restart();
                        } else {
                            passwordLayout.setErrorEnabled(true);
                            passwordLayout.setError(getString(R.string.can_not_confirm_identify));
                        }
                    }
                });
                // The button exists only after show(), so the red text is applied here.
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.RED);
                return false;
            }
        });
    }

    /**
     * Request code 0 is the device-admin request. Since the user may accept or decline, the switch
     * is set from the real admin state. Other codes go only to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 0:
                antiPreference.setChecked(devicePolicyManager.isAdminActive(new ComponentName(this, DeviceAdminReceiver.class)));
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: the tree must be loaded before findPreference. devicePolicyManager,
        // antiPreference and prefs must be set before setupPreferences reads them. setResult(0) is
        // the default until a change sets 1.
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.pref_general);
        devicePolicyManager = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
        antiPreference = (SwitchPreference) findPreference("anti");
        setResult(0);
        AppUtils.init(this);
        setupActionBar();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.registerOnSharedPreferenceChangeListener(preferenceListener = new PreferenceChangeListener());
        setupPreferences();
    }

    /**
     * Pairs with the registration in onCreate. Without it, the listener could still fire setResult
     * on this finished activity when preferences change later.
     */
    @Override
    protected void onDestroy() {
        prefs.unregisterOnSharedPreferenceChangeListener(preferenceListener);
        preferenceListener = null;

        super.onDestroy();
    }

    /**
     * The Up arrow finishes the activity, returning whatever result code was last set.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getListView().setFitsSystemWindows(true);
    }

    /**
     * The peldefen section is built once in setupPreferences, and the screen is removed when the
     * app is absent. If the installed flag changes after refresh, the activity is recreated to
     * rebuild that tree.
     */
    @Override
    protected void onResume() {
        super.onResume();
        boolean wasInstalled = PassportApp.getInstance().peldefenInstalled;
        PassportApp.refresh((PassportApp) getApplication());
        if (wasInstalled != PassportApp.getInstance().peldefenInstalled)
            SettingsActivity.this.recreate();
    }

    /**
     * Ignores which key changed: any write to the default preferences, including removing
     * "secret_code", marks the result as 1 for the calling activity.
     */
    private class PreferenceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
            setResult(1);
        }
    }
}
