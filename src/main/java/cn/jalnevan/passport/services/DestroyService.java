/*
 * Clears the clipboard after a delay in seconds taken from the destroy preference. A Handler tick
 * runs each second and decrements countdown. At zero it writes an empty clip, cancels notification
 * 16 and stops the service. Otherwise it updates notification 16 with the seconds left and a
 * progress bar, then schedules the next tick while cleared is false. A value of -1, or no stored
 * preference, stops the service at once.
 */
package cn.jalnevan.passport.services;

import android.app.NotificationManager;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;

import app.util.NotificationHelper;

import cn.jalnevan.passport.PassportApp;
import cn.jalnevan.passport.R;

import androidx.core.app.NotificationCompat;

public class DestroyService extends Service {
    /**
     * countdown is the number of seconds left; initialCountdown is the maximum of the progress
     * bar.
     */
    public int countdown, initialCountdown;
    public boolean cleared = false;

    public final void scheduleClipboardClear() {
        new Handler().postDelayed(() -> {
            // With destroy set to 3, the first two ticks show 2 and then 1, and the third tick,
            // three seconds after start, clears the clipboard.
            if (--countdown == 0) {
                ClipboardManager clipboard = (ClipboardManager) PassportApp.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
                // An empty plain-text clip replaces whatever was copied.
                ClipData clip = ClipData.newPlainText("", "");
                clipboard.setPrimaryClip(clip);
                cleared = true;
                NotificationManager mNotificationMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                mNotificationMgr.cancel(16);
                stopSelf();
            } else {
                NotificationCompat.Builder notification = new NotificationCompat.Builder(this, "clipboard")
                        .setContentText("剪切板将在 " + countdown + " 秒内清空")
                        .setContentTitle("Passport 复制保护")
                        .setProgress(initialCountdown, countdown, false)
                        .setSmallIcon(R.drawable.ic_notif);

                NotificationHelper.Notifier.showNotification(notification.build(), 16, PassportApp.getInstance());
            }

            if (!cleared)
                scheduleClipboardClear();
        }, 1000);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The preference is stored as a string; Integer.valueOf throws on any value that is not a
        // number.
        countdown = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(PassportApp.getInstance()).getString("destroy", "-1"));
        initialCountdown = countdown;
        if (countdown == -1) {
            stopSelf();
        } else {
            scheduleClipboardClear();
        }
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        // A repeated start resets the countdown to the full value, and the tick chain already
        // running carries on with the new value.
        initialCountdown = countdown = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(PassportApp.getInstance()).getString("destroy", "-1"));
    }
}
