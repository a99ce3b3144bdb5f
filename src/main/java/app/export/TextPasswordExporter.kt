package app.export

import common.ui.toast.Toaster

import android.content.Context

import app.backup.BackupWriter

import cn.jalnevan.passport.PassportApp
import cn.jalnevan.passport.R
import cn.jalnevan.passport.db.PassportDatabaseWrapper

import java.io.IOException
import java.io.OutputStream

/**
 * Exports the app password itself as UTF-8 bytes; no payload is built and the wrapper is not used.
 */
class TextPasswordExporter(val context: Context) : BackupWriter(context) {

    override fun buildPayload(): Any? {
        return null
    }

    @Throws(IOException::class)
    override fun writeTo(outputStream: OutputStream,
                         wrapper: PassportDatabaseWrapper?, payload: Any?) {
        val key = PassportApp.getPassword().toByteArray(Charsets.UTF_8)
        outputStream.write(key)
        Toaster.show(context.getString(R.string.db_key_exported))
    }
}
