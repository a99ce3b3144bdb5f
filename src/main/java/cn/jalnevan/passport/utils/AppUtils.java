/*
 * Gathers static helpers used across the app's screens. They cover an optional append-only log,
 * navigation bar styling, and turning a comma-separated tag id string into coloured Tag objects
 * from the tags table. Others prompt for a store rating, copy to the clipboard, copy preference
 * maps into an editor, read a package's signature hash, show dialogs and Snackbar tips, and look
 * up favourites. Many helpers read the default SharedPreferences under keys such as "record",
 * "navigation", "rate" and "version", so their behaviour follows the user's settings. The class
 * holds no state of its own; database helpers take an SQLHelper from the caller and close each
 * cursor they open.
 */
package cn.jalnevan.passport.utils;

import android.Manifest;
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
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.Toast;

import cn.jalnevan.passport.PassportApp;
import cn.jalnevan.passport.R;
import cn.jalnevan.passport.base.showcase.BasePass;
import cn.jalnevan.passport.data.PassFactory;
import cn.jalnevan.passport.db.SQLHelper;

import com.cunoraz.tagview.Tag;
import com.mcxiaoke.next.utils.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

// 应用工具类
@SuppressWarnings("unused")
public class AppUtils {

  // 应用外部存储文件夹
  public static String getExDir() {
    // Only builds the path string; nothing here creates the directory or checks that external
    // storage is mounted.
    return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/cn.jalnevan.passport/files";
  }

  // 写入日志
  public static boolean writeLog(CharSequence info) {
    // Logging is opt-in: with the "record" preference unset or false, nothing is written and false
    // is returned.
    if (!PreferenceManager.getDefaultSharedPreferences(PassportApp.getApplication()).getBoolean("record", false)) {
      return false;
    }
    // Requires external-storage write permission; when it is missing, the else branch turns
    // "record" off so later calls return early without reaching this check.
    if (ContextCompat.checkSelfPermission(PassportApp.getApplication(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
        == PackageManager.PERMISSION_GRANTED) {
      File file = getLogFile();
      OutputStream outputStream = null;
      // Each entry is one line: a timestamp from the current time's default string form, the info
      // text, then a newline.
      CharSequence output = "Passport Log:[" + Calendar.getInstance().getTime().toString() + "]" + info + "\n";
      try {
        // Creates the parent directories and the file on first use so the stream below can open
        // it.
        if (!file.exists()) {
          file.getParentFile().mkdirs();
          file.createNewFile();
        }
        // The true flag appends, so the log grows across calls instead of being overwritten.
        outputStream = new FileOutputStream(file, true);
        outputStream.write(output.toString().getBytes());
        outputStream.flush();
      } catch (IOException e) {
        e.printStackTrace();
        return false;
      } finally {
        // A failed close also reports false, even after the bytes were written.
        try {
          if (outputStream != null) {
            outputStream.close();
          }
        } catch (IOException e) {
          e.printStackTrace();
          return false;
        }
      }
    } else {
      PreferenceManager.getDefaultSharedPreferences(PassportApp.getApplication()).edit()
                       .putBoolean("record", false).apply();
      return false;
    }
    // True only when both the write and the close succeeded.
    return true;
  }

  // 获得日志文件
  public static File getLogFile() {
    return new File(PassportApp.getApplication().getFilesDir() + "/log.txt");
  }

  // 根据设置为导航栏着色，或将其设为半透明
  public static void customActivity(Activity context) {
    // With "navigation" on, the bar gets the primary colour; otherwise the window is drawn
    // translucent behind the navigation bar instead.
    if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("navigation", false)) {
      context.getWindow().setNavigationBarColor(context.getResources().getColor(R.color.color_primary));
    } else {
      context.getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
                                   WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
    }
  }

  /**
   * Shortcut that marks every looked-up tag as deletable.
   */
  public static List<Tag> splitTags(SQLHelper sqlHelper, String tags) {
    return splitTags(sqlHelper, tags, true);
  }

  /**
   * Returns one Tag per comma-separated id, in input order. An empty string, or any string
   * containing "-1", gives a single uncategorised tag with id -1, so "3,-1" yields just that one
   * tag. Otherwise each id is looked up; for "2,7" where only row 2 exists, the result is tag 2
   * followed by an uncategorised placeholder for 7.
   */
  public static List<Tag> splitTags(SQLHelper sqlHelper, String tags, boolean isDeletable) {
    List<Tag> tagList = new ArrayList<>();
    if (StringUtils.isEmpty(tags) || tags.contains("-1")) {
      Tag tag = new Tag("未分类");
      tag.layoutColor = PassportApp.getApplication().getColor(R.color.color_primary);
      tag.id = -1;
      tagList.add(tag);
    } else {
      String[] tagArray = tags.split(",");
      for (String id : tagArray) {
        // Limit "1" reads at most one row per id.
        Cursor cursor = sqlHelper.getReadableDatabase().query("tags", new String[]{"name", "color"},
                                                              "_id = ?", new String[]{id}, null, null, null, "1");
        // An id with no row becomes the same id -1 placeholder, with isDeletable left at the Tag
        // default.
        if (cursor.getCount() <= 0) {
          Tag tag = new Tag("未分类");
          tag.layoutColor = PassportApp.getApplication().getColor(R.color.color_primary);
          tag.id = -1;
          tagList.add(tag);
        } else {
          cursor.moveToFirst();
          Tag tag = new Tag(cursor.getString(cursor.getColumnIndexOrThrow("name")));
          tag.id = Integer.valueOf(id);
          tag.isDeletable = isDeletable;
          // The colour column holds text that parses to a packed ARGB int.
          tag.layoutColor = Integer.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("color")));
          // Text and delete-icon colours contrast with the background: black on light tags, white
          // on tags that ColorUtil.isDarkColor reports as dark.
          if (!ColorUtil.isDarkColor(Color.red(tag.layoutColor), Color.green(tag.layoutColor),
                                     Color.blue(tag.layoutColor))) {
            tag.tagTextColor = Color.BLACK;
            tag.deleteIndicatorColor = Color.BLACK;
          } else {
            tag.tagTextColor = Color.WHITE;
            tag.deleteIndicatorColor = Color.WHITE;
          }
          tagList.add(tag);
        }
        // Closed on both branches, once per id.
        cursor.close();
      }
    }
    return tagList;
  }

  // 用户评价
  public static void checkRate(final Activity activity, boolean force) {
    final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
    boolean rated = sp.getBoolean("rate", false);
    // Shows the prompt unless the user already answered, or whenever force is set. Only the two
    // answer buttons store "rate" as true; the neutral button just dismisses, so the dialog
    // returns on the next call.
    if (!rated || force) {
      View view = activity.getLayoutInflater().inflate(R.layout.dialog_rate, null);
      new AlertDialog.Builder(activity).setView(view)
                                       .setPositiveButton("当然！", new DialogInterface.OnClickListener() {
                                         @Override
                                         public void onClick(DialogInterface dialog, int which) {
                                           // If no app handles the market: URI, nothing opens,
                                           // and "rate" is still saved.
                                           try {
                                             // Opens the store listing for this app's package id
                                             // through a market: URI.
                                             activity.startActivity(new Intent
                                                                        ("android.intent.action.VIEW",
                                                                         Uri.parse("market://details?id="
                                                                                       + "cn" + "." + "jalnevan" + "."
                                                                                       + "passport")));
                                           } catch (ActivityNotFoundException e) {
                                           }
                                           Toast.makeText(activity, "谢谢~~", Toast.LENGTH_LONG).show();
                                           sp.edit().putBoolean("rate", true).apply();
                                         }
                                       }).setNegativeButton("不可能！", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          Toast.makeText(activity, "如果您有什么意见或建议，可以在“关于”页面联系到我哦", Toast.LENGTH_LONG).show();
          sp.edit().putBoolean("rate", true).apply();
        }
      }).setNeutralButton("回头再说", null).show();
    }
  }

  /**
   * Clears all default preferences only when the stored "version" is exactly 24; since 24 is below
   * 63, the outer test never changes that outcome. A missing version reads as -1, so fresh
   * installs keep their settings. Nothing here writes a new version value.
   */
  @SuppressLint("CommitPrefEdits")
  public static void doUpdate() {
    // Force preference reset
    if ((PreferenceManager.getDefaultSharedPreferences(PassportApp.getApplication()).getInt("version", -1)
        < 63)) {
      if ((PreferenceManager.getDefaultSharedPreferences(PassportApp.getApplication()).getInt("version", -1)
          == 24)) {
        PreferenceManager.getDefaultSharedPreferences(PassportApp.getApplication()).edit().clear().apply();
      }
    }
  }

  /**
   * @param view the view showing the tip
   * @param text what to copy
   */
  public static void clipboard(View view, String text) {
    // Copies the text as an unlabelled plain-text clip, then shows the "copied" Snackbar on the
    // given view.
    ClipboardManager clipboard = (ClipboardManager) view.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
    clipboard.setPrimaryClip(ClipData.newPlainText(null, text));
    Snackbar.make(view, R.string.copied, Snackbar.LENGTH_LONG)
            .setAction("清除", v -> {
              ClipboardManager clipboard2 = (ClipboardManager) view.getContext()
                                                               .getSystemService(Context.CLIPBOARD_SERVICE);
              clipboard2.setPrimaryClip(ClipData.newPlainText(null, ""));
            }).show();
  }

  /**
   * Synchronize preference
   */
  public static void syncPreferences(SharedPreferences.Editor editor, Map<String, ?> pref) {
    // Only Boolean, Integer and String values are copied; Long, Float and string-set entries are
    // skipped without notice. Keys already in the editor but absent from the map are left as they
    // are.
    for (Map.Entry<String, ?> each : pref.entrySet()) {
      Object value = each.getValue();
      if (value instanceof Boolean) {
        editor.putBoolean(each.getKey(), (Boolean) value);
      } else if (value instanceof Integer) {
        editor.putInt(each.getKey(), (Integer) value);
      } else if (value instanceof String) {
        editor.putString(each.getKey(), (String) value);
      }
    }
    // Applies asynchronously, so the caller does not need to call apply or commit again.
    editor.apply();
  }

  /**
   * Get package signature
   */
  public static int getSign(Context context, String packageName) {
    // Returns the hash code of the first signature. It returns 0 when the package name is empty,
    // the package is not installed, or the package reports no signatures.
    Signature[] signatures = getRawSignature(context, packageName);
    if (signatures == null || signatures.length == 0) {
      return 0;
    } else {
      return signatures[0].hashCode();
    }
  }

  /**
   * Get package signature and convert to Signature obj
   */
  private static Signature[] getRawSignature(Context context, final String packageName) {
    // Returning null here, or on an unknown package or a null PackageInfo, lets getSign map all of
    // these cases to 0.
    if (packageName == null || packageName.length() == 0) {
      return null;
    }
    final PackageManager packageManager = context.getPackageManager();
    final PackageInfo packageInfo;
    try {
      // GET_SIGNATURES asks the package manager to fill PackageInfo.signatures.
      packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
    } catch (PackageManager.NameNotFoundException pE) {
      return null;
    }
    if (packageInfo == null) {
      return null;
    }
    return packageInfo.signatures;
  }

  /**
   * Show a simple dialog
   *
   * @param msg message to show
   */
  public static AlertDialog showAlert(@NonNull final Context context,
                                      final String title, @NonNull final String msg,
                                      final DialogInterface.OnDismissListener dismissListener) {
    final AlertDialog alert = new AlertDialog.Builder(context).create();
    // A null or empty title leaves the dialog without a title.
    if (title != null && StringUtils.isNotEmpty(title)) {
      alert.setTitle(title);
    }
    alert.setMessage(msg);
    if (dismissListener != null) {
      alert.setOnDismissListener(dismissListener);
    }
    // Shown before returning, so the caller gets a visible dialog it can dismiss or adjust.
    alert.show();
    return alert;
  }

  @Deprecated
  public static void showTip(final Activity activity, final String msg) {
    // Anchors the tip to the activity's content root view.
    Snackbar.make(activity.findViewById(android.R.id.content), msg, Snackbar.LENGTH_LONG).show();
  }

  public static void showTip(View view, final String msg) {
    Snackbar.make(view, msg, Snackbar.LENGTH_LONG).show();
  }

  public static BasePass handlePassport(Cursor cursor) {
    return PassFactory.Companion.decodePassFromCursor(cursor);
  }

  /**
   * 检测设备是否有导航栏（既无物理菜单键也无返回键），并返回 boolean 值。
   */
  @SuppressLint("NewApi")
  public static boolean checkDeviceHasNavigationBar(Context context) {
    // True only when the device has neither a permanent menu key nor a hardware back key; either
    // key alone makes this return false.
    boolean hasMenuKey = ViewConfiguration.get(context).hasPermanentMenuKey();
    boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
    return !hasMenuKey && !hasBackKey;
  }

  /**
   * 判断当前是否为横屏显示
   *
   * @param context 上下文
   * @return 如果是横屏显示返回 true ，反之为 false。
   */
  public static boolean isLandscape(Context context) {
    int orientation = context.getResources().getConfiguration().orientation;
    // The double negation is true exactly when the orientation is landscape, and false for
    // portrait or undefined.
    return !(orientation != Configuration.ORIENTATION_LANDSCAPE);
  }

  public static boolean isFavorite(SQLHelper sqlHelper, String typeOfObject, int objectId) {
    // -1 is the not-found marker returned by getFavoritePosition.
    return getFavoritePosition(sqlHelper, typeOfObject, objectId) != -1;
  }

  /**
   * Returns the _id of the first favorites row matching both type and link id, not a list index,
   * so a matching row with _id 12 gives 12. Returns -1 when no row matches.
   */
  public static int getFavoritePosition(SQLHelper sqlHelper, String typeOfObject, int objectId) {
    int flag = -1;
    Cursor cursor = sqlHelper.getReadableDatabase()
                             .query("favorites", null, "type=? AND link_id=?",
                                    new String[]{String.valueOf(typeOfObject), String.valueOf(objectId)},
                                    null, null, null, "1");
    if (cursor.getCount() > 0) {
      cursor.moveToFirst();
      flag = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
    }
    cursor.close();
    return flag;
  }
}
