/*
 * Appends timestamped lines to passport.log in the app's files directory unless the "record"
 * preference is turned off; levelName maps android.util.Log priority constants to their names, and
 * any other value to "UNKNOWN".
 */
package app.passport.core.util;

import android.preference.PreferenceManager;
import android.util.Log;

import cn.jalnevan.passport.PassportApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

public class AppLogger {
    public static String levelName(int level) {
        String levelName;
        switch (level) {
            case Log.VERBOSE:
                levelName = "VERBOSE";
                break;
            case Log.DEBUG:
                levelName = "DEBUG";
                break;
            case Log.INFO:
                levelName = "INFO";
                break;
            case Log.WARN:
                levelName = "WARN";
                break;
            case Log.ERROR:
                levelName = "ERROR";
                break;
            case Log.ASSERT:
                levelName = "ASSERT";
                break;
            default:
                levelName = "UNKNOWN";
        }

        return levelName;
    }

    public static File logFile() {
        return new File(PassportApp.getInstance().getFilesDir(), "passport.log");
    }

    /**
     * @param msg   消息内容
     * @param level 日志级别字符
     * @return 是否写入成功
     */
    public static boolean writeLog(CharSequence msg, char level) {
        // The preference defaults to true, so logging is on until switched off; when it is off,
        // the file is not touched and the result is false.
        if (!PreferenceManager.getDefaultSharedPreferences(PassportApp.getInstance())
                .getBoolean("record", true))
            return false;
        File logFile = logFile();
        FileOutputStream fos = null;
        // Produces lines like "Passport Log [E] / <Date.toString()>: msg" with a trailing newline.
        msg = String.format("%s [%s] / %s: %s\n", "Passport Log", level,
                Calendar.getInstance().getTime().toString(), msg);
        try {
            if (!logFile.exists()) {
                logFile.getParentFile().mkdirs();
                logFile.createNewFile();
            }
            // Opened in append mode, so earlier entries are kept.
            fos = new FileOutputStream(logFile, true);
            fos.write(msg.toString().getBytes());
            fos.flush();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                // If close fails, this return false replaces the true already returned by the try
                // block.
                if (fos != null) fos.close();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
    }
}
