package app.passport.db.migration

import android.content.ContentValues
import android.content.Context
import cn.jalnevan.passport.db.PassportDatabaseWrapper
import net.sqlcipher.database.SQLiteDatabase
import com.mcxiaoke.next.utils.StringUtils
import com.mcxiaoke.next.utils.CryptoUtils
import common.text.core.pinyin.PinyinConverter
import java.util.Locale

class PasswordMigration {
    companion object {
        /**
         * Decrypts each row's pw and hotp, fills the alphabet column, then exports everything into
         * an encrypted copy that replaces the passwords file. Failures propagate as exceptions,
         * and false comes only from the final rename.
         */
        fun migratePasswords(ctx: Context, 旧密码: String): Boolean {
            val 密码库 = ctx.getDatabasePath("passwords")
            val 加密库 = ctx.getDatabasePath("encrypted")
            var db = SQLiteDatabase.openOrCreateDatabase(密码库, "", null)
            // Whether the row updates' transaction is still open, so finally only ends one that is.
            var inTransaction = false
            return try {
                val cursor = db.rawQuery("select * from password", arrayOf<String>())
                db.beginTransaction()
                inTransaction = true

                // 升级数据库，添加拼音列
                try {
                    // SQLite rejects adding a column that already exists, so a rerun on an
                    // upgraded table lands here.
                    db.rawExecSQL("ALTER TABLE password ADD `alphabet` text")
                } catch (e: Exception) {
                    // 忽略错误，继续迁移
                }
                if (cursor.moveToFirst()) {
                    do {
                        val contentValues = ContentValues()
                        val 明文密码 = cursor.getString(cursor.getColumnIndexOrThrow("pw"))
                        val 密码名称 = cursor.getString(cursor.getColumnIndexOrThrow("name"))
                        val 备用密码 = cursor.getString(cursor.getColumnIndexOrThrow("hotp"))
                        // 同时加密备用密码
                        if (StringUtils.isNotEmpty(明文密码)) {
                            contentValues.put(
                                "pw", CryptoUtils.AES.decrypt(
                                    明文密码, CryptoUtils.HASH.md5(旧密码)
                                )
                            )
                            // hotp is encrypted only when pw is non-empty, so a row with an empty
                            // pw keeps its hotp unchanged.
                            if (StringUtils.isNotEmpty(备用密码)) {
                                contentValues.put(
                                    "hotp", CryptoUtils.AES.decrypt(
                                        备用密码, CryptoUtils.HASH.md5(旧密码)
                                    )
                                )
                            }
                        }
                        // 生成密码名称的拼音
                        val 拼音 =
                            PinyinConverter.toPinyin(密码名称.uppercase(Locale.getDefault()), "")
                                .uppercase(Locale.getDefault()).let {
                                    // Names whose pinyin comes out empty sort under "#", so every
                                    // row gets a non-empty alphabet value.
                                    return@let if (StringUtils.isEmpty(it)) {
                                        "#"
                                    } else {
                                        it
                                    }
                                }
                        contentValues.put("alphabet", 拼音)
                        db.update(
                            "password", contentValues, "_id=?", arrayOf(
                                cursor.getString(cursor.getColumnIndexOrThrow("_id"))
                            )
                        )
                    } while (cursor.moveToNext())
                }
                // 关闭游标集
                cursor.close()
                // SQLite refuses ATTACH inside an open transaction, so the row updates must be
                // committed first.
                db.setTransactionSuccessful()
                db.endTransaction()
                inTransaction = false
                // 使用加密口令附加加密库
                val newDatabasePassphrase =
                    String(PassportDatabaseWrapper.encryptPassphrase(旧密码))
                db.rawExecSQL(
                    String.format(
                        "ATTACH DATABASE '%s' AS encrypted KEY '%s'",
                        加密库.absolutePath,
                        newDatabasePassphrase
                    )
                )
                // Copies the schema and data of the main database into the attached encrypted one.
                db.rawExecSQL("select sqlcipher_export('encrypted')")
                db.rawExecSQL("DETACH DATABASE encrypted")
                db.close()
                db = SQLiteDatabase.openOrCreateDatabase(加密库, newDatabasePassphrase, null)
                // 密码不符合会抛错
                db.close()
                // The original file is deleted only after the encrypted copy has opened with the
                // new passphrase.
                ctx.deleteDatabase("passwords")
                // 重命名
                return 加密库.renameTo(ctx.getDatabasePath("passwords"))
            } catch (e: Exception) {
                throw e
            } finally {
                // Reached only when an exception left the database open mid-migration; the
                // transaction is only open when the failure came before its end.
                if (db.isOpen) {
                    if (inTransaction) db.endTransaction()
                    db.close()
                }
                // After a successful rename nothing exists at this path, so this only removes a
                // leftover copy after a failure. Once the original is deleted, a copy whose rename
                // failed holds the only passwords, so it is kept.
                if (密码库.exists()) 加密库.delete()
            }
        }

        // 原样返回传入的字符串
        fun identity(str: String): String {
            return str
        }
    }
}
