/*
 * Gates autofill behind fingerprint confirmation. Once the dialog succeeds, it either stores the
 * credentials of a submitted form or answers a fill authentication with a dataset. The two
 * companion factories build the launches for these roles, and which path runs depends only on
 * whether the save-structure extra is present. The dialog title comes from the message extra,
 * which both factories fill with the package name. Every exit goes through finish, which clears
 * the key holder's key.
 */
package cn.jalnevan.passport.ui.activities.api

import android.annotation.TargetApi
import android.app.Activity
import android.app.PendingIntent
import android.app.assist.AssistStructure
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.service.autofill.Dataset
import android.view.autofill.AutofillManager
import android.view.autofill.AutofillValue

import app.passport.reset.FingerprintAuthDialog
import cn.jalnevan.passport.PassportApp
import cn.jalnevan.passport.autofill.StructureParser
import cn.jalnevan.passport.base.activity.AbsActivity
import cn.jalnevan.passport.db.room.structures.Passwords

@TargetApi(Build.VERSION_CODES.P)
class AuthorityActivity : AbsActivity() {
    /**
     * Runs on success and cancel alike, so the key does not outlive this screen.
     */
    override fun finish() {
        PassportApp.getKeyHolder().clearKey()
        super.finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        FingerprintAuthDialog(this, object : FingerprintAuthDialog.AuthCallback {
            override fun onSuccess() {
                // A save request stores what the app's form held, then closes.
                val toSave = getIntent().getParcelableExtra<AssistStructure>(EXTRA_SAVE_STRUCTURE)
                if (toSave != null) {
                    saveCredentials(toSave, getIntent().getStringExtra(EXTRA_PACKAGE))
                    setResult(Activity.RESULT_OK)
                    finish()
                    return
                }
                // Read from the extra named by getExtraForResponse(). If it is absent, the entry
                // saved for the requesting app fills the structure the framework hands over.
                val dataset = getIntent().getParcelableExtra<Parcelable>(AuthorityActivity.getExtraForResponse()) as Dataset?
                    ?: datasetFor(getIntent().getParcelableExtra(AutofillManager.EXTRA_ASSIST_STRUCTURE), getIntent().getStringExtra(EXTRA_PACKAGE))
                val replyIntent = Intent()
                replyIntent.putExtra(AutofillManager.EXTRA_AUTHENTICATION_RESULT, dataset)
                setResult(Activity.RESULT_OK, replyIntent)
                finish()
            }

            override fun onCancel() {
                setResult(Activity.RESULT_CANCELED)
                finish()
            }
        }).apply { setTitle(getIntent().getStringExtra(getExtraMessage())) }.show()
    }

    /** The first stored entry of the app, in the user name and password fields the parser found. */
    fun datasetFor(structure: AssistStructure?, packageName: String?): Dataset? {
        if (structure == null) return null
        val fields = StructureParser(this, structure).apply { parseForFill() }.parseResult
        // No parsed ids means no dataset, and the fill path then replies with a null result under
        // RESULT_OK.
        if (fields.autofillIds == null) return null
        // Matches on af_package and the first stored row wins. A null packageName matches only
        // rows whose af_package is null.
        val entry = PassportApp.database.passwordDao.all.firstOrNull { it.af_package == packageName } ?: return null
        // Throws if the parser found ids but no user name or password node id, and the exception
        // then propagates out of onSuccess.
        return Dataset.Builder()
            .setValue(fields.usernameNode.autofillId!!, AutofillValue.forText(entry.user))
            .setValue(fields.passwordNode.autofillId!!, AutofillValue.forText(entry.pw))
            .build()
    }

    /** Stores the user name and password of a submitted form as a new entry of the app. */
    fun saveCredentials(structure: AssistStructure, packageName: String?) {
        val fields = StructureParser(this, structure).apply { parseForSave() }.parseResult
        val entry = Passwords()
        // Uses the app's label when the package resolves, the package name itself when the lookup
        // throws, and null when no package was passed.
        entry.name = packageName?.let { runCatching { packageManager.getApplicationLabel(packageManager.getApplicationInfo(it, 0)).toString() }.getOrDefault(it) }
        entry.user = fields.username
        entry.pw = fields.password
        entry.af_package = packageName
        PassportApp.database.passwordDao.insert(entry)
    }

    companion object {
        /**
         * Incremented for each auth sender so that each PendingIntent gets its own request code.
         * With FLAG_CANCEL_CURRENT, only an intent with the same code would be replaced. The
         * counter restarts at 0 with the process.
         */
        private var sDatasetPendingIntentId = 0

        private var EXTRA_MESSAGE = "extra_message"
        private var EXTRA_FOR_RESPONSE = "extra_for_response"
        private const val EXTRA_PACKAGE = "extra_package"
        private const val EXTRA_SAVE_STRUCTURE = "extra_save_structure"

        fun getExtraMessage(): String {
            return EXTRA_MESSAGE
        }

        fun getExtraForResponse(): String {
            return EXTRA_FOR_RESPONSE
        }

        /** The authentication step of a fill response: this screen, for the requesting app. */
        @JvmStatic
        fun createAuthSender(context: Context, packageName: String): IntentSender {
            val intent = Intent(context, AuthorityActivity::class.java)
                .putExtra(EXTRA_MESSAGE, packageName)
                .putExtra(EXTRA_PACKAGE, packageName)
            return PendingIntent.getActivity(context, ++sDatasetPendingIntentId, intent, PendingIntent.FLAG_CANCEL_CURRENT).intentSender
        }

        /** The save step: this screen with the submitted form, started from the service. */
        @JvmStatic
        fun createSaveIntent(context: Context, structure: AssistStructure, packageName: String): Intent {
            return Intent(context, AuthorityActivity::class.java)
                .putExtra(EXTRA_MESSAGE, packageName)
                .putExtra(EXTRA_PACKAGE, packageName)
                .putExtra(EXTRA_SAVE_STRUCTURE, structure)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
    }
}
