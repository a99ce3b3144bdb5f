/*
 * Registers the app's five notification channels and posts or cancels notifications by id. The
 * companion's init runs createChannels when the companion is first used, but only on Android O or
 * later and only when the app instance exists; otherwise init registers no channel. Each channel
 * is configured and added to the shared channels list, and then the whole list goes to the system
 * manager in one call. showNotification and cancelNotification use the caller's context and pair
 * up through the same id.
 */
package app.util

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import android.os.Build
import androidx.annotation.RequiresApi
import cn.jalnevan.passport.PassportApp
import cn.jalnevan.passport.R

class NotificationHelper {

    companion object Notifier {
        /**
         * Filled only by createChannels, which appends to it on each call.
         */
        private val channels: ArrayList<NotificationChannel> = ArrayList()

        init {
            // Both checks matter: the channel API exists only from O, and every channel name is
            // read from app resources through the app instance.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && PassportApp.getInstance() != null) {
                createChannels()
            }
        }

        /**
         * bug_report : 错误报告
         * clipboard : 剪贴板
         * general : 通用
         * peldefen: Peldefen
         */
        @RequiresApi(Build.VERSION_CODES.O)
        fun createChannels() {
            val bugReport = NotificationChannel(
                "bug_report",
                PassportApp.getInstance().getString(R.string.notification_category_bugreport_title), NotificationManager.IMPORTANCE_LOW)
            bugReport.description = PassportApp.getInstance().getString(R.string.notification_category_bugreport_summary)
            bugReport.enableLights(true)
            bugReport.lightColor = Color.RED
            bugReport.enableVibration(true)

            channels.add(bugReport)

            val clipboard = NotificationChannel(
                "clipboard",
                PassportApp.getInstance().getString(R.string.notification_category_clipboard_title),
                NotificationManager.IMPORTANCE_DEFAULT)
            clipboard.description = PassportApp.getInstance().getString(R.string.notification_category_clipboard_summary)
            // Importance set after construction overrides the constructor value, so clipboard ends
            // LOW and peldefen and general end HIGH. Once Android has registered a channel id, it
            // keeps that channel's existing behaviour, so later changes here may not reach devices
            // that already have it.
            clipboard.importance = NotificationManager.IMPORTANCE_LOW
            clipboard.enableLights(false)
            clipboard.enableVibration(false)
            // A null sound with null attributes makes the channel silent.
            clipboard.setSound(null, null)

            channels.add(clipboard)

            val peldefen = NotificationChannel(
                "peldefen",
                PassportApp.getInstance().getString(R.string.notification_category_peldefen_title),
                NotificationManager.IMPORTANCE_DEFAULT)
            peldefen.description = PassportApp.getInstance().getString(R.string.notification_category_peldefen_summary)
            peldefen.enableLights(false)
            peldefen.enableVibration(false)
            peldefen.importance = NotificationManager.IMPORTANCE_HIGH
            peldefen.setSound(null, null)

            channels.add(peldefen)

            // The quick view channel gets no description, and its importance stays DEFAULT.
            val qView = NotificationChannel(
                "quick_view",
                PassportApp.getInstance().getString(R.string.notification_category_quick_view_title),
                NotificationManager.IMPORTANCE_DEFAULT)
            qView.enableLights(false)
            qView.enableVibration(false)
            qView.importance = NotificationManager.IMPORTANCE_DEFAULT
            qView.setSound(null, null)

            channels.add(qView)

            val general = NotificationChannel(
                "general",
                PassportApp.getInstance().getString(R.string.notification_category_general_title),
                NotificationManager.IMPORTANCE_DEFAULT)
            general.description = PassportApp.getInstance().getString(R.string.notification_category_general_summary)
            general.enableLights(false)
            // The general channel keeps vibration on while its lights stay off, unlike clipboard
            // and peldefen.
            general.enableVibration(true)
            general.importance = NotificationManager.IMPORTANCE_HIGH

            channels.add(general)

            // Channels are created in one call from the accumulated list, so every channel above
            // must be added before this point.
            val manager = PassportApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannels(channels)
        }

        /**
         * Posting again with an id already shown replaces that notification instead of adding
         * another.
         */
        fun showNotification(notification: Notification, id: Int, ctx: Context) {
            val manager = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.notify(id, notification)
        }

        /**
         * Removes the notification posted under the same id; an id with nothing shown does
         * nothing.
         */
        fun cancelNotification(ctx: Context, id: Int) {
            val manager = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.cancel(id)
        }
    }
}
