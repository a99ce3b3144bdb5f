/*
 * Builds two blocking dialogs on a given activity. The usage guide offers a button that opens the
 * policy web page. The change log shows a fixed version string, and its positive button runs a
 * database backup only when files exist in the app's database directory. Both dialogs are
 * non-cancelable, so the user must press a button to dismiss them.
 */
package app.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import cn.jalnevan.passport.R;
import cn.jalnevan.passport.app.ExportDialog;

public class DialogHelper {


    public static void showUsageGuide(Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("使用必读");
        builder.setMessage(
                "    \"Passport\"是一款致力于保护您的账户信息的应用软件，使用Passport，您就可以在不同的网站上使用不同强度的密码了，再也无需自行记忆。\n" +
                        "\n" +
                        "    \"Passport\"采用全球先进的加密算法来保护您的密码，即使陌生人找到并打开了存储密码的文件，也难以破译，因此请妥善保管您的密码。\n" +
                        "\n" +
                        "    重要提示：本应用提供密码导出备份功能，导出您的密码可能会导致密码安全性问题。\n" +
                        "    在任何已root的设备上，密码都可能会被轻易拷贝。\n" +
                        "\n" +
                        "    软件仅供个人使用，由此软件造成的任何损失作者概不负责。\n" +
                        "\n" +
                        "    使用愉快 :)");
        builder.setPositiveButton("隐私政策", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Any exception from starting a viewer for the URL, such as
                // ActivityNotFoundException when nothing handles ACTION_VIEW, is caught and shown
                // as a toast instead of crashing the activity.
                try {
                    Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                    viewIntent.setData(Uri.parse("https://go.passport.example/policy"));
                    activity.startActivity(viewIntent);
                } catch (Exception e) {
                    Toast.makeText(activity, "请安装一个PDF阅读器", Toast.LENGTH_LONG).show();
                }
            }
        });
        // A null listener makes this button only dismiss the dialog.
        builder.setNeutralButton("关闭", null);
        // With this off, back presses and outside taps cannot dismiss the dialog, so one of the
        // two buttons must be pressed.
        builder.setCancelable(false);
        builder.show();
    }

    public static void showChangeLog(FragmentActivity activity) {
        final View v = activity.getLayoutInflater().inflate(R.layout.dialog_change_log, null);
        ((TextView) v.findViewById(R.id.tv_change_log_version)).setText("3.2");

        // This checks the parent directory of the "passwords" path and counts every entry in it,
        // so any file there, not only that database, makes it true.
        boolean haveDatabase = activity.getDatabasePath("passwords")
                .getParentFile().listFiles().length > 0;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(v);
        builder.setCancelable(false);
        // The same flag picks the label and decides whether the click backs up; with no files the
        // button only closes.
        builder.setPositiveButton(haveDatabase ? "升级前备份" : "关闭", (dialog, id) -> {
            if (haveDatabase) {
                ExportDialog.databaseBackup.backup(activity);
            }
        });
        builder.show();
    }
}
