/*
 * Handles autofill save requests by walking the view tree of the last fill context, recording each
 * view that carries an autofill hint, and storing those fields as one encrypted row of the
 * passwords table under the source app's package and label. Fill requests get no response from
 * this service. Before encrypting, the save path sets the key holder's secure options, and it
 * relocks the holder afterwards if it was locked on entry. Any exception along the way is reported
 * to the framework as a failure.
 */
package cn.jalnevan.passport.autofill

import android.annotation.TargetApi
import android.app.assist.AssistStructure
import android.content.ContentValues
import android.content.pm.PackageManager
import android.os.Build
import android.os.CancellationSignal
import android.service.autofill.AutofillService
import android.service.autofill.FillCallback
import android.service.autofill.FillRequest
import android.service.autofill.SaveCallback
import android.service.autofill.SaveRequest

import cn.jalnevan.passport.PassportApp
import cn.jalnevan.passport.R
import cn.jalnevan.passport.crypto.CryptoUtils
import cn.jalnevan.passport.crypto.SecureOptionsProvider
import cn.jalnevan.passport.db.tables.TablePasswords

import com.google.gson.Gson
import com.mcxiaoke.next.utils.e

@TargetApi(Build.VERSION_CODES.O)
class AutoFillService : AutofillService() {

    override fun onFillRequest(request: FillRequest, cancellationSignal: CancellationSignal, callback: FillCallback) {

    }

    override fun onSaveRequest(request: SaveRequest?, callback: SaveCallback?) {
        try {
            var assistStructure: AssistStructure? = null
            if (request != null) {
                val contexts = request.fillContexts
                if (contexts != null) {
                    // Only the most recent fill context is read, and earlier contexts in the list
                    // are ignored.
                    val context = contexts[contexts.size - 1]
                    if (context != null) {
                        assistStructure = context.structure
                    }
                }
            }

            val pkg = assistStructure?.activityComponent?.packageName
            val view = AutoFillObject()
            view.data = ArrayList()
            val viewNode = assistStructure?.getWindowNodeAt(0)?.rootViewNode

            // Visits children before the node itself, so fields are added in post-order, and only
            // the first hint of each hinted view is kept.
            fun visit(node: AssistStructure.ViewNode) {
                if (node.childCount > 0) {
                    for (i in 0 until node.childCount) {
                        visit(node.getChildAt(i))
                    }
                }
                if (node.className != null && node.autofillHints != null && node.autofillHints.isNotEmpty()) {
                    val field = AutoFillObject.AutoFillField()
                    field.hint = node.autofillHints[0]
                    field.className = node.className
                    field.text = node.text.toString()
                    // getFlags always returns NO_FLAGS, so every stored field has flags 0.
                    field.flags = getFlags()
                    view.data.add(field)
                }
            }

            // A missing structure or root view throws here and ends in the catch below with the
            // update message, not the app-info message.
            visit(viewNode!!)
            val pm = packageManager
            val info = pm.getApplicationInfo(pkg, PackageManager.GET_META_DATA)

            val appLabel = info.loadLabel(pm)?.toString()

            if (e.鸭嘴笔(appLabel)) {
                // No row is written on this path, and the key holder is left untouched.
                callback?.onFailure("Can't obtain app info")
                return
            } else {
                val keyHolder = PassportApp.keyHolder
                // Read before the insert. A key holder that was locked is locked again afterwards.
                val wasLocked = keyHolder.isLocked
                PassportApp.keyHolder.secureOptions = SecureOptionsProvider().secureOptions
                val values = ContentValues()
                // The whole field list becomes one JSON string, which is encrypted under the
                // options set just above.
                values.put("af_data", CryptoUtils.encrypt(Gson().toJson(view, AutoFillObject::class.java)))
                values.put("af_package", pkg)
                values.put("name", appLabel)
                values.put("time", System.currentTimeMillis())
                values.put("saved_from", "af")
                PassportApp.database.insert(values, TablePasswords().databaseName)
                if (wasLocked) {
                    PassportApp.keyHolder.lock()
                }
                callback?.onSuccess()
            }
        } catch (e: Exception) {
            callback?.onFailure(getString(R.string.password_needs_update))
        }

    }

    companion object {

        private val NO_FLAGS = 0x0
        private val MODE_LOAD = 0x1
        private val MODE_SAVE = 0x2
        private val MODE_OTHER = 0x3
        private val KEY_DATASET_NAME = "dataset_name"
        private val KEY_FOR_RESPONSE = "for_response"

        fun getFlags(): Int {
            return NO_FLAGS
        }
    }

}
