/*
 * Static helpers used across the app. They copy and clean default SharedPreferences, turn
 * comma-separated tag ids into Tag objects, show snackbars, dialogs and a rating prompt, copy text
 * to the clipboard, read a package's signing signatures, look up favorites, and set window flags
 * from preferences. Several helpers reach the application singleton PassportApp.getInstance() or
 * its static database rather than taking them as parameters.
 */
package app.util;

import com.mcxiaoke.next.utils.StringUtils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.Toast;

import cn.jalnevan.passport.PassportApp;
import cn.jalnevan.passport.R;
import cn.jalnevan.passport.base.showcase.BasePass;
import cn.jalnevan.passport.db.PassportDatabaseWrapper;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import androidx.appcompat.app.AlertDialog;

import app.passport.transfer.PasswordCursorReader;
import app.data.entity.Favorite;
import app.data.entity.Tag;

public class PassportUtils {



    /**
     * Only Boolean, Integer and String values are copied; Long, Float and string-set values are
     * skipped silently. Keys already in the editor's file that are absent from the map are left in
     * place.
     */
    public static void putAllPreferences(SharedPreferences.Editor editor, Map<String, ?> allPrefs) {
        for (Map.Entry<String, ?> entry : allPrefs.entrySet()) {
            Object v = entry.getValue();
            if (v instanceof Boolean)
                editor.putBoolean(entry.getKey(), (Boolean) v);
            else if (v instanceof Integer)
                editor.putInt(entry.getKey(), (Integer) v);
            else if (v instanceof String)
                editor.putString(entry.getKey(), (String) v);
        }
        // A single apply after the loop writes all puts together, asynchronously.
        editor.apply();
    }



    public static List<Tag> parseTagList(String tagIds) {
        List<Tag> list = new ArrayList<>();
        // Null, empty, or any string containing "-" (such as "-1") yields one placeholder tag in
        // the primary color with the "uncatalogued" label, and no database lookup happens.
        if (StringUtils.isEmpty(tagIds) || tagIds.contains("-")) {
            Tag entry = new Tag();
            entry.color = PassportApp.getInstance().getColor(R.color.color_primary);
            entry.key = PassportApp.getInstance().getString(R.string.uncatalogued);
            list.add(entry);
            return list;
        }
        // For example, "3,7" looks up ids 3 and 7 in order. A blank or non-numeric piece, as in
        // "3,,7", makes Integer.parseInt throw NumberFormatException.
        String[] ids = tagIds.split(",");
        for (String id : ids) {
            Tag dbCategory = PassportApp.database.getTagDao()
                    .findById(Integer.parseInt(id));
            // An id with no row still yields a placeholder tag in the error color, so the list
            // keeps one entry per id, in the same order.
            if (dbCategory == null) {
                dbCategory = new Tag();
                dbCategory.key = "未知";
                dbCategory.color = PassportApp.getInstance().getColor(R.color.color_error);
            }
            list.add(dbCategory);
        }

        return list;
    }

    // 弹出提示
    public static void showSnackbar(View view, String text) {
        Snackbar
                .make(view, text, Snackbar.LENGTH_LONG)
                .show();
    }

    public static int getSignatureHash(Context context, String packageName) {
        // Only the first signature is hashed; a missing package, an empty name or no signatures
        // all return 0.
        Signature[] signatureArray = getPackageSignatures(context, packageName);
        if (signatureArray == null || signatureArray.length == 0) {
            return 0;
        }

        return signatureArray[0].hashCode();
    }

    public static Signature[] getPackageSignatures(Context context, String packageName) {
        // Null or empty names return null before the package manager is queried.
        if ((packageName == null) || (packageName.length() == 0)) {
            return null;
        }

        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            // The GET_SIGNATURES flag is what fills packageInfo.signatures; without it that field
            // stays null.
            packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return null;
        }

        if (packageInfo == null) {
            return null;
        }
        return packageInfo.signatures;
    }


    public static void copyToClipboard(final View view, final String value) {
        ClipboardManager cm = (ClipboardManager) view.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        // The value replaces the current primary clip, with a null label.
        cm.setPrimaryClip(ClipData.newPlainText(null, value));
        Snackbar snackbar = Snackbar.make(view, R.string.copied, Snackbar.LENGTH_LONG);
        // The "清除" action overwrites the clip with empty text; it does not restore the earlier
        // clip.
        snackbar.setAction("清除", v -> {
            ClipboardManager clipboard = (ClipboardManager) view.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText(null, ""));
        });
        snackbar.show();
    }

    /**
     * 显示对话框
     *
     * @param context : 当前上下文
     * @param title   : 标题
     * @param msg     : 内容
     * @return : 对话框
     */
    public static AlertDialog showDialog(Context context, String title, String msg, DialogInterface.OnDismissListener listener) {
        // The dialog has no buttons; the title is set only when non-empty, and the listener only
        // when given.
        AlertDialog dialog = new AlertDialog.Builder(context).create();
        if (StringUtils.isNotEmpty(title))
            dialog.setTitle(title);
        dialog.setMessage(msg);
        if (listener != null)
            dialog.setOnDismissListener(listener);
        dialog.show();
        return dialog;
    }


    /**
     * 判断设备是否有物理按键，没有则返回true
     * <p></>
     * KEYCODE_MENU=82
     * KEYCODE_BACK=4
     * KEYCODE_SEARCH=84
     *
     * @param context 当前上下文
     * @return 没有物理按键返回true，否则false
     */
    @SuppressLint("NewApi")
    public static boolean hasNoHardwareKeys(Context context) {
        boolean hasMenuKey = ViewConfiguration.get(context).hasPermanentMenuKey();//是否存在MENU键
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);//是否存在BACK键
        // Only the MENU and BACK keys are checked, and the result is true only when both are
        // absent.
        return !hasMenuKey && !hasBackKey;
    }

    public static int findEntryId(PassportDatabaseWrapper databaseWrapper, String type, int linkId) {
        Favorite entry = databaseWrapper.getFavoriteDao().findByTypeAndLinkId(type, linkId);
        // -1 marks "no favorite"; hasEntry relies on this value.
        return entry != null ? entry.rowId : -1;
    }

    public static boolean hasEntry(PassportDatabaseWrapper databaseWrapper, String type, int linkId) {
        return findEntryId(databaseWrapper, type, linkId) != -1;
    }

    /**
     * 从游标读取Pass
     *
     * @param reader     : 读取器
     * @param cursor     : 游标
     * @return : 数据对象
     */
    @Deprecated
    public static BasePass readPass(PasswordCursorReader reader, Cursor cursor) {
        return reader.readPass(cursor);
    }


    @SuppressLint("CommitPrefEdits")
    public static void clearOldPreferences() {
        // A stored 24 passes both checks and wipes all default preferences. A missing key reads
        // -1, so it passes the first check but not the second, and nothing changes. A value of 170
        // or more skips the whole block.
        int oldVersion = PreferenceManager
                .getDefaultSharedPreferences(PassportApp.getInstance())
                .getInt("version", -1);
        if (oldVersion < 170) {
            //有旧版本留下来的SharedPreferences
            int currentVersion = PreferenceManager
                    .getDefaultSharedPreferences(PassportApp.getInstance())
                    .getInt("version", -1);
            if (currentVersion == 24) {
                PreferenceManager
                        .getDefaultSharedPreferences(PassportApp.getInstance())
                        .edit()
                        .clear()
                        .apply();
            }
        }
    }

    /**
     * 显示评分弹窗
     *
     * @param activity
     * @param forceShow 强制显示
     */
    public static void showRateDialog(Activity activity, boolean forceShow) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
        // Both the "当然！" and "不可能！" buttons store "rate", so afterwards the dialog shows only when
        // forceShow is true. "回头再说" leaves the flag unset, so the prompt returns.
        if (pref.getBoolean("rate", false) && !forceShow) return;
        View v = activity.getLayoutInflater().inflate(R.layout.dialog_rate, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(v);
        builder.setPositiveButton("当然！", (dialog, which) -> {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.passport")));
            } catch (ActivityNotFoundException ignored) {
                // no app store on the device: nothing opens, and "rate" is still stored
            }
            Toast.makeText(activity, "谢谢~~", Toast.LENGTH_LONG).show();
            pref.edit().putBoolean("rate", true).apply();
        });
        builder.setNegativeButton("不可能！", (dialog, which) -> {
            pref.edit().putBoolean("rate", true).apply();
        });
        builder.setNeutralButton("回头再说", null);
        builder.show();
    }

    /**
     * 判断是否为横屏
     */
    public static boolean isLandscape(Context context) {
        // Portrait or an undefined orientation both count as not landscape.
        return context.getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE;
    }


    public static void applyWindowFlags(Activity activity) {
        //防截屏等
        if (PreferenceManager.getDefaultSharedPreferences(activity)
                .getBoolean("secure", true)) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        //导航栏
        if (PreferenceManager.getDefaultSharedPreferences(activity)
                .getBoolean("navigation", false)) {
            // When "navigation" is true the bar takes the primary color. Otherwise setFlags with
            // the same mask and value turns translucent navigation on. Neither branch undoes the
            // other.
            activity.getWindow().setNavigationBarColor(activity.getColor(R.color.color_primary));
        } else {
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
    }
}
