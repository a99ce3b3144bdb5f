/*
 * Builds the app's settings screen and attaches an action to each preference: a secret dial code,
 * sync through a companion package, database password change, backup export and import, device
 * admin, log clearing, donation, uninstall and a full data wipe. onCreate loads the preference XML
 * and caches the DevicePolicyManager, the "anti" switch and the default SharedPreferences. It then
 * calls getDelegate, which reads those fields to set enabled states and summaries and to attach
 * click listeners. The activity result starts at 0 and becomes 1 when a shared preference changes,
 * the database password changes or a backup is imported. clearLogs and showBackups are static, so
 * other activities can open the same dialogs.
 */
package cn.jalnevan.passport;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatCheckBox;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jalnevan.app.AppCompatPreferenceActivity;
import cn.jalnevan.database.Database;
import cn.jalnevan.io.FileUtils;
import cn.jalnevan.passport.receivers.DeviceAdminReceiver;
import cn.jalnevan.utils.AppUtils;
import cn.jalnevan.utils.FingerprintHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Settings screen of the application.
 */

public class SettingsActivity extends AppCompatPreferenceActivity
{
    /**
     * Kept in a field so onDestroy can unregister the same instance. SharedPreferences holds
     * registered listeners weakly, so a listener with no other reference could be
     * garbage-collected and stop firing.
     */
    PrefChangeListener prefListener;
    /**
     * Assigned in onCreate before getDelegate runs. It is used to read, request and remove the
     * admin state of DeviceAdminReceiver.
     */
    DevicePolicyManager devicePolicyManager;
    /**
     * The "anti" switch. Its checked state mirrors whether DeviceAdminReceiver is an active admin,
     * and it is refreshed at setup, on tap and in onActivityResult.
     */
    SwitchPreference antiPreference;
    /**
     * Assigned in onCreate before getDelegate, because the secret code listeners write and remove
     * "secret_code" through it.
     */
    SharedPreferences prefs;
    /**
     * Starts true and is cleared in getDelegate when the "password" table has at least one row. It
     * is computed once per activity creation. It decides whether a password change rewrites rows
     * in the background or only saves the new password.
     */
    boolean dbEmpty = true;

    /**
     * Sets up every preference on the screen. It must run after addPreferencesFromResource and
     * after devicePolicyManager, antiPreference and prefs are assigned, since it reads all of
     * them. Each findPreference call uses a literal key, so that key has to exist in the
     * preference XML or the chained call throws a NullPointerException.
     */
    private void getDelegate()
    {
        // Runtime permissions and the overlay setting exist only from Android 6.0, so on older
        // releases both entries are disabled.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            findPreference("requirePermission").setEnabled(false);
            findPreference("manage_overlay").setEnabled(false);
        }

        // Hands the database to a companion package that has network access. One tap ends in one
        // of four ways: a permission request, a launch with the file, a size refusal, or an
        // install prompt.
        findPreference("peldefen").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                try
                {
                    // Throws NameNotFoundException when the companion package is absent, which
                    // sends control to the install dialog in the first catch.
                    getPackageManager().getPackageInfo("cn.jalnevan.peldefen", PackageManager.GET_ACTIVITIES);
                    // The requested name is built to equal the checked one. If it is not yet
                    // granted, this tap only asks for it, and the user has to tap again to sync.
                    // Below M there are no runtime permissions: it was granted at install.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission("cn.jalnevan.passport.permission.PELDEFEN") != PackageManager.PERMISSION_GRANTED) requestPermissions(new String[]{
                        "cn.jalnevan.passport" + ".permission." + "PELDEFEN"}, 0);
                    else
                    {
                        // An explicit intent that names the companion's activity by package and
                        // class, so no other app can receive the database bytes.
                        Intent intent = new Intent();
                        intent.setClassName("cn.jalnevan.peldefen", "cn.jalnevan.peldefen.activities.MainActivity");
                        File file = getDatabasePath("passwords");
                        // 204800 bytes is 200 × 1024, the 200k limit the refusal dialog names. A
                        // smaller file is read into memory and sent as the "db" extra, with its
                        // modification time as a Date string. A 300 KB file shows the refusal
                        // dialog instead.
                        if (file.length() < 204800)
                        {
                            // The cast to int cannot overflow, because the length was just checked
                            // to be under 204800.
                            byte[] b = new byte[(int) file.length()];
                            new FileInputStream(file).read(b);
                            intent.putExtra("db", b);
                            intent.putExtra("lastmodify", new Date(file.lastModified()).toString());
                            startActivity(intent);
                        } else new AlertDialog.Builder(SettingsActivity.this)
                            .setTitle("无法使用 PeldeFen")
                            .setMessage("您的数据库过于庞大，暂时无法使用 " +
                                "PeldeFen 进" + "行同步\n\n目前 PeldeFen 仅允许 200k 以内的数据库同步")
                            .show();
                    }
                } catch (PackageManager.NameNotFoundException ne)
                {
                    // The companion package is missing. The dialog explains that cloud sync needs
                    // it and offers its store page or a policy page.
                    new AlertDialog.Builder(SettingsActivity.this)
                        .setTitle("您尚未安装 Peldefen")
                        .setMessage("Passport 没有网络权限，故您需要安装具有网络权限的 " +
                            "Peldefen 插件才能使" + "用云同步\n\n此外，您还需要拥有有效的 Peldefen 订阅才能继续使用")
                        .setPositiveButton("安装", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse("market://details?id=" + "cn.jalnevan" + "" + ".peldefen"));
                                startActivity(intent);
                            }
                        }).setNegativeButton("取消", null)
                        .setNeutralButton("最终用户许可", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse("https://client.example/policy.pdf"));
                                startActivity(intent);
                            }
                        }).show();
                } catch (Exception e)
                {
                    com.tapadoo.alerter.a.鍚煎晩(SettingsActivity.this)
                        .楦(R.drawable.ic_error_black_48dp)
                        .楦(e.toString())
                        .鍚煎晩(R.color.color_error)
                        .鍚煎晩("准备数据时出现问题")
                        .鍚煎晩();
                }
                // Returning false lets the framework continue its normal click handling after this
                // listener.
                return false;
            }
        });

        ((SwitchPreference) findPreference("use_secret_code")).setChecked(PreferenceManager.getDefaultSharedPreferences(this).getString("secret_code",
            null) != null);

        // For a SwitchPreference the framework flips the checked state before calling this
        // listener, so isChecked gives the state this tap produced. Switching off clears the code
        // at once. Switching on opens the dialog, and the switch ends up on only after a valid
        // code is saved, because Cancel sets it back to off.
        findPreference("use_secret_code").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(final Preference preference)
            {
                if (!((SwitchPreference) findPreference("use_secret_code")).isChecked())
                {
                    // Removing the key also makes the switch start unchecked next time, since its
                    // initial state is whether "secret_code" is non-null.
                    prefs.edit().remove("secret_code").apply();
                    // Enables the VerifyActivityEntry component again, which saving a code
                    // disables.
                    getPackageManager().setComponentEnabledSetting(new ComponentName("cn.jalnevan" + "." + "" + "passport", "cn.jalnevan.passport.VerifyActivityEntry"), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                } else
                {
                    // The positive and neutral buttons get null listeners here and real ones after
                    // show(). That way a tap on them runs custom code without the default dismiss.
                    // setCancelable(false) stops back or outside taps from leaving the switch on
                    // with no code stored.
                    final View view = getLayoutInflater().inflate(R.layout.dialog_number_setting, null);
                    final AlertDialog secretDialog = new AlertDialog.Builder(SettingsActivity.this).setView
                        (view).setPositiveButton(R.string.confirm, null).setCancelable(false).setNeutralButton("暗码可用性测试",
                        null).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            ((SwitchPreference) preference).setChecked(false);
                        }
                    }).show();
                    // Only shows how to test the dial code on this device. The code dialog stays
                    // open underneath.
                    secretDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new AlertDialog.Builder(SettingsActivity.this).setMessage("请前往您的电话程序中拨号“*#*#6666#*#*”，看到“暗码可用于此设备”提示后方可使用此功" +
                                    "能，否则造成的一切后果自行承担").setPositiveButton(R.string.close, null).show();
                        }
                    });
                    ((EditText) view.findViewById(R.id.et_number)).addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        // Keeps the hint in step with the input. For example, typing 1234 shows
                        // that *#*#1234#*#* must be dialled to open the app.
                        @Override
                        public void afterTextChanged(Editable s) {
                            ((TextView) view.findViewById(R.id.tv_tel_intro)).setText(String.format("设置后您必须拨打 *#*#%s#*#* 才能打开 Passport！", s.toString()));
                        }
                    });
                    secretDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Empty input is rejected before parsing, and the dialog stays open
                            // with an error on the field.
                            if (((EditText) view.findViewById(R.id.et_number)).getText().toString().equals(""))
                                ((EditText) view.findViewById(R.id.et_number)).setError("请输入内容");
                            else
                                try {
                                    // The parse only validates the input; number is never used.
                                    // Text that Integer.valueOf rejects throws and shows the error
                                    // without saving anything. This includes non-digits and values
                                    // above 2147483647.
                                    int number = Integer.valueOf(((EditText) view.findViewById(R.id.et_number)).getText().toString());
                                    // The typed digits are stored as they are, leading zeros
                                    // included, so they match the code the dialog names.
                                    prefs.edit().putString("secret_code", ((EditText) view.findViewById(R.id.et_number)).getText().toString()).apply();
                                    // The entry component is disabled only after the code has been
                                    // written, so on this path a disabled entry always has a
                                    // stored code.
                                    getPackageManager().setComponentEnabledSetting(new ComponentName("cn.jalnevan" + "." + "" + "passport", "cn.jalnevan.passport.VerifyActivityEntry"), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                                    ((SwitchPreference) preference).setChecked(true);
                                    secretDialog.dismiss();
                                    Toast.makeText(SettingsActivity.this, "已保存", Toast.LENGTH_LONG).show();
                                } catch (Exception e) {
                                    ((EditText) view.findViewById(R.id.et_number)).setError("请检查您输入的内容");
                                }
                        }
                    });
                }
                // Returning true marks the click as handled, so the framework does no further
                // processing for it.
                return true;
            }
        });

        findPreference("requirePermission").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                // Only asks for external storage write access. Export and import check that
                // permission again on each tap.
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                return false;
            }
        });

        ArrayList<Map<String, String[]>> tables = new ArrayList<Map<String, String[]>>();
        Map<String, String[]> table = new HashMap<String, String[]>();
        table.put("table", new String[]{"password"});
        table.put("field", new String[]{"name", "host", "user", "pw", "time"});
        tables.add(table);

        // The shared application database is queried just to count rows. Export is enabled only
        // when rows exist; otherwise its summary says at least one item is needed.
        Database db = MainApplication.database;
        Cursor cursor = db.query("password");
        if (cursor.getCount() > 0)
        {
            findPreference("out").setEnabled(true);
            dbEmpty = false;
        } else findPreference("out").setSummary("至少要添加一个项目才能导出为文件");
        // The cursor and database are closed as soon as the count is known.
        cursor.close();
        db.close();

        // On Android 6.0 and later, the fingerprint switch is enabled only when FingerprintHelper
        // reports availability, and is forced off otherwise. On older releases it is forced off,
        // and "record" is disabled with a note to upgrade.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            if (FingerprintHelper.isAvailable())
            {
                findPreference("use_fingerprint").setEnabled(true);
                findPreference("use_fingerprint").setSummary("开启此选项后将可以使用指纹传感器解锁本应用");
            } else ((SwitchPreference) findPreference("use_fingerprint")).setChecked(false);
        else
        {
            findPreference("record").setEnabled(false);
            findPreference("record").setSummary("升级您的操作系统以启用该选项");
            ((SwitchPreference) findPreference("use_fingerprint")).setChecked(false);
        }

        // Changing the database password. The dialog stays open until the old password matches,
        // the new one is long enough and the confirmation equals it.
        findPreference("change_pw").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                LinearLayout layout = new LinearLayout(SettingsActivity.this);
                layout.setOrientation(LinearLayout.VERTICAL);
                final TextInputLayout oldLayout = MainActivity.createInputLayout(SettingsActivity.this, "旧密码", null);
                final TextInputLayout newLayout = MainActivity.createInputLayout(SettingsActivity.this, "新密码", null);
                final TextInputLayout confirmLayout = MainActivity.createInputLayout(SettingsActivity.this, "确认密码", null);
                oldLayout.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                newLayout.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                confirmLayout.getEditText().setInputType(InputType.TYPE_CLASS_TEXT |
                    InputType.TYPE_TEXT_VARIATION_PASSWORD);
                layout.addView(oldLayout);
                layout.addView(newLayout);
                layout.addView(confirmLayout);
                layout.setPadding(50, 30, 50, 20);
                final AlertDialog dialog = new AlertDialog.Builder(SettingsActivity.this).setTitle("更改数据库密码").setPositiveButton
                    ("确定", null).setNegativeButton("取消", null).setView(layout).setCancelable(false).show();
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // Errors from the previous attempt are cleared first, so only the field
                        // that fails this attempt shows a message.
                        oldLayout.setErrorEnabled(false);
                        oldLayout.setError("");
                        newLayout.setErrorEnabled(false);
                        newLayout.setError("");
                        confirmLayout.setErrorEnabled(false);
                        confirmLayout.setError("");
                        // The typed old password is passed through b_2.鍚煎晩 and compared with
                        // MainApplication.getStoredPassword(). The same comparison gates log
                        // clearing and the data wipe.
                        if (!com.mcxiaoke.next.utils.b.b_2.鍚煎晩(oldLayout.getEditText().getText().toString())
                            .equals(MainApplication.getStoredPassword()))
                        {
                            oldLayout.setErrorEnabled(true);
                            oldLayout.setError("密码错误");
                        } else if (newLayout.getEditText().getText().toString().length() < 4)
                        {
                            // A new password under 4 characters, such as "abc", is refused. This
                            // check runs before the comparison with the confirmation field.
                            newLayout.setErrorEnabled(true);
                            newLayout.setError("密码不可小于4个字符");
                        } else if (newLayout.getEditText()
                            .getText()
                            .toString()
                            .equals(confirmLayout.getEditText().getText().toString()))
                        {
                            // With no rows there is nothing to rewrite, so the new password is
                            // saved directly on the UI thread and the dialog closes.
                            if (!dbEmpty)
                            {
                                dialog.dismiss();
                                // Row rewriting runs off the UI thread. The task's result is an
                                // Exception, where null means every row was processed.
                                new AsyncTask<Void, Integer, Exception>()
                                {
                                    // Both passwords are copied out of the fields when the task
                                    // object is built on the UI thread, before the background work
                                    // starts.
                                    String oldPassword = oldLayout.getEditText().getText().toString();
                                    String newPassword = newLayout.getEditText().getText().toString();
                                    ProgressDialog progressDialog;

                                    @Override
                                    protected void onPreExecute()
                                    {
                                        super.onPreExecute();
                                        // A non-cancelable progress dialog blocks the screen until
                                        // onPostExecute dismisses it.
                                        progressDialog = new ProgressDialog(SettingsActivity.this);
                                        progressDialog.setTitle("正在更改设置...");
                                        progressDialog.setMessage("正在重新加密数据库");
                                        progressDialog.setCancelable(false);
                                        progressDialog.show();
                                    }

                                    @Override
                                    protected Exception doInBackground(Void... params)
                                    {
                                        // dbEmpty was false at setup, so a first row is expected
                                        // for moveToFirst. The do/while then visits each row once.
                                        Database db = MainApplication.database;
                                        Cursor cursor = db.query("password");
                                        // Old "pw" values of the rows already rewritten, put back
                                        // if a later row fails.
                                        Map<Integer, String> rewritten = new HashMap<>();
                                        cursor.moveToFirst();
                                        do
                                        {
                                            try
                                            {
                                                // Only rows whose "alias" column is null get a new
                                                // "pw" value. Other rows are left as they are.
                                                if (cursor.getString(cursor.getColumnIndexOrThrow("alias")) == null)
                                                {
                                                    ContentValues cv = new ContentValues();
                                                    // The stored pw is passed with the transformed old
                                                    // password to a.楦, and that result is passed with
                                                    // the transformed new password to a.鍚煎晩. Any
                                                    // exception from these calls skips this row's update
                                                    // and goes to the restore path.
                                                    String decrypted = com.mcxiaoke.next.utils.b.a.楦(cursor.getString(cursor.getColumnIndexOrThrow("pw")), com.mcxiaoke.next.utils.b.b_2.鍚煎晩(oldPassword));
                                                    String reencrypted = com.mcxiaoke.next.utils.b.a.鍚煎晩(decrypted, com.mcxiaoke.next.utils.b.b_2.鍚煎晩(newPassword));
                                                    // Make sure the re-encrypted value can be read with the new password
                                                    com.mcxiaoke.next.utils.b.a.楦(reencrypted, com.mcxiaoke.next.utils.b.b_2.鍚煎晩(newPassword));
                                                    cv.put("pw", reencrypted);
                                                    // The row's current pw is recorded before the
                                                    // update. If the update itself throws, the restore
                                                    // loop writes back the original, which is harmless.
                                                    rewritten.put(cursor.getInt(cursor.getColumnIndexOrThrow("_id")), cursor.getString(cursor.getColumnIndexOrThrow("pw")));
                                                    db.update(cursor.getInt(cursor.getColumnIndexOrThrow("_id")), cv, "password");
                                                }
                                            } catch (Exception t)
                                            {
                                                // The first failing row stops the loop. The rows
                                                // already rewritten get their old values back, so
                                                // all stay readable with the old password, and
                                                // onPostExecute receives that exception.
                                                for (Map.Entry<Integer, String> row : rewritten.entrySet())
                                                {
                                                    ContentValues back = new ContentValues();
                                                    back.put("pw", row.getValue());
                                                    db.update(row.getKey(), back, "password");
                                                }
                                                // The exception is returned instead of thrown, so
                                                // onPostExecute runs on the UI thread and can
                                                // dismiss the progress dialog.
                                                return t;
                                            }
                                        } while (cursor.moveToNext());
                                        cursor.close();
                                        db.close();
                                        return null; // null means OK
                                    }

                                    @Override
                                    protected void onPostExecute(Exception aLong)
                                    {
                                        // Runs on the UI thread with the value returned by
                                        // doInBackground.
                                        showResult(aLong);
                                    }

                                    protected void showResult(Exception e)
                                    {
                                        super.onPostExecute(e);
                                        // The progress dialog is dismissed before any toast, on
                                        // both success and failure.
                                        progressDialog.dismiss();
                                        if (e == null)
                                        {
                                            try
                                            {
                                                // The new password is saved only after every row was
                                                // rewritten. Result 1 then tells the calling
                                                // activity that settings changed.
                                                MainApplication.savePassword(newPassword);
                                                Toast.makeText(getApplicationContext(), "设置已保存", Toast.LENGTH_LONG).show();
                                                setResult(1);
                                            } catch (Exception s)
                                            {
                                                Toast.makeText
                                                    (getApplicationContext(),
                                                    "无法保存设置",
                                                    Toast.LENGTH_LONG)
                                                    .show();
                                            }
                                        } else Toast.makeText(SettingsActivity.this, "保存设置时出现问题", Toast.LENGTH_LONG).show();
                                    }
                                }.execute();
                            } else try
                            {
                                // Empty table: only the password needs saving. The dialog is
                                // dismissed only if saving did not throw.
                                MainApplication.savePassword(newLayout.getEditText().getText()
                                    .toString());
                                Toast.makeText(getApplicationContext(), "设置已保存", Toast.LENGTH_LONG)
                                    .show();
                                dialog.dismiss();
                                setResult(1);
                            } catch (Exception s)
                            {
                                Toast.makeText
                                    (getApplicationContext(),
                                    "无法保存设置",
                                    Toast.LENGTH_LONG).show();
                            }
                        } else
                        {
                            confirmLayout.setErrorEnabled(true);
                            confirmLayout.setError("密码不匹配");
                        }
                    }
                });
                return false;
            }
        });

        // Backups live in a fixed "Passport" folder on external storage. Import is enabled only
        // when that folder lists at least one ".db" file; otherwise the folder path is appended to
        // the import summary.
        final String path = Environment.getExternalStorageDirectory().getAbsolutePath() +
            "/Passport/";
        // File.list returns null when the folder is missing or unreadable, which is why the check
        // below tests for null before length.
        String files[] = new File(path).list(new FilenameFilter()
        {
            @Override
            public boolean accept(File dir, String filename)
            {
                return filename.endsWith(".db");
            }
        });
        if (files == null || files.length <= 0) findPreference("in").setSummary
            (findPreference("in").getSummary() + path);
        else
        {
            findPreference("in").setSummary("");
            findPreference("in").setEnabled(true);
        }
        findPreference("in").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                // The callback is attached to the import password dialog, not to the list. So
                // restartToVerify runs whenever that dialog is dismissed, after an import or after
                // Cancel.
                SettingsActivity.showBackups(SettingsActivity.this, new DialogInterface
                    .OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface dialog)
                    {
                        ((MainApplication) getApplication()).restartToVerify();
                    }
                });
                return false;
            }
        });

        findPreference("out").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                // On Android 6.0 and later without storage write access, the tap only requests it.
                // The user taps again to export.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED)
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                else
                {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(System.currentTimeMillis());
                    // Date fields are concatenated without zero padding. For example, 9:05:07
                    // yields the suffix "-957".
                    String name = "passwords-" + calendar.get(Calendar.YEAR) + "" + calendar.get(Calendar.MONTH) + "" + calendar.get(Calendar.DAY_OF_MONTH) + "-" + calendar.get(Calendar.HOUR_OF_DAY) + "" + calendar.get(Calendar.MINUTE) + "" + calendar.get(Calendar.SECOND);
                    // The suggested name is prefilled and selected on focus, so typing replaces
                    // it.
                    final TextInputLayout editText = MainActivity.createInputLayout(SettingsActivity.this, "为备份命名", name);
                    editText.getEditText().setSelectAllOnFocus(true);
                    new AlertDialog.Builder(SettingsActivity.this)
                        .setView(editText, 50, 30, 50, 20)
                        .setTitle("导出所有备份")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                try
                                {
                                    // Copies the raw database file under the typed name plus
                                    // ".db". pw values stay as stored, so importing the file later
                                    // asks for the password that was in use at export time.
                                    FileUtils.FileCopier.copy(getDatabasePath("passwords"), new File(path + editText.getEditText().getText().toString() + ".db"));
                                    AppUtils.logEvent("已导出数据库");
                                    Snackbar.make(getListView(), "成功备份至" + path, Snackbar
                                        .LENGTH_LONG).show();
                                } catch (Exception e)
                                {
                                    e.printStackTrace();
                                    Snackbar.make(getListView(), "无法备份" + "", Snackbar.LENGTH_LONG).show();
                                }
                            }
                        }).setNegativeButton("取消", null).show();
                }
                return false;
            }
        });

        // Initial state comes from the system, not from the stored preference value.
        antiPreference.setChecked(devicePolicyManager.isAdminActive(new ComponentName
            (SettingsActivity.this, DeviceAdminReceiver.class)));

        antiPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                // If not yet active, the system admin screen is opened with request code 0, and
                // onActivityResult reads the state back. If already active, the admin is removed
                // at once and the switch unchecked.
                if (!devicePolicyManager.isAdminActive(new ComponentName(SettingsActivity.this, DeviceAdminReceiver.class)))
                {
                    Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                    intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, new ComponentName
                        (SettingsActivity.this, DeviceAdminReceiver.class));
                    intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString
                        (R.string.admin_notice));
                    startActivityForResult(intent, 0);
                } else
                {
                    devicePolicyManager.removeActiveAdmin(new ComponentName
                        (SettingsActivity.this, DeviceAdminReceiver.class));
                    antiPreference.setChecked(false);
                }
                return false;
            }
        });

        // The log entry shows the file's formatted size. When no log file exists, the entry is
        // disabled with a note saying so.
        final File logFile = AppUtils.getLogFile();
        Preference pref = findPreference("clearRecord");
        if (logFile.exists())
            pref.setSummary("日志大小：" + FileUtils.SizeFormatter.format(logFile.length()));
        else
        {
            pref.setSummary("还没有产生任何日志");
            pref.setEnabled(false);
        }
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                // Passing the preference lets a successful clear update its summary and disable
                // it.
                clearLogs(SettingsActivity.this, preference);
                return false;
            }
        });

        findPreference("about").setSummary("Passport 版本：2.0.5 (33)\n" + "开发者...@exampledev\nCopyright ©ExampleTeam 2013-2016 All Rights Reserved");
        findPreference("rate").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                AppUtils.rateApp(SettingsActivity.this, true);
                return false;
            }
        });

        findPreference("donate").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                try
                {
                    // Labels for the donation chooser. The payment app's label is added only when
                    // its package is installed.
                    final List<String> services = new ArrayList<String>();

                    try
                    {
                        getPackageManager().getPackageInfo("com.eg.android.AlipayGphone", PackageManager.GET_ACTIVITIES);
                        services.add("支付宝");
                    } catch (PackageManager.NameNotFoundException ignored)
                    {
                    }
                    // Without that package, the donation web page opens directly after a toast.
                    if (services.size() == 0)
                    {
                        try
                        {
                            Toast.makeText(SettingsActivity.this, "没有找到支付宝，将使用经典方式捐赠", Toast.LENGTH_LONG).show();
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://donate.example/passport/"));
                            startActivity(i);
                        } catch (Exception e)
                        {
                            Toast.makeText(SettingsActivity.this, "Can't open donate page.", Toast.LENGTH_SHORT).show();
                        }
                    } else
                    {
                        // This second option is always present when the chooser is shown.
                        services.add("微信 & 已捐赠人员名单");

                        new AlertDialog.Builder(SettingsActivity.this)
                            .setTitle("谢谢，您可以使用以下方式进行捐赠：")
                            .setPositiveButton("取消", null)
                            .setItems(services.toArray(new String[services.size()]), new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    Intent intent;
                                    // Dispatches on the label text, so each case string must match
                                    // the label added to services exactly.
                                    switch (services.get(which))
                                    {
                                        case "支付宝":
                                            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                            // Puts a text on the clipboard before launching the
                                            // payment app.
                                            ClipData clip = ClipData.newPlainText("donate", "#吱口令#长按复制此条消息，打开支付宝即可添加我为好友AbCdEf0000");
                                            clipboard.setPrimaryClip(clip);
                                            intent = getPackageManager().getLaunchIntentForPackage("com" +
                                                ".eg.android.AlipayGphone");
                                            break;
                                        case "微信 & 已捐赠人员名单":
                                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://donate.example/passport/"));
                                            break;
                                        default:
                                            // An unmatched label returns without starting anything
                                            // or dismissing the chooser.
                                            return;
                                    }
                                    // NEW_TASK starts the target in its own task rather than on
                                    // top of this activity's task.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                    dialog.dismiss();
                                }
                            }).show();
                    }
                } catch (Exception e)
                {
                    // Any exception while building the chooser falls back to opening the donation
                    // web page.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://donate.example/passport/"));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
                return false;
            }
        });

        findPreference("uninstall").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                // The admin is removed first, because Android refuses to uninstall a package while
                // it is an active device admin.
                devicePolicyManager.removeActiveAdmin(new ComponentName(SettingsActivity.this,
                    DeviceAdminReceiver.class));
                startActivity(new Intent(Intent.ACTION_UNINSTALL_PACKAGE, Uri.parse("package:cn" +
                    ".jalnevan.passport")));
                ((SwitchPreference) findPreference("anti")).setChecked(false);
                return false;
            }
        });

        findPreference("sweep").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                // A full wipe requires the database password typed into this dialog.
                final TextInputLayout editText = MainActivity.createInputLayout(SettingsActivity.this, "输入密码以继续...", null);
                editText.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                final AlertDialog dialog = new AlertDialog.Builder(SettingsActivity.this)
                    .setTitle("清除所有数据")
                    .setView(editText, 50, 30, 50, 20)
                    .setMessage("您确定要清除所有数据吗？这样的操作是不可逆的！")
                    .setPositiveButton("清除", null)
                    .setNegativeButton("取消", null)
                    .show();
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // Same check as for the old password on change: the transformed input must
                        // equal the stored value.
                        if (com.mcxiaoke.next.utils.b.b_2.鍚煎晩(editText.getEditText()
                            .getText()
                            .toString())
                            .equals(MainApplication.getStoredPassword()))
                        {
                            // getFilesDir's parent is the app's data directory, so this deletes
                            // its databases, files and shared preference files. The in-memory
                            // preferences are then cleared as well.
                            FileUtils.deleteDirectory(getFilesDir().getParentFile());
                            PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this)
                                .edit()
                                .clear()
                                .apply();
                            dialog.dismiss();
                            ((MainApplication) getApplication()).restartToVerify();
                        } else
                        {
                            editText.setErrorEnabled(true);
                            editText.setError("此身份无法通过验证");
                        }
                    }
                });
                // Buttons exist only after show(), so the red text color is applied afterwards.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.RED);
                return false;
            }
        });
    }

    /**
     * Shows the up button in the action bar, if there is an action bar.
     */
    private void setupActionBar()
    {
        // The action bar may be absent depending on the theme, hence the null check.
        ActionBar actionBar = getSupportActionBar2();
        if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Asks for the database password and deletes the log file only when it matches. logPreference
     * may be null, as with a caller that has no settings entry; then only the file, the dialog and
     * the snackbar are affected.
     */
    public static void clearLogs(
        final Activity activity,
        final Preference logPreference
    )
    {
        // The password field sits in a non-cancelable dialog whose positive button is rebound
        // after show(), so a wrong password keeps it open.
        final TextInputLayout passwordLayout = MainActivity.createInputLayout(activity, "密码…", null);
        passwordLayout.setPadding(50, 30, 50, 20);
        passwordLayout.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        final AlertDialog passwordDialog = new AlertDialog.Builder(activity)
            .setView(passwordLayout)
            .setTitle("输入密码")
            .setPositiveButton("确定", null)
            .setNegativeButton("取消", null)
            .setCancelable(false)
            .show();
        passwordDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (com.mcxiaoke.next.utils.b.b_2.鍚煎晩(passwordLayout.getEditText()
                    .getText()
                    .toString())
                    .equals(MainApplication.getStoredPassword()))
                {
                    // A failed delete shows a toast and leaves the dialog open, so the user can
                    // retry or cancel.
                    if (!AppUtils.getLogFile().delete())
                        Toast.makeText(activity, "清除文件时出现问题", Toast.LENGTH_LONG).show();
                    else
                    {
                        Snackbar.make(activity.findViewById(android.R.id.content),
                            "日志已经清除", Snackbar.LENGTH_LONG).show();
                        passwordDialog.dismiss();
                        // Mirrors the summary and disabled state that getDelegate gives when no
                        // log exists.
                        if (logPreference != null) logPreference.setSummary("还没有产生任何" + "日志");
                        if (logPreference != null) logPreference.setEnabled(false);
                    }
                } else
                {
                    passwordLayout.setErrorEnabled(true);
                    passwordLayout.setError("此身份无法通过验证");
                }
            }
        });
    }

    /**
     * Lists ".db" backups from the external Passport folder and lets the user import one or delete
     * them all. It returns true only when the list dialog was shown. It returns false when
     * permission was requested or no backup was found. callback is fired on dismissal of the
     * import password dialog.
     */
    public static boolean showBackups(
        final Activity activity,
        final DialogInterface.OnDismissListener callback
    )
    {
        boolean flag = false;
        // On Android 6.0 and later without storage write access, it only requests the permission
        // and returns false.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED)
            activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        else
        {
            final String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Passport/";
            // The file names are read once. The adapter, delete-all and import all use this same
            // array, so files added later do not show until the dialog is reopened.
            final String backups[] = new File(path).list(new FilenameFilter()
            {
                @Override
                public boolean accept(File dir, String filename)
                {
                    return filename.endsWith(".db");
                }
            });
            // A missing folder gives null and an empty folder gives length 0. Both show the "no
            // backup" message.
            if (backups == null || backups.length == 0)
                new AlertDialog.Builder(activity)
                    .setMessage("没有找到任何备份~~")
                    .setPositiveButton("好", null)
                    .show();
            else
            {
                new AlertDialog.Builder(activity)
                    .setTitle("选择一个备份")
                    .setNeutralButton("删除全部", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // The check box decides whether the most recently modified backup
                            // survives the delete.
                            final AppCompatCheckBox cb = new AppCompatCheckBox(activity);
                            cb.setText("保留最后一次的备份");
                            AlertDialog secondDialog = new AlertDialog.Builder(activity)
                                .setTitle("删除全部")
                                .setMessage("确定要删除迄今为止所有的备份吗？这样的操作不可恢复！")
                                .setView(cb, 50, 30, 50, 20)
                                .setPositiveButton("删除", new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        // With the box ticked, the entry kept is the backup
                                        // modified last.
                                        int latest = 0;
                                        // Example: with three files modified at times 10, 30 and
                                        // 20, latest ends at index 1. On equal times the earlier
                                        // index stays, because the comparison is strict.
                                        for (int i = 1; i < backups.length; i++)
                                            if (new File(path + backups[i]).lastModified() > new File(path + backups[latest]).lastModified())
                                                latest = i;
                                        // Unticked, every listed file is deleted. Ticked, every
                                        // file except index latest is deleted.
                                        for (int i = 0; i < backups.length; i++)
                                            if (!cb.isChecked() || i != latest)
                                                new File(path + backups[i]).delete();
                                    }
                                })
                                .setNegativeButton("取消", null)
                                .show();
                            // Buttons exist only after show(), so the destructive button is
                            // colored afterwards.
                            secondDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.RED);
                        }
                    })
                    .setAdapter(new BaseAdapter()
                    {
                        @Override
                        public int getCount()
                        {
                            // One row per file name captured when the folder was listed.
                            return backups.length;
                        }

                        @Override
                        public Object getItem(int position)
                        {
                            // Items are identified by position; the name is read from backups in
                            // getView.
                            return position;
                        }

                        @Override
                        public long getItemId(int position)
                        {
                            return position;
                        }

                        @Override
                        public View getView(int position, View convertView, ViewGroup parent)
                        {
                            ViewHolder holder;
                            View view = convertView;
                            // Recycled rows reuse the holder stored in their tag; only new rows
                            // are inflated.
                            if (convertView == null)
                            {
                                // 获得对应的新的 View holder
                                view = activity.getLayoutInflater().inflate(android.R.layout.simple_list_item_2, parent, false);
                                holder = new ViewHolder(view);
                                view.setTag(holder);
                            } else
                            {
                                holder = (ViewHolder) view.getTag();
                            }
                            // 在结点上显示名字
                            ((TextView) holder.view.findViewById(android.R.id.text1)).setText(backups[position]);
                            ((TextView) holder.view.findViewById(android.R.id.text2))
                                .setText(FileUtils.SizeFormatter.format(new File(path + backups[position]).length()) + " • " + FileUtils.getFileDate(path + backups[position]));
                            return view;
                        }

                        // Holds only the row view. findViewById still runs on each bind.
                        class ViewHolder
                        {
                            private View view;

                            public ViewHolder(View view)
                            {
                                this.view = view;
                            }
                        }
                    }, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, final int which)
                        {
                            try
                            {
                                // The chosen backup is copied to "passwords_temp" before any
                                // password is asked, so the live database is untouched until the
                                // check passes. If the copy fails, the tap ends silently.
                                FileUtils.FileCopier.copy(new File(path + backups[which]), activity.getDatabasePath("passwords_temp"));
                            } catch (Exception e)
                            {
                                e.printStackTrace();
                                return;
                            }
                            final TextInputLayout editText = MainActivity.createInputLayout(activity, "确认密码", null);
                            editText.getEditText().setInputType(InputType.TYPE_CLASS_TEXT
                                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            editText.setPadding(50, 30, 50, 20);
                            // Its dismiss listener is the caller's callback, which fires after a
                            // successful import or after Cancel.
                            final AlertDialog importDialog = new AlertDialog.Builder(activity)
                                .setTitle("解密数据库")
                                .setMessage("    导入备份后您所有的现在显示的账户将对丢失！\n\n    如果确定导入，请在下方键入要导入的数据库的密码")
                                .setPositiveButton("导入", null)
                                .setNegativeButton("取消", null)
                                .setView(editText)
                                .setOnDismissListener(callback)
                                .show();
                            importDialog
                                .getButton(DialogInterface.BUTTON_POSITIVE)
                                .setOnClickListener(new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View view)
                                    {
                                        // Same table layout as the live database, used to open the
                                        // temporary copy.
                                        ArrayList<Map<String, String[]>> tables =
                                            new ArrayList<Map<String, String[]>>();
                                        Map<String, String[]> table = new HashMap<String,
                                            String[]>();
                                        table.put("table", new String[]{"password"});
                                        table.put("field", new String[]{"name", "host", "user", "pw", "time"});
                                        tables.add(table);
                                        Database db;
                                        try
                                        {
                                            // Opens the temporary copy at version 4. An exception
                                            // here means the file could not be opened as this
                                            // database, and the dialog stays open with an error.
                                            db = new Database(activity, "passwords_temp", tables, 4);
                                        } catch (Exception t)
                                        {
                                            editText.setError("数据库文件不正确");
                                            editText.setErrorEnabled(true);
                                            return;
                                        }
                                        try
                                        {
                                            Cursor cursor = db.query("password");
                                            try
                                            {
                                                // If the backup has no rows, moveToFirst fails and
                                                // getString throws. The catch below then reports a
                                                // wrong password or a bad file.
                                                cursor.moveToFirst();
                                                String password = editText.getEditText().getText().toString();
                                                // Decrypting the first entry checks the entered password
                                                com.mcxiaoke.next.utils.b.a.楦(cursor.getString(cursor.getColumnIndexOrThrow("pw")), com.mcxiaoke.next.utils.b.b_2.鍚煎晩(password));
                                                // The temporary copy replaces the live database file
                                                // only after the first entry's check succeeded.
                                                FileUtils.FileCopier.copy(activity.getDatabasePath("passwords_temp"), activity.getDatabasePath("passwords"));
                                                // 密码无误，因此备份成功完成。
                                                MainApplication.savePassword(editText.getEditText().getText().toString());
                                                Toast.makeText(activity.getApplicationContext(), "导入成功", Toast.LENGTH_LONG).show();
                                                AppUtils.logEvent("已导入新的数据库");
                                                // Result 1 tells the calling activity that its data
                                                // changed.
                                                activity.setResult(1);
                                                importDialog.dismiss();
                                            } finally
                                            {
                                                // The finally block closes the cursor whether the
                                                // import succeeded or threw.
                                                if (cursor != null) cursor.close();
                                            }
                                        } catch (Exception e)
                                        {
                                            editText.setError("密码错误或数据库文件不正确");
                                            editText.setErrorEnabled(true);
                                        }
                                    }
                                });
                        }
                    }).setPositiveButton("取消", null)
                    .show();
                // Only this branch, where the list dialog was shown, returns true.
                flag = true;
            }
        }
        return flag;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 0 here comes from the device admin request. Its result code is ignored, and
        // the state is read back from the system.
        switch (requestCode)
        {
            case 0:
                antiPreference.setChecked(devicePolicyManager.isAdminActive(new ComponentName
                    (SettingsActivity.this, DeviceAdminReceiver.class)));
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The preference XML must be loaded before any findPreference call below.
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_general);
        // Both fields must be set before getDelegate, which reads them when configuring the "anti"
        // switch.
        devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        antiPreference = (SwitchPreference) findPreference("anti");
        // The result defaults to 0 and is raised to 1 by preference changes, a password change or
        // an import.
        setResult(0);
        AppUtils.initialize(this);
        setupActionBar();

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Registered before getDelegate, so preference writes made from its listeners also set the
        // result to 1.
        prefs.registerOnSharedPreferenceChangeListener(prefListener = new PrefChangeListener());

        // Runs last, after every field it depends on is assigned.
        getDelegate();
    }

    @Override
    protected void onDestroy()
    {
        // Unregisters the same listener instance that onCreate registered.
        prefs.unregisterOnSharedPreferenceChangeListener(prefListener);
        prefListener = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                // The up arrow closes this screen and returns the current result to the caller.
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // Lets the list apply system window insets, so its content is not drawn under the system
        // bars.
        getListView().setFitsSystemWindows(true);
    }

    private class PrefChangeListener implements
        SharedPreferences.OnSharedPreferenceChangeListener
    {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
        {
            // Any key change marks the result as 1, including the "secret_code" writes made from
            // this screen.
            setResult(1);
        }
    }
}
