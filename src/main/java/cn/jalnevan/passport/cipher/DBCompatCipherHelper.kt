/*
 * Moves the app's database into a new SQLCipher file keyed with PassportApp.password, then swaps
 * it in under the original name. The old file is attached to the new one, copied across with
 * sqlcipher_export and detached. The copy is then reopened with the same password. A new alphabet
 * column is added, and in one transaction each password row's pw and hotp are AES-decrypted with
 * the MD5 of oldpw and given a pinyin sort key. Finally the old file is deleted and the copy is
 * renamed, with the rename's result returned.
 */
package cn.jalnevan.passport.cipher

import android.content.ContentValues
import android.content.Context

import cn.jalnevan.passport.PassportApp
import cn.jalnevan.passport.db.SQLHelper

import common.text.core.pinyin.PinyinConverter
import com.mcxiaoke.next.utils.CryptoUtils
import com.mcxiaoke.next.utils.StringUtils

import java.io.File

import net.sqlcipher.database.SQLiteDatabase

class DBCompatCipherHelper {
    companion object {

        fun upgradeFromUnencryptedDatabase(ctx: Context, oldpw: String): Boolean {
            val database: File = ctx.getDatabasePath(SQLHelper.DATABASE_NAME)
            val newDb: File = ctx.getDatabasePath("encrypted")
            try {
                // Opens the existing database file stored under SQLHelper.DATABASE_NAME.
                var db = SQLiteDatabase.openOrCreateDatabase(database, "", null)
                // Quotes in the key are doubled so it stays a single SQL literal
                db.rawExecSQL("ATTACH DATABASE '%s' AS encrypted KEY '%s'".format(newDb.absolutePath, PassportApp.password?.replace("'", "''")))
                // sqlcipher_export copies every table and row of the main database into the
                // attached one, so the keyed copy starts with the same contents.
                db.rawExecSQL("select sqlcipher_export('encrypted')")
                db.rawExecSQL("DETACH DATABASE encrypted")
                db.close()

                // The key here must match the one used in ATTACH, or reads from the copy fail.
                db = SQLiteDatabase.openOrCreateDatabase(newDb, PassportApp.password, null)
                // If the column already exists, SQLite throws here, and the finally block removes
                // the copy while the original file is still in place.
                db.rawExecSQL("ALTER TABLE password ADD `alphabet` text")
                var result = db.rawQuery("select * from password", arrayOf<String>())
                db.beginTransaction()
                // On an empty table, moveToFirst is false, the loop is skipped and the empty
                // transaction still commits.
                if (result.moveToFirst()) do {
                    val cv = ContentValues()
                    val pw = result.getString(result.getColumnIndexOrThrow("pw"))
                    val name = result.getString(result.getColumnIndexOrThrow("name"))
                    val hotp = result.getString(result.getColumnIndexOrThrow("hotp"))
                    // hotp is decrypted only for rows with a non-empty pw; any other row keeps its
                    // stored hotp as it is.
                    if (StringUtils.isNotEmpty(pw)) {
                        cv.put("pw", CryptoUtils.AES.decrypt(pw, CryptoUtils.HASH.md5(oldpw)))
                        if (StringUtils.isNotEmpty(hotp)) {
                            cv.put("hotp", CryptoUtils.AES.decrypt(hotp, CryptoUtils.HASH.md5(oldpw)))
                        }
                    }
                    // The sort key is built from the uppercased name, so "abc" is passed as "ABC"
                    // with an empty separator.
                    cv.put("alphabet", PinyinConverter.toPinyin(name.toUpperCase(), ""))
                    db.update("password", cv, "_id=?",
                            arrayOf(result.getString(result.getColumnIndexOrThrow("_id"))))
                } while (result.moveToNext())
                result.close()
                db.setTransactionSuccessful()
                db.endTransaction()
                db.close()
                // The original is deleted before the rename, so a failed rename leaves only the
                // keyed copy at the new path.
                ctx.deleteDatabase(SQLHelper.DATABASE_NAME)
                return newDb.renameTo(ctx.getDatabasePath(SQLHelper.DATABASE_NAME))
            } finally {
                // After a successful rename nothing is left at this path, so this removes only a
                // failed copy. Once the plaintext file is deleted, a copy whose rename failed holds
                // the only passwords, so it is kept.
                if (ctx.getDatabasePath(SQLHelper.DATABASE_NAME).exists()) newDb.delete()
            }
        }

        fun encrypt(str: String): String {
            return str
        }

        fun decrypt(str: String): String {
            return str
        }
    }
}
