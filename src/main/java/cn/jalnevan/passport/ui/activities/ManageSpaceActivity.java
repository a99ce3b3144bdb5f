/*
 * Maintenance screen that, once credentials are confirmed, offers a full data wipe, exporting the
 * app log to a user-chosen document, and opening the export dialog. onCreate starts the
 * lock-screen credential check. onActivityResult builds the views when request 5 returns OK and
 * finishes the activity otherwise; it handles request 0 by writing the log out. The layout is only
 * set in initMaintenanceViews, so the screen stays empty until that result arrives.
 */
package cn.jalnevan.passport.ui.activities;

import support.logging.core.Logger;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import app.passport.core.util.AppLogger;
import app.passport.reset.LockScreenChecker;

import cn.jalnevan.passport.PassportApp;
import cn.jalnevan.passport.R;
import cn.jalnevan.passport.app.ExportDialog;
import cn.jalnevan.passport.base.activity.AbsActivity;
import cn.jalnevan.passport.io.FileDo;

import com.google.android.material.snackbar.Snackbar;

import java.io.FileInputStream;

public class ManageSpaceActivity extends AbsActivity {

    /**
     * 初始化交互
     */
    public final void initMaintenanceViews() {
        setContentView(R.layout.activity_maintenance);
        // The indefinite snackbar acts as the confirmation step: only its proceed action deletes
        // the old databases, then the whole app data directory (the cache dir's parent), and
        // restarts the app last so it comes back with no stored state.
        findViewById(R.id.ll_maintenance_wipe).setOnClickListener(view -> {
            Snackbar snackbar = Snackbar.make(view, "我明白我会损失所有的数据", Snackbar.LENGTH_INDEFINITE);
            snackbar.setAction(R.string.proceed, view1 -> {
                PassportApp.getInstance().deleteOldDatabases();
                FileDo.deleteRecursively(getCacheDir().getParentFile());
                PassportApp.getInstance().restartApp();
            });
            snackbar.show();

        });
        findViewById(R.id.ll_maintenance_crash).setOnClickListener(v -> {
        });
        findViewById(R.id.ll_maintenance_export_logs).setOnClickListener(v -> {
            Intent exportIntent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            exportIntent.setType(MimeTypeMap.getSingleton().getMimeTypeFromExtension("txt"));
            exportIntent.putExtra(Intent.EXTRA_TITLE, "passport.log");
            // Checks that some app can handle the create-document request, so a missing handler
            // shows a snackbar instead of failing the launch.
            if ((exportIntent.resolveActivity(getPackageManager())) != null) {
                startActivityForResult(exportIntent, 0);
            } else {
                Snackbar.make(v, "无法完成操作", Snackbar.LENGTH_LONG).show();
            }
        });
        findViewById(R.id.ll_maintenance_export).setOnClickListener(v -> ExportDialog
                .Companion.show(ManageSpaceActivity.this));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 5:
                if (resultCode == RESULT_OK) {
                    initMaintenanceViews();
                } else {
                    this.finish();
                }
                break;
            case 0:
                try {
                    // Copies the app log file into the document the user just created; any
                    // exception is logged and reported with a toast.
                    FileDo.StreamCopier.copy(new FileInputStream(AppLogger.logFile()),
                            getContentResolver().openOutputStream(data.getData()));
                } catch (Exception e) {
                    Logger.error(e, "error after selected file");
                    Toast.makeText(this, "无法完成操作", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final LockScreenChecker checker = new LockScreenChecker(this);
        // The callback given here finishes the activity.
        checker.confirmCredentials((d, i) -> this.finish());
    }
}
