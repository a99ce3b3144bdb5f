/*
 * Describes the cards table: getImpl asks DatabaseFactory, bound to the shared PassportApp.sql
 * handle and this table's name, for an implementation of CardTableImpl whose annotated methods run
 * the given SQL.
 */
package cn.jalnevan.passport.db.tables

import android.database.Cursor
import cn.jalnevan.passport.PassportApp
import cn.jalnevan.passport.db.DatabaseAnnotation
import cn.jalnevan.passport.db.DatabaseCall
import cn.jalnevan.passport.db.DatabaseFactory
import cn.jalnevan.passport.db.DatabaseStructure
import cn.jalnevan.passport.db.IDatabaseTable

class TableCards : DatabaseStructure {
    override val databaseName: String
        get() = DATABASE_NAME

    override fun getImpl(): CardTableImpl {
        return DatabaseFactory(PassportApp.sql, databaseName).create(CardTableImpl::class.java)
    }

    interface CardTableImpl : IDatabaseTable {
        /**
         * Reads every row and column of cards; the cursor may be null.
         */
        @DatabaseAnnotation.QueryRaw("SELECT * FROM $DATABASE_NAME")
        fun getEncryptColumns(): DatabaseCall<Cursor?>
    }

    companion object {
        private const val DATABASE_NAME = "cards"
    }
}
