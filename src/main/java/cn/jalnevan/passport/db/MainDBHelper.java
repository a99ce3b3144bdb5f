/*
 * Decides at startup how the password store must be brought to the current schema, version 18, and
 * runs that upgrade. The constructor checks for a legacy database file named "passwords". If there
 * is none, it reads the schema version from the meta table; if there is one, it probes whether the
 * file opens as plain SQLite, and in most cases starts a MigrationTask and throws so the caller
 * stops until the upgrade ends. MigrationTask copies legacy tables into the Room wrapper in the
 * background. When it finishes, it writes the token and version metas, refreshes "lastupdate",
 * renames the legacy file and broadcasts "done" or "error".
 */
package cn.jalnevan.passport.db;

import support.logging.core.Logger;
import com.google.gson.Gson;
import com.mcxiaoke.next.utils.CryptoUtils;
import com.mcxiaoke.next.utils.StringUtils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.jalnevan.passport.PassportApp;
import cn.jalnevan.passport.R;
import cn.jalnevan.passport.data.model.PeldefenBroadcast;
import cn.jalnevan.passport.db.room.structures.Passwords;
import cn.jalnevan.passport.services.PeldefenService;
import cn.jalnevan.passport.ui.activities.UpgradeActivity;
import cn.jalnevan.passport.ui.activities.api.DialogDelegateActivity;

import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.util.PasswordGenerator;
import app.passport.db.migration.PasswordMigration;
import app.data.entity.Favorite;
import app.data.entity.Fingerprint;
import app.data.entity.Meta;
import app.data.entity.Tag;
import app.passport.core.util.AppLogger;

import net.sqlcipher.database.SQLiteDatabaseHook;

public class MainDBHelper {
    /**
     * Read by MigrationTask through getContext to find the legacy database file and to show the
     * result toast.
     */
    public Context context;
    /**
     * Room-backed store that getDbVersion's schema probe records into and that runMigration's task
     * fills; the static helpers take their wrapper as a parameter instead.
     */
    public PassportDatabaseWrapper wrapper;

    /**
     * Either returns normally, meaning the store is already at version 18, or throws one of the
     * two nested exceptions after deciding what work is needed.
     */
    public MainDBHelper(Context context, PassportDatabaseWrapper wrapper) {
        if (!(context instanceof PassportApp)) {
            throw new RuntimeException("An error occurred while handling database migrate.",
                    new IllegalAccessException("Must be called from PassportApp.class"));
        }
        this.context = context;
        this.wrapper = wrapper;

        // No legacy file means the data already lives in the wrapper, so the schema version is
        // read from there instead of probing a file.
        if (!context.getDatabasePath("passwords").exists()) {
            int dbVersion = getDbVersion();
            // 18 is the value writeDbVersion stores, so this branch only tops up the token and, on
            // first setup, the "lastupdate" meta.
            if (dbVersion == 18) {
                writeDbVersion(wrapper);
                writeDbToken(wrapper);
                if (wrapper.getMetaDao().findByName("lastupdate") == null) {
                    updateLastUpdateAndSync(wrapper);
                }
            } else {
                // For versions 1 or 10 from getDbVersion, the task's switch matches no case. It
                // still reaches onPostExecute, which marks the store as version 18.
                runMigration(dbVersion);
                throw new DatabaseNeedsUpdateException();
            }
            return;
        }
        try {
            // The file is opened read-only with the platform SQLite driver, so a file it cannot
            // parse fails here or at the query below rather than being changed.
            SQLiteDatabase database = SQLiteDatabase.openDatabase(context.getDatabasePath("passwords").getAbsolutePath(), null,
                    SQLiteDatabase.OPEN_READONLY, new DatabaseErrorHandler() {
                        @Override
                        public void onCorruption(SQLiteDatabase dbObj) {
                            // A file the platform reports as corrupt is treated like an unreadable
                            // one: the SQLCipher copy (case 2) starts and the caller is told to
                            // wait.
                            runMigration(2);
                            throw new DatabaseNeedsUpdateException();
                        }
                    });
            // Reads one row of the schema table to force the driver to actually parse the file;
            // opening alone may not touch its pages.
            database.query("sqlite_master", null, null, null, null, null, null, "1").close();
            // The SQLCipher stand-in (stubs/net/sqlcipher) keeps a keyed file as plain SQLite with a
            // sqlcipher_key table: such a file is encrypted and goes to the catch below as well.
            boolean keyed = DatabaseUtils.queryNumEntries(database, "sqlite_master", "type='table' AND name=?", new String[]{"sqlcipher_key"}) > 0;
            // Closed before throwing so the read-only handle is not left open when the copy task
            // reopens the same path through SQLCipher.
            database.close();
            if (keyed) throw new IllegalStateException("Database is encrypted.");
            throw new DatabaseNeedsEncryptException();
        } catch (Exception e) {
            // The throw at the end of the try also lands in this catch, so it must be rethrown
            // here. Without this check, an unencrypted legacy file would go down the SQLCipher
            // copy path instead of reporting that it needs encryption. The corruption handler
            // has already started the migration when its exception lands here.
            if (e instanceof DatabaseNeedsEncryptException || e instanceof DatabaseNeedsUpdateException) {
                throw e;
            } else {
                // Any other failure, including the "encrypted" IllegalStateException above, means
                // the file needs the key. The migration task reopens it with SQLCipher and copies
                // every table.
                runMigration(2);
                throw new DatabaseNeedsUpdateException();
            }
        }
    }

    /**
     * Static accessor the inner MigrationTask uses to reach the outer helper's context.
     */
    public static Context getContext(MainDBHelper mainDBHelper) {
        return mainDBHelper.context;
    }

    /**
     * Overwrites, rather than adds, the version row by reusing the existing Meta when one is
     * found. This relies on insert replacing a row with the same identity.
     */
    public static void writeDbVersion(PassportDatabaseWrapper wrapper) {
        Meta metaDbVersion = wrapper.getMetaDao().findByName("db_version");
        if (metaDbVersion == null) {
            metaDbVersion = new Meta();
        }
        metaDbVersion.key = "db_version";
        metaDbVersion.value = String.valueOf(18);
        wrapper.getMetaDao().insert(metaDbVersion);
    }

    /**
     * Runs only when no "db_token" exists, so an existing token survives repeated startups and
     * migrations. The value is the MD5 of the current millisecond time joined to a 20-character
     * generated string.
     */
    public static void writeDbToken(PassportDatabaseWrapper wrapper) {
        if (wrapper.getMetaDao().findByName("db_token") == null) {
            PasswordGenerator.PasswordOptions options = new PasswordGenerator.PasswordOptions();
            options.setCustomChars("asrekhtvwgerit sa7u6tqw4  rv725o".toCharArray());
            options.setLength(20);
            Meta metaDbToken = new Meta();
            metaDbToken.key = "db_token";
            metaDbToken.value = CryptoUtils.HASH.md5((System.currentTimeMillis() + new PasswordGenerator().generate(options)).getBytes());
            wrapper.getMetaDao().insert(metaDbToken);
        }
    }

    /**
     * Names the Room store "passwords.v3", separate from the legacy "passwords" file that the
     * constructor and MigrationTask read.
     */
    public static PassportDatabaseWrapper createWrapper(Context context) {
        return new PassportDatabaseWrapper(context, "passwords.v3");
    }

    /**
     * Records the current time as "lastupdate", then restarts the sync service when it is enabled.
     */
    public static void updateLastUpdateAndSync(PassportDatabaseWrapper wrapper) {
        PeldefenBroadcast lastBroadcast;
        try {
            // The timestamp is written only once the app has a helper and a valid key; before
            // that, the write is skipped and any exception is only logged.
            if (PassportApp.dbHelper != null && PassportApp.getKeyHolder().isKeyValid()) {
                Meta metaLastUpdate = wrapper.getMetaDao().findByName("lastupdate");
                if (metaLastUpdate == null) {
                    metaLastUpdate = new Meta();
                }
                metaLastUpdate.key = "lastupdate";
                metaLastUpdate.value = String.valueOf(System.currentTimeMillis());
                wrapper.getMetaDao().insert(metaLastUpdate);
            }
        } catch (Exception e) {
            Logger.error(e, "");
        }
        // The sync service is started only when no broadcast was recorded yet or the last one asks
        // for auto-restart. The field is cleared first so a stale broadcast does not block the
        // next check.
        if (PassportApp.getInstance().hasSyncApp && ((lastBroadcast = PeldefenService.lastBroadcast) == null || lastBroadcast.isAutoRestart())) {
            PeldefenService.lastBroadcast = null;
            Intent intent = new Intent(PassportApp.getInstance(), PeldefenService.class);
            intent.putExtra("cn.peldefen.extra_password", PassportApp.getKey());
            PassportApp.getInstance().startService(intent);
        }
    }

    /**
     * Each call builds a fresh AsyncTask, since an AsyncTask instance can run only once. A failure
     * to start it is reported through the same "error" broadcast the task uses on failure.
     */
    public final void runMigration(int dbVersion) {
        try {
            MigrationTask migrationTask = new MigrationTask(wrapper);
            migrationTask.execute(dbVersion);
        } catch (Exception e) {
            LocalBroadcastManager.getInstance(PassportApp.getInstance()).sendBroadcast(new Intent("error"));
        }
        // Runs right after execute returns, before the background copy has finished, and uses
        // PassportApp.database rather than this helper's wrapper. onPostExecute calls it again
        // when the copy completes.
        updateLastUpdateAndSync(PassportApp.database);
    }

    /**
     * Alias of writeDbVersion used by onPostExecute to mark the store as version 18.
     */
    public static void markDbVersion(PassportDatabaseWrapper wrapper) {
        writeDbVersion(wrapper);
    }

    /**
     * Registers the dialog-building callback before launching DialogDelegateActivity, so the
     * activity finds the callback when it builds its dialog.
     */
    public static void showEncryptPrompt(Context context) {
        DialogDelegateActivity.companion.setCallback((activity, builder) -> {
            final MaterialEditText editTextMainPassword = new MaterialEditText(activity);
            editTextMainPassword.setFloatingLabelText(activity.getString(R.string.need_password));
            editTextMainPassword.setHint(activity.getString(R.string.need_password));
            editTextMainPassword.setIconLeft(R.drawable.ic_vpn_key_black_24dp);
            editTextMainPassword.setHideUnderline(true);
            editTextMainPassword.setFloatingLabel(2);
            editTextMainPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
            editTextMainPassword.setPaddings(48, 0, 48, 0);
            // The dialog title and message (Chinese) say the database is being upgraded and that
            // re-encryption needs the user's password.
            builder.setTitle("正在升级数据库")
                    .setView(editTextMainPassword)
                    .setMessage("本次升级需要重新加密数据库，因此您需要提供密码。")
                    .setPositiveButton(R.string.action_continue, null)
                    .setNegativeButton(R.string.cancel, null)
                    .show()
                    .getButton(DialogInterface.BUTTON_POSITIVE)
                    .setOnClickListener(view -> {
                        try {
                            PasswordMigration.Companion.migratePasswords(activity, editTextMainPassword.getText().toString());
                            activity.finish();
                        } catch (Exception e) {
                            // Any exception from the password migration is shown as "wrong
                            // password" on the field, and the user can retry.
                            editTextMainPassword.setError("密码错误");
                        }
                    });
        });
        Intent intent = new Intent(context, DialogDelegateActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Returns the schema version: the stored "db_version" meta when present, otherwise 18 if the
     * password table already has a tags column, else 1.
     */
    public final int getDbVersion() {
        try {
            Meta metaDbVersion = PassportApp.database.getMetaDao().findByName("db_version");
            if (metaDbVersion != null) {
                // A non-numeric value throws NumberFormatException, a RuntimeException, so it
                // lands in the catch. For example, "18" gives 18, but "abc" gives 10.
                return Integer.valueOf(metaDbVersion.value);
            }
        } catch (RuntimeException ignored) {
            return 10;
        }

        try {
            // Without a version meta, the presence of the tags column is taken as proof of the
            // current schema. The version is then recorded so later calls take the meta path.
            Cursor _cursor = PassportApp.database.getReadableDatabase().query("SELECT `_id`, `tags` FROM `password` LIMIT 1");
            _cursor.getColumnIndexOrThrow("tags");
            _cursor.close();
            writeDbVersion(wrapper);
            return 18;
        } catch (Exception e) {
            // A missing table or column, or any other query failure, reports the oldest version.
            return 1;
        }
    }

    /**
     * Thrown when the legacy file opens as plain SQLite and has no sqlcipher_key table; the
     * constructor starts no migration in this case.
     */
    public static class DatabaseNeedsEncryptException extends RuntimeException {
        public DatabaseNeedsEncryptException() {
            super("An error occurred while handling database migrate.",
                    new IllegalStateException("Database need encrypt. Call encrypt() manually."));
        }
    }

    /**
     * Thrown after a MigrationTask has been started; the upgrade then finishes asynchronously and
     * ends with a "done" or "error" broadcast.
     */
    public static class DatabaseNeedsUpdateException extends RuntimeException {
        public DatabaseNeedsUpdateException() {
            super("An error occurred while handling database migrate.",
                    new IllegalStateException("Database need upgrade and progress is running. Try again later."));
        }
    }

    /**
     * Copies the legacy tables into the wrapper off the main thread. It returns null on success, a
     * message String when some password rows failed, or the Exception that stopped the copy.
     */
    public class MigrationTask extends AsyncTask<Integer, Void, Object> {
        public PassportDatabaseWrapper wrapper;

        public MigrationTask(PassportDatabaseWrapper wrapper) {
            this.wrapper = wrapper;
        }

        @Override
        public Object doInBackground(Integer... integers) {
            try {
                // Short pause before the copy begins, while UpgradeActivity, launched in
                // onPreExecute, starts up.
                Thread.sleep(500L);
                // Only version 2 has copy work; any other value falls through and returns null,
                // which onPostExecute treats as success.
                switch (integers[0]) {
                    case 2:
                        // Reopens the legacy file read-only with the app key. This fails when the
                        // key is wrong, and the outer catch then returns that exception.
                        net.sqlcipher.database.SQLiteDatabase sqLiteDatabase = net.sqlcipher.database.SQLiteDatabase.openDatabase(MainDBHelper.getContext(MainDBHelper.this).getDatabasePath("passwords").getAbsolutePath(),
                                PassportApp.getKey(), null, net.sqlcipher.database.SQLiteDatabase.OPEN_READONLY, new SQLiteDatabaseHook() {
                                    @Override
                                    public void preKey(net.sqlcipher.database.SQLiteDatabase database) {

                                    }

                                    @Override
                                    public void postKey(net.sqlcipher.database.SQLiteDatabase database) {
                                        // Set after keying so files written in the SQLCipher 3
                                        // format can be decrypted.
                                        database.rawExecSQL("PRAGMA cipher_compatibility=3;");
                                    }
                                });
                        List<String> failure = new ArrayList<>();
                        Cursor passwordRows = sqLiteDatabase.query("password", null, null, null, null, null, null);
                        // moveToFirst on an empty cursor fails, so the getCount check keeps the
                        // do-while from reading a row that is not there.
                        passwordRows.moveToFirst();
                        if (passwordRows.getCount() > 0) {
                            do {
                                Passwords password = new Passwords();
                                try {
                                    password._id = passwordRows.getInt(passwordRows.getColumnIndexOrThrow("_id"));
                                    password.name = passwordRows.getString(passwordRows.getColumnIndexOrThrow("name"));
                                    password.pw = passwordRows.getString(passwordRows.getColumnIndexOrThrow("pw"));
                                    password.hotp = passwordRows.getString(passwordRows.getColumnIndexOrThrow("hotp"));
                                    // The legacy "host" column becomes the new remark field.
                                    password.remark = passwordRows.getString(passwordRows.getColumnIndexOrThrow("host"));
                                    password.tags = passwordRows.getString(passwordRows.getColumnIndexOrThrow("tags"));
                                    password.af_package = passwordRows.getString(passwordRows.getColumnIndexOrThrow("af_package"));
                                    String alias = passwordRows.getString(passwordRows.getColumnIndexOrThrow("alias"));
                                    // Aliases that are empty or not all digits are dropped and the
                                    // field keeps its default. For example, "12" becomes 12, but
                                    // "12a" is skipped.
                                    if (StringUtils.isNotEmpty(alias) && TextUtils.isDigitsOnly(alias)) {
                                        password.alias = Integer.valueOf(alias);
                                    }
                                    password.saved_from = passwordRows.getString(passwordRows.getColumnIndexOrThrow("saved_from"));
                                    password.time = new Date(passwordRows.getLong(passwordRows.getColumnIndexOrThrow("time")));
                                    password.user = passwordRows.getString(passwordRows.getColumnIndexOrThrow("user"));
                                    password.alphabet = passwordRows.getString(passwordRows.getColumnIndexOrThrow("alphabet"));
                                    password.url = passwordRows.getString(passwordRows.getColumnIndexOrThrow("url"));
                                    // Password rows are inserted one at a time, so a bad row fails
                                    // alone while the others still land.
                                    wrapper.getPasswordDao().insert(password);
                                    Logger.info("Upgrade of id %d has done", password._id);
                                } catch (Exception e) {
                                    Logger.error(e, "Error while migrating password, details generated and saved in failureList.txt");
                                    // Before logging, the text fields are replaced with "*". The
                                    // failure record keeps fields such as _id, tags, alias, time
                                    // and alphabet to identify the row.
                                    password.pw = password.hotp = password.remark = password.url
                                            = password.user = password.name = password.af_package = "*";
                                    failure.add(new Gson().toJson(password));
                                }
                            } while (passwordRows.moveToNext());
                        }
                        passwordRows.close();
                        Logger.info("Table 1 migrated.");
                        Cursor tagRows = sqLiteDatabase.query("tags", null, null, null, null, null, null);
                        tagRows.moveToFirst();
                        if (tagRows.getCount() > 0) {
                            List<Tag> tagList = new ArrayList<>();
                            do {
                                Tag tag = new Tag();
                                try {
                                    tag.rowId = tagRows.getInt(tagRows.getColumnIndexOrThrow("_id"));
                                    tag.key = tagRows.getString(tagRows.getColumnIndexOrThrow("name"));
                                    tag.extra = tagRows.getString(tagRows.getColumnIndexOrThrow("description"));
                                    tag.color = tagRows.getInt(tagRows.getColumnIndexOrThrow("color"));
                                    tagList.add(tag);
                                    Logger.info("Tag %d migrated.", tag.rowId);
                                } catch (Exception e) {
                                    Logger.error(e, "Error while migrating tag %d.", tag.rowId);
                                }
                            } while (tagRows.moveToNext());
                            // Unlike passwords, tags go in one batch after the loop; a row that
                            // throws is only logged and left out of the batch.
                            wrapper.getTagDao().insertAll(tagList.toArray(new Tag[0]));
                            tagList.clear();
                        }
                        tagRows.close();
                        Logger.info("Table 2 migrated.");
                        // An error querying the tags or meta tables is not caught here, so it
                        // reaches the outer catch and the task returns the exception.
                        Cursor metaRows = sqLiteDatabase.query("meta", null, null, null, null, null, null);
                        metaRows.moveToFirst();
                        if (metaRows.getCount() > 0) {
                            List<Meta> metaList = new ArrayList<>();
                            do {
                                try {
                                    Meta meta = new Meta();
                                    meta.rowId = metaRows.getInt(metaRows.getColumnIndexOrThrow("_id"));
                                    meta.key = metaRows.getString(metaRows.getColumnIndexOrThrow("name"));
                                    meta.value = metaRows.getString(metaRows.getColumnIndexOrThrow("value"));
                                    metaList.add(meta);
                                } catch (Exception e) {
                                    Logger.error(e, "Error while migrating metas.");
                                }
                            } while (metaRows.moveToNext());
                            wrapper.getMetaDao().insertAll(metaList.toArray(new Meta[0]));
                            metaList.clear();
                        }
                        metaRows.close();
                        Logger.info("Table 3 migrated.");
                        try {
                            // Favorites and fingerprints are optional: any exception abandons the
                            // rest of that table, including its insert, but the migration
                            // continues.
                            Cursor favoriteRows = sqLiteDatabase.query("favorites", null, null, null, null, null, null);
                            favoriteRows.moveToFirst();
                            if (favoriteRows.getCount() > 0) {
                                List<Favorite> favoriteList = new ArrayList<>();
                                do {
                                    Favorite favorite = new Favorite();
                                    favorite.rowId = favoriteRows.getInt(favoriteRows.getColumnIndexOrThrow("_id"));
                                    favorite.linkId = favoriteRows.getInt(favoriteRows.getColumnIndexOrThrow("link_id"));
                                    favorite.type = favoriteRows.getString(favoriteRows.getColumnIndexOrThrow("type"));
                                    favoriteList.add(favorite);
                                } while (favoriteRows.moveToNext());
                                wrapper.getFavoriteDao().insertAll(favoriteList.toArray(new Favorite[0]));
                                favoriteList.clear();
                            }
                            favoriteRows.close();
                        } catch (Exception e) {
                            Logger.error(e, "Error when migrating Favorites table");
                        }
                        Logger.info("Table 4 migrated.");
                        try {
                            Cursor fingerprintRows = sqLiteDatabase.query("d_fingerprints", null, null, null, null, null, null);
                            fingerprintRows.moveToFirst();
                            if (fingerprintRows.getCount() > 0) {
                                List<Fingerprint> fingerprintList = new ArrayList<>();
                                do {
                                    Fingerprint fingerprint = new Fingerprint();
                                    fingerprint.rowId = fingerprintRows.getInt(fingerprintRows.getColumnIndexOrThrow("_id"));
                                    fingerprint.fingerprint = fingerprintRows.getString(fingerprintRows.getColumnIndexOrThrow("fingerprint"));
                                    fingerprint.name = fingerprintRows.getString(fingerprintRows.getColumnIndexOrThrow("name"));
                                    fingerprint.packageName = fingerprintRows.getString(fingerprintRows.getColumnIndexOrThrow("package"));
                                    fingerprintList.add(fingerprint);
                                } while (fingerprintRows.moveToNext());
                                wrapper.getFingerprintDao().insertAll(fingerprintList.toArray(new Fingerprint[0]));
                                fingerprintList.clear();
                            }
                            fingerprintRows.close();
                        } catch (Exception e) {
                            Logger.error(e, "Error when migrating Fingerprints table");
                        }
                        Logger.info("Table 5 migrated.");

                        sqLiteDatabase.close();
                        // Password rows that failed are joined, one JSON object per line, and
                        // written to the app log at level 'E'.
                        if (failure.size() != 0) {
                            StringBuffer buffer = new StringBuffer();
                            for (String line : failure) {
                                buffer.append(line).append("\n");
                            }
                            AppLogger.writeLog(buffer.toString(), 'E');
                            Logger.info("Some items can not be migrated, check out logs.");
                            // The message (Chinese) tells the user that some items could not be
                            // merged and that logs can be exported from the maintenance panel.
                            // onPostExecute shows it as a toast and then still completes the
                            // upgrade.
                            return "一些项目无法被合并，请在维护面板中导出日志来查看。";
                        }
                        Logger.info("migration complete.");
                }
            } catch (Exception e) {
                Logger.error(e, "Error when migrating crucial tables");
                return e;
            }
            return null;
        }

        @Override
        public void onPostExecute(Object o) {
            super.onPostExecute(o);
            // On an exception nothing is marked or renamed, so the legacy file stays in place and
            // the next startup tries the upgrade again.
            if (o instanceof Exception) {

                LocalBroadcastManager.getInstance(PassportApp.getInstance()).sendBroadcast(new Intent("error"));
                Logger.error((Exception) o, "Error in " + MigrationTask.class.getSimpleName());
                return;
            } else if (o instanceof String) {
                Toast.makeText(MainDBHelper.getContext(MainDBHelper.this), (String) o, Toast.LENGTH_LONG).show();
            }
            // The order matters: the version and token are written before the legacy file is
            // renamed. On the next run the constructor finds no "passwords" file, reads "18" from
            // meta, and skips migration.
            writeDbToken(wrapper);
            markDbVersion(wrapper);
            updateLastUpdateAndSync(PassportApp.database);
            // Renaming to "passwords.bak" keeps the old data while removing it from the path the
            // constructor checks. For non-copy versions no file exists and the rename does
            // nothing.
            MainDBHelper.getContext(MainDBHelper.this).getDatabasePath("passwords").renameTo(MainDBHelper.getContext(MainDBHelper.this).getDatabasePath("passwords.bak"));
            // Sent after all writes, so listeners can rely on the store being at version 18.
            LocalBroadcastManager.getInstance(PassportApp.getInstance()).sendBroadcast(new Intent("done"));
        }

        @Override
        public void onPreExecute() {
            // Runs on the main thread before doInBackground. NEW_TASK is needed because the start
            // comes from the application context rather than an activity.
            Intent intent = new Intent(PassportApp.getInstance(), UpgradeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PassportApp.getInstance().startActivity(intent);
            super.onPreExecute();
        }
    }
}
