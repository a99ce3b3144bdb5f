/*
 * Drives the quick-view service through its notifications. Two entries are seeded and the service
 * is started. A search reply is sent to the prompt notification through its remote input, and the
 * copy actions on the result notification are fired while the clipboard is read back. action finds
 * a notification action by its title, and clip reads the first clipboard item.
 */
package cn.jalnevan.passport.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Arrays;

import cn.jalnevan.passport.PassportApp;
import cn.jalnevan.passport.UnlockedStore;
import cn.jalnevan.passport.db.room.PassportDatabase;
import cn.jalnevan.passport.db.room.structures.Passwords;
import common.otp.base.OtpGenerator;

/**
 * Quick view: the prompt notification's search reply lists the matching entries, and their copy
 * actions put the entry's password, or the one-time code of the moment, on the clipboard.
 */
@RunWith(RobolectricTestRunner.class)
public class QuickViewServiceTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Robolectric's record of posted notifications, read for the prompt and the results.
     */
    private final ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    private static Notification.Action action(Notification n, String title) {
        // get() throws when no action has that title, which fails the test.
        return Arrays.stream(n.actions).filter(a -> title.contentEquals(a.title)).findFirst().get();
    }

    private String clip() {
        // Reads the text of the first item of the primary clip; an empty clipboard ends in a
        // NullPointerException.
        return ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void searchFromTheNotificationAndCopy() throws Exception {
        PassportDatabase.INSTANCE = null; // the store of an earlier test's process
        // Unlocking opens a fresh store, so PassportApp.database points at this test's data.
        UnlockedStore.unlock("master-pass");
        Passwords entry = new Passwords();
        entry.name = "Example mail";
        entry.user = "alice";
        entry.pw = "s3cret";
        // A base32 secret; the one-time code below is generated from it.
        entry.hotp = "JBSWY3DPEHPK3PXP";
        PassportApp.database.getPasswordDao().insert(entry);
        Passwords other = new Passwords();
        other.name = "Bank";
        other.user = "bob";
        other.pw = "other";
        PassportApp.database.getPasswordDao().insert(other);

        Robolectric.buildService(QuickViewTileService.QuickViewService.class).create().startCommand(0, 1);
        // The prompt notification is posted under id 256.
        Notification.Action search = action(notifications.getNotification(256), "搜索");
        Intent reply = new Intent();
        Bundle typed = new Bundle();
        typed.putCharSequence("reply", "mail");
        // The results are filed under the action's RemoteInput result keys, so "reply" must be the
        // key the search action declares.
        RemoteInput.addResultsToIntent(search.getRemoteInputs(), reply, typed);
        search.actionIntent.send(app, 0, reply);
        // Runs the service's handling of the reply, which posts a notification per match.
        shadowOf(Looper.getMainLooper()).idle();

        Notification found = notifications.getAllNotifications().stream()
                .filter(n -> "Example mail".equals(n.extras.getString(Notification.EXTRA_TITLE))).findFirst().get();
        // "mail" matches only the first entry's name, so no notification is titled "Bank".
        assertTrue(notifications.getAllNotifications().stream().noneMatch(n -> "Bank".equals(n.extras.getString(Notification.EXTRA_TITLE))));

        action(found, "复制密码").actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("s3cret", clip());

        action(found, "复制两步验证码").actionIntent.send();
        // The code is made before and after the copy runs; should the time step change in between,
        // either value is accepted.
        String before = new OtpGenerator().generate(entry.hotp);
        shadowOf(Looper.getMainLooper()).idle();
        String after = new OtpGenerator().generate(entry.hotp);
        assertTrue(clip().equals(before) || clip().equals(after));
        // Copying the code also starts DestroyService.
        assertEquals(DestroyService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }
}
