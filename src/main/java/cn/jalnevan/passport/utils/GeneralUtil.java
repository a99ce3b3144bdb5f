/*
 * Small helpers: random ints, a check for activities that answer an intent action, date formatting
 * driven by a preference, and a readable dump of a Bundle.
 */
package cn.jalnevan.passport.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;

import cn.jalnevan.passport.PassportApp;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * 一些常用的小方法
 */
public class GeneralUtil {

  public static int getRandomInt(int limit) {
    // Math.random is below 1 and the cast truncates, so the result runs from 0 to limit - 1; limit
    // 10 gives 0 to 9.
    return (int) (Math.random() * limit);
  }

  /**
   * 检查是否存在能响应隐式 intent 的 Activity
   *
   * @param intent 要检查的 intent action
   */
  public static boolean isIntentAvailable(Context context, String intent) {
    final PackageManager packageManager = context.getPackageManager();
    final Intent i = new Intent(intent);
    List<ResolveInfo> resolveInfo =
      packageManager.queryIntentActivities(i,
        PackageManager.MATCH_DEFAULT_ONLY);
    // MATCH_DEFAULT_ONLY counts only activities that accept implicit intents through the DEFAULT
    // category.
    return resolveInfo.size() > 0;
  }

  /**
   * 按设置转换成标准日期或易读日期
   */
  public static String getStandardDate(long time) {
    // With "lasted_regular" true the date uses the fixed pattern; otherwise it uses the relative
    // phrase, which is also the default.
    return DateUtil.transform(new Date(time), PreferenceManager.getDefaultSharedPreferences(PassportApp.getApplication()).getBoolean("lasted_regular", false));
  }

  /**
   * Nested Bundles are written recursively in the same bracket form, object arrays go through
   * Arrays.toString, and other values through string conversion, for example "[Bundle with 2 keys:
   * a=1 b=[x, y]]".
   */
  private static void bundleToString(StringBuilder out, Bundle b) {

    Set<String> keys = b.keySet();
    out.append("[Bundle with ").append(keys.size()).append(" keys:");

    for (String key : keys) {
      out.append(' ').append(key).append('=');

      Object value = b.get(key);
      if (value instanceof Bundle) {
        bundleToString(out, (Bundle) value);
      } else {
        out.append(value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
      }
    }

    out.append(']');
  }

  public static String bundleToString(Bundle bundle) {
    if (bundle == null) {
      // A null bundle yields "N/A" instead of throwing.
      return "N/A";
    }
    StringBuilder sb = new StringBuilder();
    bundleToString(sb, bundle);
    return sb.toString();
  }
}
