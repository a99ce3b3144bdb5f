/*
 * Declares a log-level enum ordered OFF, DEBUG, VERBOSE and a varargs string-formatting helper for
 * the autofill package.
 */
package cn.jalnevan.passport.autofill;

import android.annotation.TargetApi;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.O)
public final class Util {
    public static void formatMessage(String fmt, Object... args) {
        String.format(fmt, args);
    }

    public enum LogLevel {
        OFF,
        DEBUG,
        VERBOSE;

        LogLevel() {
        }
    }

    static {
        LogLevel logLevel = LogLevel.VERBOSE;
    }
}
