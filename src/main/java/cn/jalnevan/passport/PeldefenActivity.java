/*
 * Imports a database: it copies the file named by the "path" extra to a fixed file under external
 * storage, removing any earlier copy first, then shows the import dialog. When that dialog is
 * dismissed, the app restarts into verification and reports success. The catch handles only
 * IOException, which shows a failure message and leaves the activity open.
 */
package cn.jalnevan.passport;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.mcxiaoke.next.utils.c;

import java.io.File;
import java.io.IOException;

public class PeldefenActivity extends AppCompatActivity {

    public static final String ACTION_IMPORT_FROM_EXTERNAL_AND_DESTORY ="cn.jalnevan.passport.action.import_and_delete";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            String path = getIntent().getStringExtra("path");
            File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Passport/SYNCD BY PELDEFEN.db");
            if (file.exists())file.delete();
            // c.鍚煎晩 receives the source file first and the destination second.
            c.鍚煎晩(new File(path), file);
            SettingsActivity.showImportDialog(this, new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    ((MainApplication) getApplication()).restartToVerify();
                    Toast.makeText(PeldefenActivity.this, "导入成功", Toast.LENGTH_LONG).show();
                }
            });
        } catch (IOException e) {
            Toast.makeText(this, "无法导入数据库", Toast.LENGTH_LONG).show();
        }
    }
}
