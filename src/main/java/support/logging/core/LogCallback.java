package support.logging.core;

import android.util.Log;

/**
 * Receives each message that {@link Logger} accepts. The default writes it to the system log.
 */
public abstract class LogCallback {

    public abstract boolean isLoggable(int priority, String tag);

    public void log(int level, String tag, String message) {
        Log.println(level, tag, message);
    }
}
