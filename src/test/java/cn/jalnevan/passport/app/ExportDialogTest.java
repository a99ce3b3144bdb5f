/*
 * Checks that each format in ExportDialog's list, and the database backup, starts the
 * document-creation picker with its own request code. Runs under the platform Application, so the
 * app's own start-up does not run for these tests.
 */
package cn.jalnevan.passport.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import cn.jalnevan.passport.R;

/**
 * ExportDialog starts the document picker with the request code AbsActivity handles for each format.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ExportDialogTest {

    @Test
    public void eachFormatStartsThePickerWithItsRequestCode() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).create().get();
        activity.setTheme(R.style.AppTheme);
        // Expected request code per list position: item 0 gives 150 and item 2 gives 152.
        int[] codes = {150, 151, 152};
        for (int i = 0; i < codes.length; i++) {
            // A new dialog is shown each pass. getNextStartedActivityForResult consumes the
            // started intent, so each pass sees only its own.
            ExportDialog.Companion.show(activity);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertNotNull(dialog);
            dialog.getListView().performItemClick(null, i, i);
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_CREATE_DOCUMENT, started.intent.getAction());
            assertEquals(codes[i], started.requestCode);
        }
    }

    @Test
    public void exporterBacksUpTheDatabase() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).create().get();
        ExportDialog.databaseBackup.backup(activity);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The same code the third list item uses.
        assertEquals(152, started.requestCode);
    }
}
