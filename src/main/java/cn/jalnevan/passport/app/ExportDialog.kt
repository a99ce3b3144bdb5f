package cn.jalnevan.passport.app

import android.app.Activity
import android.content.Intent

import androidx.appcompat.app.AlertDialog

import cn.jalnevan.passport.R

/**
 * Starts the document picker for one backup format; the hosting AbsActivity writes the backup on its
 * result (request codes 150 JSON, 151 key file, 152 database).
 */
class ExportDialog(val requestCode: Int, val mimeType: String, val fileName: String) {

    fun backup(activity: Activity) {
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.type = mimeType
        intent.putExtra(Intent.EXTRA_TITLE, fileName)
        activity.startActivityForResult(intent, requestCode)
    }

    companion object {
        /** The database backup, also offered before an upgrade (DialogHelper). */
        @JvmField
        val databaseBackup = ExportDialog(152, "application/octet-stream", "passwords.pdb")

        private val exporters = arrayOf(ExportDialog(150, "application/json", "passwords.json"),
                ExportDialog(151, "text/plain", "passport-key.txt"), databaseBackup)

        /** Lets the user pick one of the three formats, in the order of R.array.export_formats. */
        fun show(activity: Activity) {
            AlertDialog.Builder(activity)
                    .setTitle(R.string.export_backup)
                    .setItems(R.array.export_formats) { _, which -> exporters[which].backup(activity) }
                    .setNegativeButton(android.R.string.cancel, null)
                    .show()
        }
    }
}
