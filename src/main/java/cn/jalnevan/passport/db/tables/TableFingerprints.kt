/*
 * Describes the d_fingerprints table, which stores a fingerprint per package. getImpl has
 * DatabaseFactory build FingerprintsTableImpl on PassportApp.sql, and each annotated method
 * becomes a query whose {package} and {fingerprint} placeholders are filled from the parameters
 * whose Path names match.
 */
package cn.jalnevan.passport.db.tables

import android.database.Cursor
import cn.jalnevan.passport.PassportApp
import cn.jalnevan.passport.db.DatabaseAnnotation
import cn.jalnevan.passport.db.DatabaseCall
import cn.jalnevan.passport.db.DatabaseFactory
import cn.jalnevan.passport.db.DatabaseStructure
import cn.jalnevan.passport.db.IDatabaseTable

class TableFingerprints : DatabaseStructure {
    override val databaseName: String
        get() = DATABASE_NAME

    override fun getImpl(): FingerprintsTableImpl {
        return DatabaseFactory(PassportApp.sql, databaseName).create(FingerprintsTableImpl::class.java)
    }

    interface FingerprintsTableImpl : IDatabaseTable {
        /**
         * Returns at most one row for the package, so a row in the cursor means that package has a
         * stored fingerprint.
         */
        @DatabaseAnnotation.QueryRaw("SELECT * FROM d_fingerprints WHERE `package` = '{package}' LIMIT 1")
        fun isFingerprintPresent(@DatabaseAnnotation.Path("package") packageName: String): DatabaseCall<Cursor?>

        /**
         * Returns a row only when both the package and the given fingerprint match the same stored
         * row.
         */
        @DatabaseAnnotation.QueryRaw("SELECT * FROM d_fingerprints WHERE `package` = '{package}' AND `fingerprint` = '{fingerprint}' LIMIT 1")
        fun isFingerprintWorthTrust(@DatabaseAnnotation.Path("package") packageName: String, @DatabaseAnnotation.Path("fingerprint") fingerprint: String): DatabaseCall<Cursor?>
    }

    companion object {
        /**
         * Column names of d_fingerprints, matching those used in the queries above.
         */
        const val COLUMN_FINGERPRINT = "fingerprint"
        const val COLUMN_NAME = "name"
        const val COLUMN_PACKAGE = "package"
        private const val DATABASE_NAME = "d_fingerprints"
    }
}
