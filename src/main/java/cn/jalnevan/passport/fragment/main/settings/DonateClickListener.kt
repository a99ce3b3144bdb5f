/*
 * Handles the donate preference click by checking whether one payment app package is installed. If
 * it is absent, the handler shows a toast and opens the donate web page. If it is present, a
 * dialog lists that app and a wechat_and_names entry, and each item launches its own target.
 * Failures while this click runs fall back to opening the web page in a new task.
 */
package cn.jalnevan.passport.fragment.main.settings

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.support.v7.preference.Preference
import android.widget.Toast

import cn.jalnevan.passport.R

class DonateClickListener (private val fragment: SettingsFragment) :
    Preference.OnPreferenceClickListener {
    override fun onPreferenceClick(preference: Preference): Boolean {
        try {
            // Holds the dialog's item labels. The item handler matches entries back by their text,
            // so the labels must stay distinct.
            val list = ArrayList<String>()
            try {
                // This lookup serves only as a presence test: a NameNotFoundException leaves the
                // list empty.
                fragment.activity!!.packageManager.getPackageInfo(

                    "com.eg.android.AlipayGphone",
                    PackageManager.GET_ACTIVITIES
                )
                list.add(fragment.getString(R.string.alipay))
            } catch (ignored: PackageManager.NameNotFoundException) {
            }

            // An empty list means the app is missing, so no chooser is shown.
            if (list.size == 0) {
                try {
                    Toast.makeText(
                        fragment.activity,
                        R.string.alipay_not_found,
                        Toast.LENGTH_LONG
                    ).show()
                    val uri = Uri.parse("https://donate.passport.example/passport/")
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    fragment.startActivity(intent)
                } catch (e: Exception) {
                    Toast.makeText(fragment.activity, "Can't open donate page.", Toast.LENGTH_SHORT)
                        .show()
                }

            } else {
                // With both labels, index 0 is the app entry and index 1 is the web-page entry.
                // The handler tells them apart by comparing strings, not by index.
                list.add(fragment.getString(R.string.wechat_and_names))
                AlertDialog.Builder(fragment.activity!!)
                    .setTitle(R.string.thank_for_your_donate)
                    .setPositiveButton(
                        "取消",
                        null
                    )
                    .setItems(
                        list.toTypedArray()
                    ) { dialog, which ->
                        val launchIntent: Intent
                        // Copies text to the clipboard before launching the app, so it is ready
                        // for pasting once the app opens.
                        if (list[which] == fragment.getString(R.string.alipay)) {
                            val clipboard =
                                fragment.activity!!.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            val clip =
                                ClipData.newPlainText(
                                    "donate",
                                    "#吱口令#长按复制此条消息，打开支付宝即可添加我为好友ALIPAY_CODE_PLACEHOLDER"
                                )
                            clipboard.setPrimaryClip(clip)

                            launchIntent =
                                fragment.activity!!.packageManager.getLaunchIntentForPackage("com.eg.android.AlipayGphone")!!
                        } else if (list[which] == fragment.getString(R.string.wechat_and_names)) {
                            launchIntent = Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("https://donate.passport.example/passport/")
                            )
                        } else {
                            return@setItems
                        }
                        launchIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        fragment.startActivity(launchIntent)
                        dialog.dismiss()
                    }
                    .show()
            }
        } catch (ex: Exception) {
            // Covers only the work done during this click. The item handler runs later, when an
            // item is chosen, and is outside this try.
            val uri = Uri.parse("https://donate.passport.example/passport/")
            val intent = Intent(Intent.ACTION_VIEW, uri)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            fragment.startActivity(intent)
        }

        // Returning false reports the click as not consumed, so the preference's default click
        // handling still runs.
        return false
    }

}
