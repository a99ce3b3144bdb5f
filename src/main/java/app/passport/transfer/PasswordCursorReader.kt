/*
 * Turns password cursor rows into BasePass objects and cleans Passwords entities before use.
 * readPass picks the type from the row: a non-negative alias gives an OAuthPass, otherwise a
 * PasswordWithHotpPass or PasswordPass depending on the hotp column. It then fills the shared
 * fields and loads URLs from urlDao. Both methods strip NUL characters from the stored password
 * and write the cleaned value back through passwordDao. lastPass carries state between readPass
 * calls, so same-named plain passwords merge only when their rows are consecutive.
 */
package app.passport.transfer

import com.mcxiaoke.next.utils.StringUtils
import common.text.core.pinyin.PinyinConverter

import android.database.Cursor
import android.graphics.BitmapFactory

import app.passport.db.migration.PasswordMigration

import cn.jalnevan.passport.PassportApp
import cn.jalnevan.passport.base.showcase.BasePass
import cn.jalnevan.passport.data.pass.OAuthPass
import cn.jalnevan.passport.data.pass.PasswordPass
import cn.jalnevan.passport.data.pass.PasswordWithHotpPass
import cn.jalnevan.passport.db.room.structures.Passwords

import java.net.URISyntaxException
import java.net.URI
import java.util.Locale

class PasswordCursorReader {

    /**
     * The last plain PasswordPass returned by readPass; it is reset to null after any other type.
     */
    var lastPass: BasePass? = null

    fun normalize(pass: Passwords): Passwords {
        // A row with neither a password nor a linked alias (alias below 0) is rejected.
        if (StringUtils.isEmpty(pass.pw) && pass.alias < 0) {
            throw IllegalArgumentException("illegal pass")
        }
        if (StringUtils.isEmpty(pass.name)) {
            // Nameless rows get a fixed placeholder name and sort letter W, so the pinyin step
            // below is skipped for them.
            pass.name = "无名项目"
            pass.alphabet = "W"
        }
        if (StringUtils.isEmpty(pass.alphabet)) {
            pass.alphabet = PinyinConverter.toPinyin(pass.name, "")
        }
        pass.pw.let { pw ->
            if (pw != null && pw.contains("\u0000")) {
                pass.pw = pw.replace("\u0000", "")
                // Only rows already stored (positive _id) are fixed in the database; the returned
                // entity carries the cleaned pw either way.
                if (pass._id > 0) {
                    PassportApp.database.passwordDao.findById(pass._id)?.also {
                        it.pw = pass.pw
                        PassportApp.database.passwordDao.updateAll(it)
                    }
                }
            }
        }
        return pass
    }

    fun readPass(cursor: Cursor): BasePass? {
        val b32Key = cursor.getString(cursor.getColumnIndex("hotp"))
        var basePass: BasePass
        // Any alias from 0 up links to another row; -1 or lower marks a plain password.
        if (cursor.getInt(cursor.getColumnIndex("alias")) > -1) {
            basePass = OAuthPass()
            // through the setter, which also reads the linked row's name for the description
            basePass.setAliasId(cursor.getInt(cursor.getColumnIndex("alias")))
        } else {
            try {
                // a failure here falls back to a plain PasswordPass that carries the error
                if (StringUtils.isNotEmpty(b32Key)) {
                    // The result is discarded; the call only matters if it throws, which routes to
                    // the fallback in the catch.
                    PasswordMigration.identity(b32Key)
                }
                basePass = if (StringUtils.isNotEmpty(b32Key)) PasswordWithHotpPass() else PasswordPass()
                basePass.packageName = cursor.getString(cursor.getColumnIndex("af_package"))
            } catch (e: Exception) {
                basePass = PasswordPass()
                basePass.addError(e)
            }
            var encryptedPassword = String(
                cursor.getBlob(cursor.getColumnIndex(
                    "pw")), Charsets.UTF_8)
            if (encryptedPassword.contains("\u0000")) {
                encryptedPassword = encryptedPassword.replace("\u0000", "")
                val passwords =
                    PassportApp.database.passwordDao.findById(cursor.getInt(cursor.getColumnIndex("_id")))
                // The row must still be found by its _id, because the result is dereferenced with
                // !!.
                passwords!!.pw =  encryptedPassword
                PassportApp.database.passwordDao.updateAll(passwords)
            }
            (basePass as PasswordPass).encryptedPassword = encryptedPassword
            basePass.setEncryptedHotp(cursor.getString(cursor.getColumnIndex("hotp")))
        }
        basePass.id = cursor.getInt(cursor.getColumnIndex("_id"))
        try {
            // One malformed URL empties the whole array, not just the bad entry, since the catch
            // replaces everything.
            val urls = mutableListOf<URI>()
            for (row in PassportApp.database.urlDao.findByPassId(basePass.id)) {
                urls.add(URI(row.url))
            }
            basePass.urls = urls.toTypedArray()
        } catch (ignored : URISyntaxException) { basePass.urls = arrayOf() }
        basePass.remark =  cursor.getString(cursor.getColumnIndex("remark"))
        basePass.clickCount = cursor.getInt(cursor.getColumnIndex("count"))
        basePass.name =  cursor.getString(cursor.getColumnIndex("name"))
        basePass.userName =  cursor.getString(cursor.getColumnIndex("user"))
        val icon = cursor.getBlob(cursor.getColumnIndex("icon"))
        if (icon != null) {
            basePass.setIcon(BitmapFactory.decodeByteArray(icon, 0, icon.size))
        }
        // The sort key is uppercased in the default locale; for example, alphabet "wmxm" gives the
        // chars W, M, X, M.
        basePass.sort = cursor.getString(cursor.getColumnIndex("alphabet")).uppercase(Locale.getDefault()).toCharArray()
        basePass.setTagString(cursor.getString(cursor.getColumnIndex("tags")))
        basePass.setSavedFrom(cursor.getString(cursor.getColumnIndexOrThrow("saved_from")))
        basePass.setTimeStamp(cursor.getString(cursor.getColumnIndex("time")))
        basePass.setLastModifiedTimeStamp(cursor.getString(cursor.getColumnIndex("mod_time")))
        // plain passwords that follow one with the same name are merged into it
        if (basePass.javaClass.name == PasswordPass::class.java.name) {
            val lastPass = lastPass
            if (lastPass != null && lastPass.name == basePass.name) {
                lastPass.addPass(basePass)
                // Null means the row was folded into the previous pass. For example, rows A, A, B
                // yield A (with the second added), then null, then B.
                return null
            }
            this.lastPass = basePass
        } else {
            // Any other type breaks the chain, so a later same-named plain row starts a new group.
            this.lastPass = null
        }
        return basePass
    }
}
