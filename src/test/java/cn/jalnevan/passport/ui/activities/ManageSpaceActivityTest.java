/*
 * Tests the storage-management screen. It asks for the device credential when it opens and closes
 * unless the credential is confirmed. After that it can wipe all app data and schedule a restart
 * at the lock screen, or write the app log to a document the user picks. Each test starts and ends
 * with the lock tests' restartProcess, so no store or key carries over.
 */
package cn.jalnevan.passport.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;

import cn.jalnevan.passport.ProcessExit;
import cn.jalnevan.passport.R;
import cn.jalnevan.passport.UnlockedStore;
import support.logging.core.Logger;

@RunWith(RobolectricTestRunner.class)
public class ManageSpaceActivityTest {
    @Rule
    public final ProcessExit processExit = new ProcessExit();

    private Application application;

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        // Clears the store and key statics left by earlier tests in the same JVM.
        LockActivityTest.restartProcess();
    }

    @After
    public void tearDown() {
        LockActivityTest.restartProcess();
    }

    @Test
    public void afterTheDeviceCredentialWipingDeletesAllDataAndRestartsAtTheLockScreen() {
        // Creates a store so there is data to wipe, then drops the open handles.
        UnlockedStore.unlock("correct horse");
        LockActivityTest.restartProcess();
        shadowOf(application.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        ManageSpaceActivity manage = Robolectric.buildActivity(ManageSpaceActivity.class).setup().get();
        // A secure device makes the screen ask for the device credential first.
        Intent confirm = shadowOf(manage).getNextStartedActivity();
        assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, confirm.getAction());
        shadowOf(manage).receiveResult(confirm, Activity.RESULT_OK, null);

        // The app's data directory is the parent of its cache directory.
        File dataDir = application.getCacheDir().getParentFile();
        manage.findViewById(R.id.ll_maintenance_wipe).performClick();
        LockActivityTest.idle();
        // The wipe click alone deletes nothing; the data goes only when the snackbar's action is
        // pressed.
        assertTrue(application.getDatabasePath("passwords.v3").exists());
        ProcessExit.Exited exited = assertThrows(ProcessExit.Exited.class, () -> {
            manage.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
            LockActivityTest.idle();
        });

        assertEquals(0, exited.status);
        // The wipe removed the whole data directory before the exit.
        assertFalse(dataDir.exists());
        AlarmManager alarms = application.getSystemService(AlarmManager.class);
        // The restart is an alarm whose pending intent opens the lock screen.
        Intent restart = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(LockActivity.class.getName(), restart.getComponent().getClassName());
    }

    @Test
    public void theLogIsExportedToTheDocumentTheUserPicks() {
        // The log entry is written before the screen opens, so the export must contain it.
        Logger.warn("已尝试错误的密码");
        shadowOf(application.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        ManageSpaceActivity manage = Robolectric.buildActivity(ManageSpaceActivity.class).setup().get();
        // Confirms the device credential so the maintenance actions are enabled.
        shadowOf(manage).receiveResult(shadowOf(manage).getNextStartedActivity(), Activity.RESULT_OK, null);
        Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT).setType(MimeTypeMap.getSingleton().getMimeTypeFromExtension("txt"));
        ResolveInfo picker = new ResolveInfo();
        picker.activityInfo = new ActivityInfo();
        picker.activityInfo.packageName = "com.android.documentsui";
        picker.activityInfo.name = "com.android.documentsui.picker.PickActivity";
        // Registers a document picker for the text create-document intent, so that intent resolves
        // in the test package manager.
        shadowOf(application.getPackageManager()).addResolveInfoForIntent(create, picker);

        manage.findViewById(R.id.ll_maintenance_export_logs).performClick();
        Intent started = shadowOf(manage).getNextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, started.getAction());
        // The suggested file name for the export.
        assertEquals("passport.log", started.getStringExtra(Intent.EXTRA_TITLE));
        Uri document = Uri.parse("content://com.android.externalstorage.documents/document/passport.log");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Writes to this URI land in the byte stream, where the test reads them back.
        shadowOf(application.getContentResolver()).registerOutputStream(document, written);
        // Handing back the picked document makes the screen write the log to it.
        shadowOf(manage).receiveResult(started, Activity.RESULT_OK, new Intent().setData(document));

        assertTrue(written.toString().contains("已尝试错误的密码"));
    }

    @Test
    public void withoutAConfirmedDeviceCredentialTheScreenCloses() {
        ManageSpaceActivity unsecured = Robolectric.buildActivity(ManageSpaceActivity.class).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        LockActivityTest.idle();
        assertTrue(unsecured.isFinishing());

        shadowOf(application.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        ManageSpaceActivity cancelled = Robolectric.buildActivity(ManageSpaceActivity.class).setup().get();
        Intent confirm = shadowOf(cancelled).getNextStartedActivity();
        // A cancelled credential confirmation also closes the screen.
        shadowOf(cancelled).receiveResult(confirm, Activity.RESULT_CANCELED, null);
        assertTrue(cancelled.isFinishing());
    }
}
