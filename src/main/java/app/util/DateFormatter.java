/*
 * Turns a date into a Chinese relative-time label, or into a plain yyyy-MM-dd date when `without`
 * is true.
 */
package app.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateFormatter {

    /**
     * 将日期格式化为多久年前, 多久月前
     *
     * @param date    日期
     * @param without 是否取消时间说法, 转为标准化日期
     * @return 格式化后的
     */
    public static String formatTimeAgo(Date date, boolean without) {
        if (without) {
            return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                    .format(date);
        }
        long elapsed = new Date().getTime() - date
                .getTime();
        // A year counts as 12 * 31 days and a month as 31 days, and quotients are truncated, e.g.
        // 40 days gives "1 月前". Each test is strict, so exactly 60 000 ms, or a future date whose
        // elapsed time is negative, gives "刚刚".
        if (elapsed > 12L * 31 * 24 * 60 * 60 * 1000) {
            return elapsed / (12L * 31 * 24 * 60 * 60
                    * 1000) + " 年前";
        }
        if (elapsed > 31L * 24 * 60 * 60 * 1000) {
            return elapsed / (31L * 24 * 60 * 60 * 1000)
                    + " 月前";
        }
        if (elapsed > 24 * 60 * 60 * 1000) {
            return elapsed / (24 * 60 * 60 * 1000) +
                    " 天前";
        }
        if (elapsed > 60 * 60 * 1000) {
            return elapsed / (60 * 60 * 1000) + " 小时前";
        }
        if (elapsed > 60 * 1000) {
            return elapsed / (60 * 1000) + " 分钟前";
        }
        return "刚刚";
    }
}
