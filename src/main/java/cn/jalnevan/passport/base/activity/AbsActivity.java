/*
 * Routes the results of child activities. Successful import results reopen the import screen with
 * the returned URI. Export results pass the chosen destination URI to exportBackup, together with
 * the writer that matches the request code. exportBackup builds the writer's payload, writes it
 * along with the app database to a stream opened on that URI, and confirms with a snackbar.
 */
package cn.jalnevan.passport.base.activity;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import app.backup.BackupWriter;
import app.export.DatabaseExporter;
import app.export.PasswordExporter;
import app.export.TextPasswordExporter;

import cn.jalnevan.passport.PassportApp;
import cn.jalnevan.passport.R;
import cn.jalnevan.passport.ui.activities.PassportActivity;
import cn.jalnevan.passport.ui.activities.api.ImportActivity;

import com.google.android.material.snackbar.Snackbar;

import java.io.OutputStream;

public abstract class AbsActivity extends AppCompatActivity {

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are dropped for every request code, so nothing is imported
        // or exported.
        if (resultCode != RESULT_OK)
            return;
        switch (requestCode) {
            case 30:
                // The shared PassportActivity flag is cleared before the import screen opens; when
                // data is null the import intent carries no URI.
                PassportActivity.returningFromChild = false;
                startActivity(new Intent(this, ImportActivity.class).setData(data != null ? data.getData() : null));
                break;
            case 150: {
                // Export needs a destination URI; without one the result is ignored and nothing is
                // written.
                if (data != null && data.getData() != null) {
                    exportBackup(new PasswordExporter(this), data);
                }
                break;
            }
            case 151: {
                if (data != null && data.getData() != null) {
                    exportBackup(new TextPasswordExporter(this), data);
                }
                break;
            }
            case 152: {
                if (data != null && data.getData() != null) {
                    exportBackup(new DatabaseExporter(this), data);
                }
                break;
            }
            case 153: {
                // Request code 153 takes the same path as 30.
                PassportActivity.returningFromChild = false;
                startActivity(new Intent(this, ImportActivity.class).setData(data != null ? data.getData() : null));
                break;
            }
            default:
                break;
        }
    }

    public final void exportBackup(BackupWriter writer, Intent data) {
        OutputStream outputStream;
        try {
            // The payload is built before the destination stream is opened, so a failure while
            // building it happens before the URI is touched.
            Object payload = writer.buildPayload();
            if (data.getData() == null)
                throw new NullPointerException();
            // ContentResolver.openOutputStream may return null; that case becomes a
            // NullPointerException, which reaches the caller through sneakyThrow.
            outputStream = this.getContentResolver().openOutputStream(data.getData());
            if (outputStream == null)
                throw new NullPointerException();
            writer.writeTo(outputStream, PassportApp.database, payload);
            outputStream.close();
            // The snackbar shows only after the write and close both complete without throwing.
            Snackbar.make(findViewById(android.R.id.content), getString(R.string.successfully_backup_to), Snackbar.LENGTH_LONG).show();
        } catch (Throwable th) {
            // Any throwable, checked IOException included, leaves unchanged; the throw keyword
            // only satisfies the compiler, since sneakyThrow never returns normally.
            throw sneakyThrow(th);
        }
    }

    // Rethrows any throwable, checked ones included, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
