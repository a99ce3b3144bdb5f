/*
 * Zips the passwords.v3 database with its -shm and -wal companions for export. buildPayload writes
 * the zip to a temp file and returns that File. writeTo then copies that File into the caller's
 * stream, so the payload passed to writeTo must be buildPayload's result.
 */
package app.export

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast

import app.backup.BackupWriter

import cn.jalnevan.passport.R
import cn.jalnevan.passport.db.PassportDatabaseWrapper
import cn.jalnevan.passport.io.FileDo

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.util.zip.ZipOutputStream

open class DatabaseExporter(val context: Context) : BackupWriter(context) {

    @Throws(IOException::class)
    override fun buildPayload(): Any {
        val tempFile = File.createTempFile("ppout", "pdb")
        // The files are bundled as a zip (FileDo.ZipCompressor); a -shm or -wal file that does not
        // exist is left out.
        val zip = ZipOutputStream(FileOutputStream(tempFile))
        // All three names resolve through getDatabasePath, so they share the app's database
        // directory.
        for (name in arrayOf("passwords.v3", "passwords.v3-shm", "passwords.v3-wal")) {
            val dbFile = context.getDatabasePath(name)
            if (dbFile.isFile) FileDo.ZipCompressor.addToZip(dbFile.parent + File.separator, dbFile.name, zip)
        }
        // Closing writes the zip's central directory; the temp file is not a complete archive
        // before this.
        zip.close()
        return tempFile
    }

    @Throws(IOException::class)
    override fun writeTo(outputStream: OutputStream,
                         wrapper: PassportDatabaseWrapper?, payload: Any?) {
        FileDo.StreamCopier.copy(FileInputStream(payload as File), outputStream)
        // Posting to the main looper lets the toast show even when writeTo runs on a worker
        // thread.
        Handler(Looper.getMainLooper()).post { Toast.makeText(context, context.getString(R.string.db_exported), Toast.LENGTH_SHORT).show() }
    }
}
