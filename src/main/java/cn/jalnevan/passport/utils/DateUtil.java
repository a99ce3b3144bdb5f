/*
 * Formats a Date either with a fixed pattern or as a coarse relative phrase measured from the
 * current time.
 */
package cn.jalnevan.passport.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日期处理的一些方法
 */
public class DateUtil {
  private static final long minute = 60 * 1000;// 1分钟
  private static final long hour = 60 * minute;// 1小时
  private static final long day = 24 * hour;// 1天 一天以上就显示几天前
  /**
   * Months count as 31 days and years as 12 such months, which is 372 days.
   */
  private static final long month = 31 * day;// 月
  private static final long year = 12 * month;// 年

  // 转换成标准日期或易读日期
  public static String transform(Date date, boolean isStandard) {
    String datetime = "";
    if (isStandard) {
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
      datetime = sdf.format(date);
    } else {
      long diff = new Date().getTime() - date.getTime();   // 时间差
      // Picks the largest unit the gap strictly exceeds and truncates. A 90-minute gap gives "1
      // 小时前". Exactly 60000 ms gives "刚刚", and so does the negative gap of a future date.
      if (diff > year) {
        datetime = diff / year + " 年前";
      } else if (diff > month) {
        datetime = diff / month + " 月前";
      } else if (diff > day) {
        datetime = diff / day + " 天前";
      } else if (diff > hour) {
        datetime = diff / hour + " 小时前";
      } else if (diff > minute) {
        datetime = diff / minute + " 分钟前";
      } else {
        datetime = "刚刚";
      }
    }
    return datetime;
  }
}
