/*
 * Static helpers that show dialogs on an Activity: a changelog view inflated from a layout with
 * its version label filled in, and a non-cancelable usage notice whose positive button tries to
 * open a PDF policy in an external viewer.
 */
package cn.jalnevan.passport.ui.activities.about;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.jalnevan.passport.R;

/**
 * 关于页面的工具（对话框）类
 */

public class AboutUtils {

    /**
     * 查看更新日志对话框
     *
     * @param activity 上下文
     */
    public static void changelog(Activity activity) {
        // Inflated with a null parent because the view is handed to the dialog, not attached to
        // the activity's own hierarchy.
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_change_log, null);
        ((TextView) view.findViewById(R.id.tv_change_log_version)).setText("2.4");
        // Not cancelable by back key or outside touch; only the close button dismisses it, with no
        // further action.
        new AlertDialog.Builder(activity).setView(view).setCancelable(false).setPositiveButton("关闭", null).show();
    }

    /**
     * 隐私策略和使用必读对话框
     *
     * @param ctx 上下文
     */
    public static void showPolicyDialog(final Activity ctx) {
        new AlertDialog.Builder(ctx).setTitle("使用必读").setMessage("    \"Passport\"是一款致力于保护您的账户信息的应用软件，使用Passport，您就可以在不同的网站上使用不同强度的密码了，再也无需自行记忆。\n\n    \"Passport\"采用全球先进的加密算法来保护您的密码，即使陌生人找到并打开了存储密码的文件，也难以破译，因此请妥善保管您的密码。\n\n    重要提示：本应用提供密码导出备份功能，导出您的密码可能会导致密码安全性问题。\n    在任何已root的设备上，密码都可能会被轻易拷贝。\n\n    软件仅供个人使用，由此软件造成的任何损失作者概不负责。\n\n    使用愉快 :)").setPositiveButton("隐私政策", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.parse("http://client.example/policy.pdf"), "application/pdf");
                    // If no installed app handles a PDF view intent, startActivity throws
                    // ActivityNotFoundException, which is caught below to show a toast instead of
                    // crashing.
                    ctx.startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(ctx, "请安装一个PDF阅读器", Toast.LENGTH_LONG).show();
                }
            }
        }).setNeutralButton("关闭", null).setCancelable(false).show();
    }
}
