/*
 * Reacts to a broadcast whose data URI host carries a code. A host equal to the stored secret_code
 * preference opens LockActivity, and host 6666 shows a toast confirming that such codes work on
 * this device.
 */
package cn.jalnevan.passport.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.Toast;

import cn.jalnevan.passport.ui.activities.LockActivity;

public class SecretCodeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getData().getHost().equals(PreferenceManager.getDefaultSharedPreferences(context).getString("secret_code", "impossible!"))) {
            Intent lockActivity = new Intent(context, LockActivity.class);
            // NEW_TASK is needed because a receiver's context is not an activity.
            lockActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(lockActivity);
        } else if (intent.getData().getHost().equals("6666")) {
            Toast.makeText(context, "暗码可用于此设备", Toast.LENGTH_LONG).show();
        }
    }
}
