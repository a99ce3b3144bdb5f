/*
 * Shows a notification when an uncaught exception reaches this handler, then ends the process. The
 * handler turns the throwable into a stack-trace string and puts it, with device details, into a
 * report link behind one notification action. A second action opens a discussion page. It then
 * logs the error and kills its own process, and no earlier handler is called.
 */
package app.crash;

import support.logging.core.Logger;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Process;

import cn.jalnevan.passport.PassportApp;
import cn.jalnevan.passport.R;

import java.io.PrintWriter;
import java.io.StringWriter;

import androidx.core.app.NotificationCompat;

import app.util.NotificationHelper;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    public static CrashHandler INSTANCE;

    /**
     * Created on the first call and kept in the public static field, which later calls return.
     */
    public static CrashHandler getInstance() {
        if (INSTANCE == null) INSTANCE = new CrashHandler();
        return INSTANCE;
    }
    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // Prints the full stack trace, causes included, into a string so it can be URL-encoded
        // into the report link.
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        e.printStackTrace(printWriter);
        String stackTrace = stringWriter.toString();
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(PassportApp.getInstance(), "bug_report");
        notificationBuilder.setContentTitle("Passport 出现错误");
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle("Passport 出现错误");
        bigTextStyle.setSummaryText("非常抱歉");
        bigTextStyle.bigText("双指向下展开本条通知可以反馈给作者，或进入社区向作者描述错误详细信息。" +
                "点击报告将会一并发送系统信息给作者，" +
                "并视为同意共享您的设备信息，内容在 URL 中可以检查到。");
        notificationBuilder.setStyle(bigTextStyle);
        notificationBuilder.setContentText("双指向下展开本条通知可以反馈给作者，或进入社区向作者描述错误详细信息。" +
                "点击报告将会一并发送系统信息给作者，" +
                "并视为同意共享您的设备信息，内容在 URL 中可以检查到。");
        notificationBuilder.setSmallIcon(R.drawable.ic_notif);
        // The report action opens a view intent for a URL whose query carries the exception text,
        // its message, the stack trace, the fixed version code 170, the device model and brand,
        // and the SDK level; each text part is URL-encoded so spaces, newlines and ampersands
        // cannot break the query.
        notificationBuilder.addAction(R.drawable.ic_code_white_24dp, "报告",
                PendingIntent.getActivity(PassportApp.getInstance(), 0, new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://bugreport.example/passport/?exception=" + Uri.encode(e.toString())
                                + "&message=" + Uri.encode(e.getMessage())
                                + "&stack=" + Uri.encode(stackTrace)
                                + "&version_code=170"
                                + "&model=" + Uri.encode(Build.MODEL)
                                + "&brand=" + Uri.encode(Build.BRAND)
                                + "&android_version=" + Build.VERSION.SDK_INT)),
                        PendingIntent.FLAG_UPDATE_CURRENT));
        // Tapping the notification dismisses it.
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.addAction(R.drawable.ic_forum_black_24dp, "讨论", PendingIntent.getActivity(PassportApp.getInstance(), 0, new Intent(Intent.ACTION_VIEW, Uri.parse("https://discuss.example/d/4-passport")), PendingIntent.FLAG_UPDATE_CURRENT));
        // The channel id is set only where notification channels exist, API 26 and up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder.setChannelId("bug_report");
        }
        // Posted with the fixed id 2457, so a later crash replaces the earlier notification
        // instead of adding another.
        NotificationHelper.Notifier.showNotification(notificationBuilder.build(), 2457, PassportApp.getInstance());
        Logger.error(e, "已经歇了");
        // Runs last, after the notification is posted and the error logged; nothing after this
        // line runs.
        Process.killProcess(Process.myPid());
    }
}
