/*
 * Starts DestroyService after writing the "destroy" preference and putting s3cret on the
 * clipboard. The test then advances the main-looper clock to see when the clip is emptied and when
 * notification 16 is posted and removed. The clipboard and notification manager are the test
 * application's services, read through Robolectric.
 */
package cn.jalnevan.passport.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;

/**
 * DestroyService empties the clipboard after the seconds of the "destroy" setting, counting down
 * in its notification; with the setting off ("-1") it leaves the clipboard alone.
 */
@RunWith(RobolectricTestRunner.class)
public class DestroyServiceTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
    private final ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    /**
     * commit writes synchronously, so the value is stored before the service starts. The method
     * returns the clip text read right after start.
     */
    private String copyAndStart(String destroy) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("destroy", destroy).commit();
        clipboard.setPrimaryClip(ClipData.newPlainText(null, "s3cret"));
        Robolectric.setupService(DestroyService.class);
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void clipboardIsClearedAfterTheSetTime() {
        copyAndStart("3");
        // With the setting at 3 seconds: at 2 seconds the text is still there and notification 16
        // is posted. One more second empties the clip to an empty string and removes the
        // notification.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("s3cret", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertNotNull(notifications.getNotification(16));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertNull(notifications.getNotification(16));
    }

    @Test
    public void settingOffLeavesTheClipboard() {
        copyAndStart("-1");
        // Ten seconds pass with the setting at -1 and the clip unchanged, and notification 16 is
        // never posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("s3cret", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertNull(notifications.getNotification(16));
    }
}
