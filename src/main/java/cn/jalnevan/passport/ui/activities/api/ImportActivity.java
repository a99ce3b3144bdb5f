/*
 * Imports a whole password database from the file given as intent data, unlocking it with either a
 * typed password or the first line of a picked key file. importDatabase copies the file into a
 * temp file in the cache folder, then tries the legacy, SQLCipher and Room-migration importers in
 * that order, stopping at the first that opens. On success it saves the converted password,
 * finishes and restarts the app. Otherwise it returns a message, which the caller shows on the
 * password field or as a toast before reopening the dialog.
 */
package cn.jalnevan.passport.ui.activities.api;

import support.logging.core.Logger;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDialog;

import cn.jalnevan.passport.PassportApp;
import cn.jalnevan.passport.R;
import cn.jalnevan.passport.base.activity.AbsActivity;
import cn.jalnevan.passport.db.PassportDatabaseWrapper;
import cn.jalnevan.passport.io.FileDo;
import cn.jalnevan.passport.ui.activities.PassportActivity;

import com.rengwuxian.materialedittext.MaterialEditText;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import app.importer.PassThroughFilter;
import app.importer.database.DatabaseImporter;
import app.importer.database.LegacyDatabaseImporter;
import app.importer.database.SqlcipherImporter;

public class ImportActivity extends AbsActivity {
    
    /**
     * Read in onCreate and reused by every importDatabase call, including the retry from a key
     * file.
     */
    public Uri dataUri;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dataUri = getIntent().getData();
        if (dataUri == null) {
            finish();
            return;
        }
        showPasswordDialog();
    }
    
    public final void showPasswordDialog() {
        final AppCompatDialog dialog = new AppCompatDialog(this);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_import_database, null);
        final MaterialEditText et = view.findViewById(R.id.et_pw);
        view.findViewById(R.id.btn_cancel).setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
        view.findViewById(R.id.btn_verify).setOnClickListener(v -> {
            String password = et.getText().toString();
            // Preset to the copy-failure text, so an IOException from createTempFile, which is
            // swallowed here, still shows an error on the field.
            String errorMsg = "在试图拷贝您的数据库到临时文件夹时出现问题";
            try {
                // Typed passwords go through encryptPassphrase, and its result is wrapped in a
                // String before it reaches the importers.
                errorMsg = importDatabase(password, key -> new String(PassportDatabaseWrapper.encryptPassphrase(key)));
            } catch (IOException ignored) {}
            if (errorMsg != null) {
                et.setError(errorMsg);
            }
        });
        // Picking a key file closes this dialog; the pick comes back to onActivityResult under
        // request code 256.
        view.findViewById(R.id.btn_use_key_file).setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.setType("*/*");
            if (intent.resolveActivity(getPackageManager()) != null) {
                PassportActivity.returningFromChild = false;
                startActivityForResult(intent, 256);
                dialog.dismiss();
            } else {
                Toast.makeText(this, "无法完成操作", Toast.LENGTH_LONG).show();
            }
        });
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.setOnCancelListener(dialog1 -> {
            setResult(RESULT_CANCELED);
            finish();
        });
        dialog.show();
    }
    
    /**
     * Returns null after a successful import and restart, or otherwise a message for the user.
     * Only the temp-file creation lets an IOException out.
     */
    public final String importDatabase(String passwordStr, StringConverter encoder) throws
                                                                                 IOException {
        File internalFolder = getCacheDir();
        //noinspection ResultOfMethodCallIgnored
        internalFolder.mkdirs();
        File temporaryFile = File.createTempFile("passwords_temp", ".db", internalFolder);
        try {
            FileOutputStream fos = new FileOutputStream(temporaryFile);
            InputStream is = getContentResolver().openInputStream(dataUri);
            FileDo.StreamCopier.copy(is, fos);
            fos.close();
        } catch (IOException e) {
            Logger.error(e, "Error while decoding stream from Intent");
            return "在试图拷贝您的数据库到临时文件夹时出现问题";
        }
        // A format is tried only while no earlier one has worked. An opener that throws falls
        // through to the next one, but one that opens and then fails importFile returns the error
        // at once, without trying later formats.
        boolean successful = false;
        // try the database formats V1, V2 and V3 in turn
        try {
            LegacyDatabaseImporter legacyImporter = new LegacyDatabaseImporter();
            legacyImporter.openLegacy(temporaryFile, passwordStr, encoder);
            if (!legacyImporter.importFile(this, temporaryFile)) {
                return "在试图拷贝您的数据库到临时文件夹时出现问题";
            }
            successful = true;
        } catch (Exception e) {
            Logger.error(e, "Error while extracting database V1");
        }
        if (!successful) {
            try {
                SqlcipherImporter sqlcipherImporter = new SqlcipherImporter();
                sqlcipherImporter.openCipher(temporaryFile, passwordStr, encoder);
                if (!sqlcipherImporter.importFile(this, temporaryFile)) {
                    return "在试图拷贝您的数据库到临时文件夹时出现问题";
                }
                successful = true;
            } catch (Exception e) {
                Logger.error(e, "Error while extracting database V2");
            }
        }
        if (!successful) {
            try {
                DatabaseImporter databaseImporter = new DatabaseImporter();
                databaseImporter.migrateToRoom(temporaryFile, passwordStr, encoder);
                if (!databaseImporter.importFile(this, temporaryFile)) {
                    return "在试图拷贝您的数据库到临时文件夹时出现问题";
                }
                successful = true;
            } catch (Exception e) {
                Logger.error(e, "Error while extracting database V3");
            }
        }
        // Reached only when all three openers threw.
        if (!successful) {
            return "密码错误、数据库文件是由新版本的 Passport 创建的或文件不正确";
        }
        try {
            // The saved password is the converted form, the same string the importers received.
            PassportApp.savePassword(encoder.convert(passwordStr));
            Toast.makeText(getApplicationContext(), "导入成功", Toast.LENGTH_LONG).show();
            Logger.info("已导入新的数据库");
            finish();
            ((PassportApp) getApplication()).restartApp();
        } catch (Exception e) {
            // The import has already succeeded by this point, so this message reports only a
            // failure in saving the password or restarting.
            return "在整理阶段出现问题，您的数据库可能已经导入";
        }
        // Runs only when every step above succeeded, and deletes the whole cache folder, not just
        // the temp file.
        FileDo.deleteRecursively(internalFolder);
        return null;
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 256) {
            try {
                // Any failure here, including null data from a cancelled picker or an error
                // message from importDatabase, ends in the toast and a fresh password dialog.
                BufferedReader reader = new BufferedReader(new InputStreamReader(getContentResolver().openInputStream(data.getData())));
                // Only the first line of the key file is used as the password.
                String key = reader.readLine();
                reader.close();
                // The key is passed through PassThroughFilter instead of encryptPassphrase.
                String errorMsg = importDatabase(key, PassThroughFilter.INSTANCE);
                if (errorMsg != null) {
                    throw new IllegalArgumentException("Wrong Key File");
                }
            } catch (Exception e) {
                Toast.makeText(this, "密钥文件不正确", Toast.LENGTH_LONG).show();
                showPasswordDialog();
            }
        }
    }
    
    /**
     * Maps the entered secret to the string that the importers open the database with and that is
     * later saved.
     */
    public interface StringConverter {
        String convert(String passwordStr);
    }
}
