/*
 * Shows the about screen and offers two static dialogs, a change log and a usage notice, that any
 * Activity can open. onCreate fills in the version label and wires three rows. The feedback row
 * opens an email draft, and the change log and notice rows open the static dialogs. The up arrow
 * finishes the activity.
 */
package cn.jalnevan.passport;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.jalnevan.utils.AppUtils;

public class AboutActivity extends AppCompatActivity {
    /**
     * Inflates with a null root, so the dialog supplies the parent. The version text is fixed in
     * code. Because the dialog is not cancelable, only its button, whose null listener just
     * dismisses it, closes it.
     */
    public static void changelog(Activity activity) {
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_change_log, null);
        ((TextView) view.findViewById(R.id.tv_change_log_version)).setText("2.0.5");
        new AlertDialog.Builder(activity).setView(view).setCancelable(false).setPositiveButton("关闭", null).show();
    }

    /**
     * getSupportActionBar returns null when the theme has no action bar, so the up arrow is
     * enabled only when a bar exists.
     */
    private void setupActionBar() {
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * The notice cannot be dismissed by tapping outside it or pressing back. The user must choose
     * either the positive button, which tries to open a PDF, or the neutral button, which only
     * closes the dialog.
     */
    public static void showPolicyDialog(final Activity activity) {
        new AlertDialog.Builder(activity).setTitle("使用必读").setMessage("    \"Passport\"是一款致力于保护您的账户信息的应用软件，使用Passport，您就可以在不同的网站上使用不同强度的密码了，再也无需自行记忆。\n" + "\n" + "    \"Passport\"采用全球先进的加密算法来保护您的密码，即使陌生人找到并打开了存储密码的文件，也难以破译，因此请妥善保管您的密码。\n" + "\n" + "    重要提示：本应用提供密码导出备份功能，导出您的密码可能会导致密码安全性问题。\n" + "    在任何已root的设备上，密码都可能会被轻易拷贝。\n" + "\n" + "    软件仅供个人使用，由此软件造成的任何损失作者概不负责。\n" + "\n" + "    使用愉快 :)").setPositiveButton("隐私政策", new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialogInterface, int i) {
                try {
                    // ACTION_VIEW with an explicit PDF type needs an installed viewer. If none is
                    // installed, startActivity throws and the catch shows a toast asking for a PDF
                    // reader instead of crashing.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    Uri uri = Uri.parse("http://client.example/policy.pdf");
                    intent.setDataAndType(uri, "application/pdf");
                    activity.startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(activity, "请安装一个PDF阅读器", Toast.LENGTH_LONG).show();
                }

            }
        }).setNeutralButton("关闭", null).setCancelable(false).show();
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        AppUtils.init(this);
        ((TextView) findViewById(R.id.tv_version)).setText("2.0.5 (33)");
        findViewById(R.id.about_send_me_email).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                try {
                    // ACTION_SENDTO with a mailto URI is matched only by email apps. When none is
                    // installed, the exception is caught and a snackbar on the tapped view reports
                    // it.
                    Intent intent = new Intent(Intent.ACTION_SENDTO);
                    Uri data = Uri.parse("mailto:feedback@mail.example");
                    intent.setData(data);
                    intent.putExtra(Intent.EXTRA_SUBJECT, "Passport反馈");
                    // The body starts with two blank lines, leaving room above a version label the
                    // user can keep.
                    intent.putExtra(Intent.EXTRA_TEXT, "\n\n" + getString(R.string.version) + ":2.0.5");
                    AboutActivity.this.startActivity(intent);
                } catch (Exception e) {
                    Snackbar.make(view, "你还没有安装邮件应用", Snackbar.LENGTH_LONG).show();
                }
            }
        });
        setupActionBar();
        findViewById(R.id.ll_changelog).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                changelog(AboutActivity.this);
            }
        });
        findViewById(R.id.ll_policy).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                showPolicyDialog(AboutActivity.this);
            }
        });
    }

    /**
     * The home arrow finishes the activity, but the item still goes to super, whose return value
     * is used.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
