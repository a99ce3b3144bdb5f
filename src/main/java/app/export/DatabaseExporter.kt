package app.export

import common.ui.toast.Toaster
import common.util.core.tools.FileCopier

import android.content.Context

import app.backup.BackupWriter

import cn.jalnevan.passport.R
import cn.jalnevan.passport.db.PassportDatabaseWrapper
import cn.jalnevan.passport.io.FileDo

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.OutputStream

open class DatabaseExporter(val context: Context) : BackupWriter(context) {

    @Throws(IOException::class)
    override fun buildPayload(): Any {
        // The -shm and -wal files are copied with the main file because in SQLite WAL mode recent
        // commits can still sit in the -wal file.
        val tempFile = File.createTempFile("ppout", "pdb")
        val copier = FileCopier.create(tempFile)
        val dbFile1 = context.getDatabasePath("passwords.v3")
        copier.add(dbFile1)
        copier.add(context.getDatabasePath("passwords.v3-shm"))
        copier.add(context.getDatabasePath("passwords.v3-wal"))
        copier.finish()
        return tempFile
    }

    @Throws(IOException::class)
    override fun writeTo(outputStream: OutputStream,
                         wrapper: PassportDatabaseWrapper?, payload: Any?) {
        // payload must be the File built by buildPayload; anything else fails the cast.
        FileDo.StreamCopier.copy(FileInputStream(payload as File), outputStream)
        Toaster.show(context.getString(R.string.db_exported))
    }
}
