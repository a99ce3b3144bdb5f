/*
 * Describes the password table and binds its SQL to a typed interface. getImpl passes the shared
 * PassportApp.sql helper and the table name to a DatabaseFactory, which builds a
 * PasswordTableImpl. Callers such as the showcase fragments call a query method and then get() on
 * the returned DatabaseCall to obtain a Cursor. Raw queries carry brace placeholders that are
 * filled from the Path-annotated parameter of the same name.
 */
package cn.jalnevan.passport.db.tables;

import android.database.Cursor;

import cn.jalnevan.passport.PassportApp;
import cn.jalnevan.passport.db.DatabaseAnnotation;
import cn.jalnevan.passport.db.DatabaseCall;
import cn.jalnevan.passport.db.DatabaseFactory;
import cn.jalnevan.passport.db.DatabaseStructure;
import cn.jalnevan.passport.db.IDatabaseTable;

public class TablePasswords implements DatabaseStructure {

    /**
     * Holds the table name handed to the factory; it matches the table named in every raw query
     * below.
     */
    static final String DATABASE_NAME = "password";

    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_AUTOFILL_PACKAGENAME = "af_package";
    public static final String COLUMN_AUTOFILL_DATA = "af_data";

    /**
     * These values name the source an entry was saved from: the app itself, autofill or an
     * incoming intent.
     */
    public static final String SAVED_FROM_APP = "app";
    public static final String SAVED_FROM_AUTOFILL = "af";
    public static final String SAVED_FROM_INTENT = "intent";

    @Override
    public java.lang.String getDatabaseName() {
        return DATABASE_NAME;
    }

    @Override
    public PasswordTableImpl getImpl() {
        // Builds a new factory on every call, so each caller gets its own proxy over the one
        // app-wide SQL helper.
        return new DatabaseFactory(PassportApp.sql, getDatabaseName()).create(PasswordTableImpl.class);
    }

    public interface PasswordTableImpl extends IDatabaseTable {

        /**
         * Takes a selection clause and its arguments; ClassShowcaseFragment passes a full WHERE
         * expression with null arguments.
         */
        @DatabaseAnnotation.Query
        DatabaseCall<Cursor> get(String key, String[] values);

        @DatabaseAnnotation.QueryRaw("SELECT * FROM password ORDER BY `name` ASC")
        DatabaseCall<Cursor> getByOrder();

        /**
         * The Path value "id" must match the {id} placeholder in the template, or the parameter
         * never reaches the SQL.
         */
        @DatabaseAnnotation.QueryRaw("SELECT * FROM password WHERE `_id` = '{id}'")
        DatabaseCall<Cursor> getPasswordById(@DatabaseAnnotation.Path("id") String id);

        /**
         * Returns only the rows for this package whose autofill data is set.
         */
        @DatabaseAnnotation.QueryRaw("SELECT * FROM password WHERE `af_package` = '{packageName}' AND `af_data` IS NOT NULL")
        DatabaseCall<Cursor> getAutoFillByApp(@DatabaseAnnotation.Path("packageName") String packageName);

        @DatabaseAnnotation.QueryRaw("SELECT * FROM password WHERE `name` = '{name}' ORDER BY `alphabet` ASC")
        DatabaseCall<Cursor> getPasswordByName(@DatabaseAnnotation.Path("name") String name);

        /**
         * The same value fills all three LIKE patterns, so "mail" matches a row whose name, host
         * or url contains "mail".
         */
        @DatabaseAnnotation.QueryRaw("SELECT * FROM password WHERE `name` LIKE '%{regex}%' OR `host` LIKE '%{regex}%' OR `url` LIKE '%{regex}%' ORDER BY `alphabet` ASC")
        DatabaseCall<Cursor> getByOrderAndRegexp(@DatabaseAnnotation.Path("regex") String regex);

        @DatabaseAnnotation.QueryRaw("DELETE FROM password WHERE `_id` = '{id}'")
        DatabaseCall<Cursor> delete(@DatabaseAnnotation.Path("id") String id);

    }

}
