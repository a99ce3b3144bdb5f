/*
 * Imports password entries from the file given as intent data once fingerprint authentication
 * succeeds. onCreate picks a JSON or CSV importer by path suffix and then shows
 * FingerprintAuthDialog. Its success callback opens the file, fills the importer and merges each
 * entry that passes PasswordFilter into the password table, then updates the last-update mark and
 * syncs. Cancelling the dialog finishes the activity without importing anything.
 */
package cn.jalnevan.passport.ui.activities.api;

import android.content.ContentResolver;
import android.os.Bundle;
import android.widget.Toast;

import cn.jalnevan.passport.PassportApp;
import cn.jalnevan.passport.R;
import cn.jalnevan.passport.base.activity.AbsActivity;
import cn.jalnevan.passport.db.MainDBHelper;
import cn.jalnevan.passport.db.room.structures.Passwords;

import java.io.InputStream;

import app.util.PasswordFilter;
import app.importer.chrome.ChromePasswordImporter;
import app.importer.chrome.PasswordImportSource;
import app.importer.chrome.PasswordImporter;
import app.passport.reset.FingerprintAuthDialog;

/**
 * Imports password entries from a JSON or CSV file passed as the intent data.
 */
public final class ImmigrationActivity extends AbsActivity {

    /**
     * Set in onCreate before the dialog is shown, and read later by the success callback, which
     * both fills it and iterates over it.
     */
    public PasswordImportSource importer;
   /**
    * Returns the importer chosen from the extension of the file that is currently processed.
    */
   public final PasswordImportSource getImporter(){
      return importer;
   }

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
    
        // Check if intent is valid
        if (getIntent().getData() == null){
            finish();
            return;
        }
    
        
        String fileName = getIntent().getData().getPath();
        // Decide the importer based on file's extension
        if (fileName.endsWith(".json")){
            importer = new PasswordImporter();
        } else if (fileName.endsWith(".csv")){
            importer = new ChromePasswordImporter();
        } else {
            finish();
            return;
        }
        
        FingerprintAuthDialog dialog = new FingerprintAuthDialog(this, new FingerprintAuthDialog.AuthCallback() {
            @Override
            public void onSuccess() {
                try {
                    // Get import file
                    ContentResolver cr = getContentResolver();
                    InputStream is = cr.openInputStream(getIntent().getData());
    
                    // A null stream is turned into an exception so it leaves through the same
                    // rethrow path as read errors.
                    if (is == null){
                        throw new NullPointerException();
                    }
                    // In one transaction: a file that fails part way leaves none of its rows stored.
                    PassportApp.database.getDatabase().runInTransaction(() -> importer.importFrom(is));
    
                    for (Passwords importable : importer) {
                        if (!PasswordFilter.Companion.matchesFilter(importable)) continue;
                        Passwords p = PassportApp.database.getPasswordDao().findById(importable._id);
                        // Tags are cleared on every imported entry before it is compared with a
                        // stored row or written.
                        importable.tags = "";
                        if (p != null) {
                            // Example: an entry with id 5 that equals stored row 5 is written with
                            // updateAll. If row 5 differs, the id is set to 0 and the entry goes
                            // to insert instead of updating row 5.
                            if (p.equals(importable)) {
                                PassportApp.database.getPasswordDao().updateAll(importable);
                                continue;
                            }
                            importable._id = 0;
                        }
                        PassportApp.database.getPasswordDao().insert(importable);
                    }
                    MainDBHelper.updateLastUpdateAndSync(PassportApp.database);
                    Toast.makeText(ImmigrationActivity.this, R.string.done, Toast.LENGTH_LONG).show();
                    finish();
                } catch (Throwable thrown){
                    // Failures escape onSuccess unwrapped, so the toast and finish are skipped.
                    throw rethrow(thrown);
                }
            }
    
            @Override
            public void onCancel() {
                finish();
            }

            // Rethrows the exception unchanged, checked ones included
            @SuppressWarnings("unchecked")
            private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
                throw (T) thrown;
            }
        });
        dialog.show();
	}
}
