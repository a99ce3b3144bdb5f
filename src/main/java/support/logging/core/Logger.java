/*
 * Sends every log message, tagged "Passport", to each registered callback, with level helpers that
 * format the text first.
 */
package support.logging.core;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The program's logger: hands each message to the callbacks added with addLogCallback
 * (PassportApp adds one that writes the log file).
 */
public final class Logger {
    private static final String TAG = "Passport";
    /**
     * A copy-on-write list lets callbacks be added while log iterates, without locking; with none
     * added, messages go nowhere.
     */
    private static final List<LogCallback> callbacks = new CopyOnWriteArrayList<>();

    private Logger() {
    }

    public static void addLogCallback(LogCallback callback) {
        callbacks.add(callback);
    }

    public static void log(int level, String message) {
        for (LogCallback callback : callbacks) {
            // Each callback filters by level itself, so one message may reach some callbacks and
            // not others.
            if (callback.isLoggable(level, TAG)) callback.log(level, TAG, message);
        }
    }

    public static void log(String message) {
        log(Log.DEBUG, message);
    }

    public static void info(String message, Object... args) {
        // Formats only when args are given, so a message containing % with no args is logged as
        // is.
        log(Log.INFO, args.length == 0 ? message : String.format(message, args));
    }

    public static void warn(String message) {
        log(Log.WARN, message);
    }

    public static void error(Throwable throwable, String message, Object... args) {
        // The stack trace follows the formatted message on a new line.
        log(Log.ERROR, (args.length == 0 ? message : String.format(message, args)) + "\n" + Log.getStackTraceString(throwable));
    }
}
