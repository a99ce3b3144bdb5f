/*
 * Builds one BasePass from the cursor's current row, which must already be positioned; the cursor
 * is neither moved nor closed here. The subtype depends on which columns are set: an alias makes
 * an OAuthPass, autofill data makes an AutofillPass, and otherwise a password pass is made, which
 * is HOTP only when the decrypted hotp column is non-empty. The fields every kind shares are then
 * copied in.
 */
package cn.jalnevan.passport.data

import android.database.Cursor

import cn.jalnevan.passport.base.showcase.BasePass
import cn.jalnevan.passport.cipher.DBCompatCipherHelper
import cn.jalnevan.passport.data.pass.AutofillPass
import cn.jalnevan.passport.data.pass.OAuthPass
import cn.jalnevan.passport.data.pass.PasswordPass
import cn.jalnevan.passport.data.pass.PasswordWithHotpPass

import com.mcxiaoke.next.utils.StringUtils

import java.net.MalformedURLException
import java.net.URL

class PassFactory {
    companion object {
        fun decodePassFromCursor(cursor: Cursor): BasePass {
            // Still encrypted here; it is decrypted only to choose the subtype.
            val hotp = cursor.getString(cursor.getColumnIndex("hotp"))
            // The checks run in order: alias wins over af_data, which wins over a plain password.
            // A null getString means SQL NULL, so an empty string still counts as set.
            val pass: BasePass = if (cursor.getString(cursor.getColumnIndex("alias")) != null) {
                OAuthPass().apply {
                    this.setAliasId(cursor.getInt(cursor.getColumnIndex("alias")))
                }
            } else if (cursor.getString(cursor.getColumnIndex("af_data")) != null) {
                AutofillPass().apply {
                    this.packageName = cursor.getString(cursor.getColumnIndex("af_package"))
                    // The autofill data is stored decrypted, unlike pw and hotp, which stay
                    // encrypted on the pass.
                    this.fillData = DBCompatCipherHelper.decrypt(cursor.getString(cursor.getColumnIndex("af_data")))
                }
            } else {
                // A decrypt failure does not stop decoding: the row becomes a plain PasswordPass
                // carrying the exception through addError.
                try {
                    if (StringUtils.isNotEmpty(hotp)) {
                        // 解密后的hotp字段非空时才是HOTP密码
                        if (StringUtils.isNotEmpty(DBCompatCipherHelper.decrypt(hotp))) {
                            PasswordWithHotpPass()
                        } else {
                            PasswordPass()
                        }
                    } else {
                        PasswordPass()
                    }
                } catch (e: Exception) {
                    PasswordPass().apply {
                        addError(e)
                    }
                }.apply {
                    this.setEncryptedPassword(cursor.getString(cursor.getColumnIndex("pw")))
                    this.setEncryptedHotp(cursor.getString(cursor.getColumnIndex("hotp")))
                }

            }
            try {
                pass.setHost(URL(cursor.getString(cursor.getColumnIndex("url"))))
            } catch (ex: MalformedURLException) {
                try {
                    pass.setHost(URL("https://" + cursor.getString(cursor.getColumnIndex("url"))))
                } catch (ex1: MalformedURLException) {
                }
            }
            // The remark is read from the host column, while the host comes from url.
            pass.setRemark(cursor.getString(cursor.getColumnIndex("host")))
            pass.setId(cursor.getInt(cursor.getColumnIndex("_id")))
            pass.setName(cursor.getString(cursor.getColumnIndex("name")))
            pass.setUserName(cursor.getString(cursor.getColumnIndex("user")))
            // A NULL alphabet column throws here, because toCharArray is called on the returned
            // string.
            pass.setSort(cursor.getString(cursor.getColumnIndex("alphabet")).toCharArray())
            pass.setTagString(cursor.getString(cursor.getColumnIndex("tags")))
            pass.setTimeStamp(cursor.getString(cursor.getColumnIndex("time")))
            return pass
        }
    }
}
