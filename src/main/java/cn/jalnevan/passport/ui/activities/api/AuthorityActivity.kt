package cn.jalnevan.passport.ui.activities.api

import android.annotation.TargetApi
import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.service.autofill.Dataset
import android.view.autofill.AutofillManager

import cn.jalnevan.passport.PassportApp
import cn.jalnevan.passport.base.activity.AbsActivity
import cn.jalnevan.passport.crypto.SecureOptionsProvider
import cn.jalnevan.passport.ui.dialogs.AuthorityDialog

@TargetApi(Build.VERSION_CODES.P)
class AuthorityActivity : AbsActivity() {
    /**
     * Every exit, success or cancel, goes through here and locks.
     */
    override fun finish() {
        PassportApp.getVi().lock()
        super.finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set before the dialog is shown.
        PassportApp.getVi().secureOptions = SecureOptionsProvider().secureOptions
        AuthorityDialog(this, object : AuthorityDialog.Callback {
            override fun onAuthenticated() {
                // Read from the extra named by getExtraForResponse(). If it is absent, null is
                // returned as the authentication result.
                val dataset = getIntent().getParcelableExtra<Parcelable>(AuthorityActivity.getExtraForResponse()) as Dataset?
                val replyIntent = Intent()
                // With RESULT_OK, this extra returns the dataset to the autofill framework.
                replyIntent.putExtra(AutofillManager.EXTRA_AUTHENTICATION_RESULT, dataset)
                setResult(Activity.RESULT_OK, replyIntent)
                finish()
            }

            override fun onCancel() {
                setResult(Activity.RESULT_CANCELED)
                finish()
            }
        }).setMessage(getIntent().getStringExtra(getExtraMessage())).show()
    }

    companion object {
        private var sDatasetPendingIntentId = 0

        private var EXTRA_MESSAGE = "extra_message"
        private var EXTRA_FOR_RESPONSE = "extra_for_response"

        /**
         * Whoever builds this activity's intent must use these keys.
         */
        fun getExtraMessage(): String {
            return EXTRA_MESSAGE
        }

        fun getExtraForResponse(): String {
            return EXTRA_FOR_RESPONSE
        }
    }
}
