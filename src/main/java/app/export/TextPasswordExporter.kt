package app.export

import android.content.Context
import android.widget.Toast

import app.backup.BackupWriter

import cn.jalnevan.passport.PassportApp
import cn.jalnevan.passport.R
import cn.jalnevan.passport.db.PassportDatabaseWrapper

import java.io.IOException
import java.io.OutputStream

/**
 * Exports the database key (the key file ImportActivity reads back) as UTF-8 bytes; no payload is built
 * and the wrapper is not used.
 */
class TextPasswordExporter(val context: Context) : BackupWriter(context) {

    override fun buildPayload(): Any? {
        return null
    }

    @Throws(IOException::class)
    override fun writeTo(outputStream: OutputStream,
                         wrapper: PassportDatabaseWrapper?, payload: Any?) {
        val key = PassportApp.getKey().toByteArray(Charsets.UTF_8)
        outputStream.write(key)
        Toast.makeText(context, context.getString(R.string.db_key_exported), Toast.LENGTH_SHORT).show()
    }
}
