/*
 * Tests PeldefenActivity. Given a path extra, it requests write-storage permission. When the
 * permission is granted it starts ImportActivity on a file Uri of that path, and it finishes in
 * both cases. handOver builds the activity and checks the request. The tests then call
 * onRequestPermissionsResult directly instead of going through a dialog.
 */
package cn.jalnevan.passport.ui.activities.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/**
 * A database handed over by the companion (extra "path") is opened by ImportActivity, which asks
 * for the database's password.
 */
@RunWith(RobolectricTestRunner.class)
public class PeldefenActivityTest {

    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private static PeldefenActivity handOver(File file) {
        Intent intent = new Intent().putExtra("path", file.getAbsolutePath());
        PeldefenActivity activity = Robolectric.buildActivity(PeldefenActivity.class, intent).setup().get();
        // The permission has to be requested before any result arrives.
        assertEquals(STORAGE[0], shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        return activity;
    }

    @Test
    public void aHandedOverDatabaseOpensInTheImportScreen() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "peldefen-dwn.pdb");
        // Three arbitrary bytes, not a real database: the test only checks that the import screen
        // opens and asks for the password, not that the file parses.
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        PeldefenActivity activity = handOver(file);

        activity.onRequestPermissionsResult(0, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED});

        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImportActivity.class.getName(), opened.getComponent().getClassName());
        // The data is a file Uri of the absolute path from the extra.
        assertEquals(Uri.fromFile(file), opened.getData());
        assertTrue(activity.isFinishing());
        ImportActivity importer = Robolectric.buildActivity(ImportActivity.class, opened).setup().get();
        // ImportActivity stays open, with its password dialog showing.
        assertFalse(importer.isFinishing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void withoutStoragePermissionNothingIsImported() {
        // The path does not exist; with the permission denied, it is never read.
        PeldefenActivity activity = handOver(new File("/nowhere.db"));

        activity.onRequestPermissionsResult(0, STORAGE, new int[]{PackageManager.PERMISSION_DENIED});

        Intent started;
        // Every started activity is drained, so ImportActivity must be absent from all of them.
        while ((started = shadowOf(activity).getNextStartedActivity()) != null)
            assertNotEquals(new ComponentName(activity, ImportActivity.class), started.getComponent());
        assertTrue(activity.isFinishing());
    }
}
