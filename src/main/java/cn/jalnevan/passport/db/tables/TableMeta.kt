/*
 * Describes the meta table of name/value rows. getImpl has DatabaseFactory build MetaTableImpl on
 * PassportApp.sql, giving one query for the token entry and one for the version entry.
 */
package cn.jalnevan.passport.db.tables

import android.database.Cursor
import cn.jalnevan.passport.PassportApp
import cn.jalnevan.passport.db.DatabaseAnnotation
import cn.jalnevan.passport.db.DatabaseCall
import cn.jalnevan.passport.db.DatabaseFactory
import cn.jalnevan.passport.db.DatabaseStructure
import cn.jalnevan.passport.db.IDatabaseTable

class TableMeta : DatabaseStructure {
    override val databaseName: String
        get() = DATABASE_NAME

    override fun getImpl(): MetaTableImpl {
        return DatabaseFactory(PassportApp.sql, databaseName).create(MetaTableImpl::class.java)
    }

    interface MetaTableImpl : IDatabaseTable {
        /**
         * The LIKE pattern has % on both sides, so any name containing db_token matches, for
         * example "db_token" or "old_db_token"; LIMIT 1 keeps only the first match SQLite returns.
         */
        @DatabaseAnnotation.QueryRaw("SELECT `_id`, `name`, `value` FROM $DATABASE_NAME WHERE `name` like '%db_token%' LIMIT 1")
        fun getToken(): DatabaseCall<Cursor?>

        /**
         * Same matching rule as getToken, for names containing db_version.
         */
        @DatabaseAnnotation.QueryRaw("SELECT `_id`, `name`, `value` FROM $DATABASE_NAME WHERE `name` like '%db_version%' LIMIT 1")
        fun getVersion(): DatabaseCall<Cursor?>
    }

    companion object {
        private const val DATABASE_NAME = "meta"
    }
}
