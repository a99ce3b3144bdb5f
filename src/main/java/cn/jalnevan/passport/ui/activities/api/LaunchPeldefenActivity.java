/*
 * Opens the main activity of the cn.jalnevan.peldefen package by its explicit component name. When
 * that activity returns under request code 90, it starts PeldefenService with the key from
 * PassportApp.getKey as an extra, then finishes.
 */
package cn.jalnevan.passport.ui.activities.api;

import android.content.Intent;
import android.os.Bundle;

import cn.jalnevan.passport.PassportApp;
import cn.jalnevan.passport.base.activity.AbsActivity;
import cn.jalnevan.passport.services.PeldefenService;

public class LaunchPeldefenActivity extends AbsActivity {
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent();
        intent.setClassName("cn.jalnevan.peldefen", "cn.jalnevan.peldefen.activities.MainActivity");
        startActivityForResult(intent, 90);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is not checked, so the service starts whether the launched activity
        // completed or was cancelled.
        if (requestCode == 90) {
            Intent service = new Intent(this, PeldefenService.class);
            service.putExtra("cn.peldefen.extra_password", PassportApp.getKey());
            startService(service);
            finish();
        }
    }
}
