/*
 * Checks the app's start: its signature check at the strict level, and the launcher entry that
 * leads through the lock screen to the intro on a first start. It also checks the crash report,
 * whose link must carry the full message and stack.
 */
package cn.jalnevan.passport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

import cn.jalnevan.passport.ui.activities.LockActivity;

@RunWith(RobolectricTestRunner.class)
public class PassportAppTest {

    @Test
    @LazyApplication(LazyApplication.LazyLoad.ON)
    public void aBuildWithoutTheOfficialSignatureIsRefused() {
        // With lazy loading, the application is created only on the getApplication call below, so
        // the Force level set here is the one its start checks. This build lacks the expected
        // signature, so creation throws IllegalAccessError.
        PassportApp.securityLevel = PassportApp.SecurityLevel.Force;
        assertThrows(IllegalAccessError.class, RuntimeEnvironment::getApplication);
    }

    @Test
    public void theLauncherOpensTheLockScreenWhichStartsTheIntroOnFirstStart() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
        assertEquals(1, found.size());
        // A single launcher entry, an activity alias whose target is LockActivity.
        assertEquals("cn.jalnevan.passport.VerifyActivityEntry", found.get(0).activityInfo.name);
        assertEquals(LockActivity.class.getName(), found.get(0).activityInfo.targetActivity);

        LockActivity lock = Robolectric.buildActivity(LockActivity.class, launcher).setup().get();
        // No master password is stored yet, so the lock screen starts the intro instead of asking
        // for one.
        assertEquals(IntroActivity.class.getName(), shadowOf(lock).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aCrashIsReportedWithItsWholeMessageAndStackInTheReportLink() {
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // The message holds ?, &, = and #, which must come back intact from the link's query
        // parameters.
        IllegalStateException crash = new IllegalStateException("No page at https://mail.example.com/login?user=ann&next=#top");
        // Calls the thread's uncaught-exception handler directly, as the runtime would on a crash,
        // so the test thread itself goes on.
        Thread.currentThread().getUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

        Notification report = shadowOf(notifications).getNotification(2457);
        Uri link = shadowOf(report.actions[0].actionIntent).getSavedIntent().getData();
        StringWriter stack = new StringWriter();
        crash.printStackTrace(new PrintWriter(stack));
        assertEquals(crash.getMessage(), link.getQueryParameter("message"));
        assertEquals(stack.toString(), link.getQueryParameter("stack"));
        assertEquals("170", link.getQueryParameter("version_code"));
    }
}
