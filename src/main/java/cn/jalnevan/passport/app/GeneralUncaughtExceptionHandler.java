/*
 * Turns an uncaught throwable into a notification whose tap opens a bug-report web page, then
 * kills the process. The exception text, its message, the full stack trace, the version code, the
 * device model and brand, and the SDK level are each URL-encoded into query parameters of that
 * page's address. getInstance lazily creates one shared handler.
 */
package cn.jalnevan.passport.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import cn.jalnevan.passport.BuildConfig;
import cn.jalnevan.passport.PassportApp;
import cn.jalnevan.passport.R;
import cn.jalnevan.passport.utils.NotificationUtils;

import java.io.PrintWriter;
import java.io.StringWriter;

public class GeneralUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
    /**
     * Shared instance, created on the first getInstance call and returned on every call after
     * that.
     */
    private static GeneralUncaughtExceptionHandler generalUncaughtExceptionHandler;

    public static GeneralUncaughtExceptionHandler getInstance() {
        if (generalUncaughtExceptionHandler == null) {
            generalUncaughtExceptionHandler = new GeneralUncaughtExceptionHandler();
        }
        return generalUncaughtExceptionHandler;
    }
    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        StringWriter stringWriter = new StringWriter();
        // The stack trace is captured as text so it can be placed, encoded, in the report URL.
        e.printStackTrace(new PrintWriter(stringWriter));
        String report = stringWriter.toString();
        Notification.Builder builder = new Notification.Builder(PassportApp.getApplication())
                .setContentTitle("Passport \u51fa\u73b0\u9519\u8bef")
                .setStyle(new Notification.BigTextStyle()
                        .setBigContentTitle("Passport \u51fa\u73b0\u9519\u8bef")
                        .setSummaryText("\u975e\u5e38\u62b1\u6b49")
                        .bigText("\u9519\u8bef\u4fe1\u606f\u5df2\u590d\u5236\u5230\u526a\u5207\u677f\uff0c\u70b9\u51fb\u53ef\u4ee5\u53cd\u9988\u7ed9\u4f5c\u8005\u3002\u62a5\u544a\u5373\u540c\u610f\u5171\u4eab\u60a8\u7684\u8bbe\u5907\u4fe1\u606f\uff0c\u5185\u5bb9\u5728 URL \u4e2d\u53ef\u4ee5\u68c0\u67e5\u5230\u3002"))
                .setContentText("\u9519\u8bef\u4fe1\u606f\u5df2\u590d\u5236\u5230\u526a\u5207\u677f\uff0c\u70b9\u51fb\u53ef\u4ee5\u53cd\u9988\u7ed9\u4f5c\u8005\u3002\u62a5\u544a\u5373\u540c\u610f\u5171\u4eab\u60a8\u7684\u8bbe\u5907\u4fe1\u606f\uff0c\u5185\u5bb9\u5728 URL \u4e2d\u53ef\u4ee5\u68c0\u67e5\u5230\u3002")
                .setSmallIcon(R.drawable.ic_notif)
                .setContentIntent(PendingIntent.getActivity(PassportApp.getApplication(), 0,
                        new Intent(Intent.ACTION_VIEW, Uri.parse("https://bugreport.example/passport/?exception="+Uri.encode(e.toString())+
                                "&message="+Uri.encode(e.getMessage())+
                                "&stack="+Uri.encode(report)+
                                "&version_code="+BuildConfig.VERSION_CODE+
                                "&model="+Uri.encode(Build.MODEL)+
                                "&brand="+Uri.encode(Build.BRAND)+
                                "&android_version="+Build.VERSION.SDK_INT)),
                        PendingIntent.FLAG_UPDATE_CURRENT));
        // From API 26 on, a notification needs a channel to be shown, so the bug_report channel id
        // is set only on those releases.
        if(Build.VERSION.SDK_INT>=26) builder.setChannelId("bug_report");
        NotificationUtils.Companion.notify(builder.build(),999,PassportApp.getApplication());
        // The process ends right after the notification is posted, without passing the throwable
        // on to any other handler.
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
