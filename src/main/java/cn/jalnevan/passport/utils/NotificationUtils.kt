/*
 * Sets up the app's four notification channels on Android O and later, and posts notifications
 * through the system NotificationManager. createChannel builds each channel with a title and
 * summary from string resources, collects them in the shared CHANNEL_LIST and registers the whole
 * list in one call. Both the companion's init block and updateChannel go through createChannel.
 * Code posting a notification uses one of the CHANNEL_ constants as its channel id and then passes
 * the built notification to notify.
 */
package cn.jalnevan.passport.utils

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.support.annotation.RequiresApi
import cn.jalnevan.passport.PassportApp
import cn.jalnevan.passport.R

class NotificationUtils {
    /**
     * Rebuilds and registers the channels through createChannel, which reads its strings from
     * PassportApp.getApplication().
     */
    @RequiresApi(Build.VERSION_CODES.O)
    fun updateChannel(ctx: PassportApp) {
        createChannel()
    }

    companion object {
        const val CHANNEL_BUG_REPORT = "bug_report"
        const val CHANNEL_CLIPBOARD = "clipboard"
        const val CHANNEL_PELDEFEN = "peldefen"
        const val CHANNEL_AUTO_FILL = "autofill"
        /**
         * Shared across calls; holds the channels that createChannel hands to the system.
         */
        private val CHANNEL_LIST = ArrayList<NotificationChannel>()

        /**
         * Posting again with the same id replaces the notification already shown under that id.
         */
        fun notify(notification: Notification, id: Int, ctx: Context) {
            val manager = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.notify(id, notification)
        }

        // Registers all app notification channels with the system
        @RequiresApi(Build.VERSION_CODES.O)
        fun createChannel() {
            // The bug report channel has low importance, but its red light and vibration are
            // enabled.
            val channelBugReport = NotificationChannel(
                CHANNEL_BUG_REPORT,
                PassportApp.getApplication().getString(R.string.notification_category_bugreport_title),
                NotificationManager.IMPORTANCE_LOW
            )
            channelBugReport.description = PassportApp.getApplication()
                .getString(R.string.notification_category_bugreport_summary)
            channelBugReport.enableLights(true)
            channelBugReport.lightColor = Color.RED
            channelBugReport.enableVibration(true)
            CHANNEL_LIST.add(channelBugReport)
            val channelClipboard = NotificationChannel(
                CHANNEL_CLIPBOARD,
                PassportApp.getApplication().getString(R.string.notification_category_clipboard_title),
                NotificationManager.IMPORTANCE_DEFAULT
            )
            channelClipboard.description = PassportApp.getApplication()
                .getString(R.string.notification_category_clipboard_summary)
            // Overrides the DEFAULT passed to the constructor, so the clipboard channel is
            // registered as LOW.
            channelClipboard.importance = NotificationManager.IMPORTANCE_LOW
            channelClipboard.enableLights(false)
            channelClipboard.enableVibration(false)
            CHANNEL_LIST.add(channelClipboard)
            val channelPeldefen = NotificationChannel(
                CHANNEL_PELDEFEN,
                PassportApp.getApplication().getString(R.string.notification_category_peldefen_title),
                NotificationManager.IMPORTANCE_DEFAULT
            )
            channelPeldefen.description = PassportApp.getApplication()
                .getString(R.string.notification_category_peldefen_summary)
            channelPeldefen.enableLights(false)
            channelPeldefen.enableVibration(false)
            channelPeldefen.importance = NotificationManager.IMPORTANCE_LOW
            CHANNEL_LIST.add(channelPeldefen)
            val channelAutofill = NotificationChannel(
                CHANNEL_AUTO_FILL,
                PassportApp.getApplication().getString(R.string.notification_category_autofill_title),
                NotificationManager.IMPORTANCE_DEFAULT
            )
            channelAutofill.description = PassportApp.getApplication()
                .getString(R.string.notification_category_autofill_summary)
            channelAutofill.enableLights(false)
            channelAutofill.enableVibration(true)
            // Autofill is the only channel raised to HIGH, so its notifications can appear as
            // heads-up alerts.
            channelAutofill.importance = NotificationManager.IMPORTANCE_HIGH
            CHANNEL_LIST.add(channelAutofill)
            val notificationManager: NotificationManager =
                PassportApp.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Importance, lights and vibration take effect when a channel id is first created;
            // registering the same id again later does not reset them.
            notificationManager.createNotificationChannels(CHANNEL_LIST)
        }

        /**
         * Runs on first use of the companion. Registration is skipped below O, where channels do
         * not exist, and while the application instance is not yet available.
         */
        init {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val app: PassportApp? = PassportApp.getApplication()
                if (null != app) {
                    createChannel()
                }
            }
        }
    }
}
