/*
 * Asks for external-storage write permission as soon as it starts, then either forwards to
 * ImportActivity with the file named by the launching intent's "path" extra or, when refused, does
 * nothing more; it finishes itself in both cases.
 */
package cn.jalnevan.passport.ui.activities.api;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.jalnevan.passport.base.activity.AbsActivity;

import java.io.File;

public class PeldefenActivity extends AbsActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            final Intent intent = new Intent(this, ImportActivity.class);
            // The launching intent must carry a "path" string; without it new File(null) throws
            // NullPointerException.
            intent.setData(Uri.fromFile(new File(getIntent().getStringExtra("path"))));
            startActivity(intent);
        }
        finish();
    }
}
