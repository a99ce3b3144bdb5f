/*
 * Takes the PeldefenBroadcast from the model extra, caches it in PeldefenService.lastBroadcast,
 * and passes it on the UI thread to the activity held by the runner.
 */
package cn.jalnevan.passport.receivers.local;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jalnevan.passport.data.model.PeldefenBroadcast;
import cn.jalnevan.passport.services.PeldefenService;
import cn.jalnevan.passport.ui.activities.PassportActivity;

public class PeldefenReceiver extends BroadcastReceiver {
    public PassportActivity.UiThreadRunner callback;
    public PeldefenReceiver(PassportActivity.UiThreadRunner callback) {
        this.callback = callback;
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        PeldefenBroadcast broadcast = (PeldefenBroadcast) intent.getSerializableExtra("model");
        // The cache is set on the receiving thread before the UI dispatch is queued.
        PeldefenService.lastBroadcast = broadcast;
        callback.runOnUi(() -> callback.activity.dispatchSyncBroadcast(broadcast));
    }
}
