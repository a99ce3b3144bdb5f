/*
 * Password-gated maintenance dialogs for the settings screens. The two clearLog overloads, one per
 * Preference type, ask for the app password, delete the log file and disable the given preference;
 * they differ only in how the typed text is hashed before comparing with
 * PassportApp.getPassword(). importDB lists .db backups under external storage's Passport folder,
 * lets the user delete them or pick one, copies the pick to a scratch database, checks the typed
 * password by decrypting a row, and only then overwrites the live database. Results reach callers
 * through their listeners, not the return value.
 */
package cn.jalnevan.passport.ui.activities.settings;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Environment;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.Preference;
import android.support.v7.widget.AppCompatCheckBox;
import android.text.InputType;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import cn.jalnevan.passport.PassportApp;
import cn.jalnevan.passport.R;
import cn.jalnevan.passport.db.SQLHelper;
import cn.jalnevan.passport.io.FileDo;
import cn.jalnevan.passport.ui.activities.PassportActivity;
import cn.jalnevan.passport.utils.AppUtils;

import com.mcxiaoke.next.utils.CryptoUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 设置页面的工具类
 */

public class SettingsUtils {

    /**
     * 清空日志文件，此方法将校验密码。同时会更新设置页面的清空日志项
     *
     * @param ctx  上下文
     * @param pref 要更新的设置项
     */
    public static void clearLog(final Activity ctx, final Preference pref) {
        final TextInputLayout il = PassportActivity.createInputLayout(ctx, ctx.getString(R.string.need_password), null);
        il.setPadding(50, 30, 50, 20);
        il.getEditText().setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);

        // The positive button gets null here and a real listener after show(): a builder listener
        // would always dismiss the dialog, while one set on the Button keeps it open after a wrong
        // password. getButton returns null before show().
        final AlertDialog ad = new AlertDialog.Builder(ctx).setView(il).setTitle(R.string.enter_password).setPositiveButton(R.string.confirm, null).setNegativeButton(R.string.cancel, null).setCancelable(false).show();
        ad.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Derives a passphrase from the typed text via SQLHelper and Base64-encodes it
                // with DEFAULT flags, which append a line break; the match is exact string
                // equality, so the stored value has to carry the same encoding.
                if (Base64.encodeToString(SQLHelper.getEncryptPassphrase(il.getEditText().getText().toString()), Base64.DEFAULT).equals(PassportApp.getPassword())) {
                    // delete() also returns false when the log file does not exist, so a missing
                    // log takes the error toast branch.
                    if (AppUtils.getLogFile().delete()) {
                        Snackbar.make(ctx.findViewById(android.R.id.content), R.string.log_has_been_wiped, Snackbar.LENGTH_LONG).show();
                        ad.dismiss();
                        // A null pref is allowed: the log is still wiped and only the settings row
                        // is left unchanged.
                        if (pref != null) {
                            pref.setSummary(R.string.no_logs);
                        }
                        if (pref != null) {
                            pref.setEnabled(false);
                        }
                    } else {
                        Toast.makeText(ctx, R.string.error_while_wiping, Toast.LENGTH_LONG).show();
                    }
                } else {
                    il.setErrorEnabled(true);
                    il.setError(ctx.getString(R.string.can_not_confirm_identify));
                }
            }
        });
    }

    /**
     * 同上，用于 android.preference.Preference 设置项，密码以MD5校验
     *
     * @param ctx  上下文
     * @param pref 要更新的设置项
     */
    public static void clearLog(final Activity ctx, final android.preference.Preference pref) {
        final TextInputLayout il = PassportActivity.createInputLayout(ctx, ctx.getString(R.string.need_password), null);
        il.setPadding(50, 30, 50, 20);
        il.getEditText().setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);

        final AlertDialog ad = new AlertDialog.Builder(ctx).setView(il).setTitle(R.string.enter_password).setPositiveButton(R.string.confirm, null).setNegativeButton(R.string.cancel, null).setCancelable(false).show();
        ad.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same flow as the overload above, but the typed text is MD5-hashed by CryptoUtils
                // before the comparison.
                if (CryptoUtils.HASH.md5(il.getEditText().getText().toString()).equals(PassportApp.getPassword())) {
                    if (AppUtils.getLogFile().delete()) {
                        Snackbar.make(ctx.findViewById(android.R.id.content), R.string.log_has_been_wiped, Snackbar.LENGTH_LONG).show();
                        ad.dismiss();
                        if (pref != null) {
                            pref.setSummary(R.string.no_logs);
                        }
                        if (pref != null) {
                            pref.setEnabled(false);
                        }
                    } else {
                        Toast.makeText(ctx, R.string.error_while_wiping, Toast.LENGTH_LONG).show();
                    }
                } else {
                    il.setErrorEnabled(true);
                    il.setError(ctx.getString(R.string.can_not_confirm_identify));
                }
            }
        });
    }

    /**
     * 导入<b>旧版本</b>备份的数据库。
     *
     * @param ctx 应用上下文
     * @see SettingsUtils#importDB(Activity, DialogInterface.OnDismissListener, DialogInterface.OnCancelListener)
     */
    @Deprecated
    public static boolean importDB(final Activity ctx, final DialogInterface.OnDismissListener l) {
        // A listener that does nothing, as importDB calls it on every dismiss and cancel.
        return importDB(ctx, l, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });
    }

    /**
     * 导入<b>旧版本</b>备份的数据库。
     *
     * @param ctx 应用上下文
     * @see Manifest.permission#WRITE_EXTERNAL_STORAGE
     */
    @Deprecated
    public static boolean importDB(final Activity ctx, final DialogInterface.OnDismissListener l, final DialogInterface.OnCancelListener onCancelListener) {
        // On Android M and later a missing storage permission is requested with request code 0 and
        // false is returned without any dialog; the caller has to invoke importDB again once the
        // grant arrives.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ctx.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                ctx.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                return false;
            }
        }
        // The path ends with a slash because file names are appended to it directly everywhere
        // below.
        final String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Passport/";
        final File f = new File(path);
        // list() yields null when the folder is absent or unreadable, which is handled together
        // with the empty case below.
        final String[] file = f.list(new FilenameFilter() {
            @Override
            public boolean accept(File file, String filename) {
                return filename.endsWith(".db");
            }
        });
        if (file == null || file.length == 0) {
            // Dismissing this notice is forwarded to onCancelListener, so callers hear about the
            // no-backup case the same way as a cancel.
            new AlertDialog.Builder(ctx).setMessage(R.string.no_backup_found).setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    onCancelListener.onCancel(dialog);
                }
            }).setPositiveButton("好", null).show();
            return false;
        }
        new AlertDialog.Builder(ctx).setTitle(R.string.choose_a_backup).setNeutralButton("删除全部", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final AppCompatCheckBox cb = new AppCompatCheckBox(ctx);
                cb.setText("保留最后一次的备份");
                cb.setPadding(50, 30, 50, 20);
                // The checkbox lets one backup survive; the delete button is coloured red after
                // show() because the button only exists from then on.
                new AlertDialog.Builder(ctx).setTitle("删除全部").setMessage("确定要删除迄今为止所有的备份吗？这样的操作不可恢复！").setView(cb).setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With the box ticked, the backup modified last is kept.
                        int latest = 0;
                        for (int i = 1; i < file.length; i++) {
                            // Strict > keeps the first index among equal times: for times 100,
                            // 300, 300 latest ends at 1.
                            if (new File(path + file[i]).lastModified() > new File(path + file[latest]).lastModified()) {
                                latest = i;
                            }
                        }
                        for (int i = 0; i < file.length; i++) {
                            if (!cb.isChecked() || i != latest) {
                                new File(path + file[i]).delete();
                            }
                        }
                        // Listeners receive null instead of a dialog here and in the cancel
                        // branch, so onCancel implementations have to tolerate a null argument.
                        onCancelListener.onCancel(null);
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onCancelListener.onCancel(null);
                    }
                }).show().getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.RED);
            }
        }).setOnCancelListener(onCancelListener).setAdapter(new BaseAdapter() {
            // Stored as the row's tag so a recycled convertView gives back its root view.
            class ViewHolder {
                private View view;

                public ViewHolder(View root) {
                    view = root;
                }
            }

            @Override
            public int getCount() {
                return file.length;
            }

            @Override
            public Object getItem(int position) {
                // Items are their own positions; file names are read straight from the captured
                // array.
                return position;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                ViewHolder holder;
                if (convertView == null) {
                    // Reuses the platform two-line item: text1 shows the file name, text2 its
                    // formatted size and last-modified time.
                    convertView = ctx.getLayoutInflater().inflate(android.R.layout.simple_list_item_2, parent, false);
                    holder = new ViewHolder(convertView);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                ((TextView) holder.view.findViewById(android.R.id.text1)).setText(file[position]);
                ((TextView) holder.view.findViewById(android.R.id.text2)).setText(FileDo.FileSizeUtil.FormetFileSize(new File(path + file[position]).length()) + " • " + FileDo.getFileLastModifiedTime(path + file[position]));
                return convertView;
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, final int which) {
                try {
                    // Copies the chosen backup over the scratch database "passwords_temp" first,
                    // so checking it never touches the live "passwords" database.
                    FileDo.CopyUtil.copySingleFile(new File(path + file[which]), ctx.getDatabasePath("passwords_temp"));
                    final TextInputLayout et = PassportActivity.createInputLayout(ctx, "确认密码", null);
                    et.getEditText().setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                    et.setPadding(50, 30, 50, 20);
                    final AlertDialog ad = new AlertDialog.Builder(ctx).setTitle("解密数据库").setCancelable(false).setMessage("    导入备份后您所有的现在显示的账户将对丢失！\n\n    如果确定导入，请在下方键入要导入的数据库的密码").setPositiveButton("导入", null).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onCancelListener.onCancel(dialog);
                        }
                    }).setView(et).show();
                    // Overridden after show(), as in clearLog, so a wrong password keeps this
                    // dialog open with an error.
                    ad.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Describes the expected schema to SQLHelper: one table "password"
                            // with five columns; 12 is passed as is.
                            final ArrayList<Map<String, Object>> list = new ArrayList<>();
                            final Map<String, Object> map = new HashMap<>();
                            map.put("table", new String[]{"password"});
                            map.put("field", new String[]{"name", "host", "user", "pw", "time"});
                            list.add(map);
                            final SQLHelper db;
                            try {
                                // Any failure opening the scratch file with this schema is
                                // reported as a wrong database file and leaves the dialog open.
                                db = new SQLHelper(ctx, "passwords_temp", list, 12);
                            } catch (Exception ignored) {
                                et.setError("数据库文件不正确");
                                et.setErrorEnabled(true);
                                return;
                            }
                            try (Cursor rs = db.select("password")) {
                                // On an empty table moveToFirst returns false and getString
                                // throws, which lands in the catch below as a wrong password or
                                // file.
                                rs.moveToFirst();
                                // 解密首条记录以校验密码，失败时抛出异常
                                CryptoUtils.AES.decrypt(rs.getString(rs.getColumnIndexOrThrow("pw")), CryptoUtils.HASH.md5(et.getEditText().getText().toString()));
                                // Only after the first row decrypts with the MD5 of the typed text
                                // is the live database overwritten, after which the new key is set
                                // from that plain text.
                                FileDo.CopyUtil.copySingleFile(ctx.getDatabasePath("passwords_temp"), ctx.getDatabasePath("passwords"));
                                PassportApp.updateKey(et.getEditText().getText().toString());
                                Toast.makeText(ctx.getApplicationContext(), "导入成功", Toast.LENGTH_LONG).show();
                                AppUtils.writeLog("已导入新的数据库");
                                ad.dismiss();
                                // l receives null rather than the dialog; the app is then reloaded
                                // so it reads the replaced database.
                                l.onDismiss(null);
                                ((PassportApp) ctx.getApplication()).reload();
                            } catch (Exception ignored) {
                                et.setError("密码错误或数据库文件不正确");
                                et.setErrorEnabled(true);
                            }
                        }
                    });
                } catch (Exception e) {
                    // A failed copy only logs a stack trace: no password dialog follows and
                    // neither listener is called.
                    e.printStackTrace();
                }
            }
        }).setCancelable(false).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            // The chooser ignores back and outside touch, so this button and the delete flow are
            // the ways out; both call onCancelListener directly.
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onCancelListener.onCancel(dialog);
            }
        }).show();
        // true means only that the chooser is showing; success of the import is signalled through
        // l.
        return true;
    }
}
