/*
 * Makes the user confirm the device's screen lock before continuing. With a secure lock, it
 * launches the system credential screen from the held activity. Otherwise, it shows a
 * non-cancelable dialog whose single button runs the caller's listener.
 */
package app.passport.reset;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.DialogInterface;
import android.content.Intent;

import cn.jalnevan.passport.R;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public final class LockScreenChecker {
    public final Activity activity;
    public LockScreenChecker(Activity ctx) {
        activity = ctx;
    }

    public final void confirmCredentials(final DialogInterface.OnClickListener failureAct) {
        KeyguardManager km = activity.getSystemService(KeyguardManager.class);
        // isDeviceSecure is true only when a PIN, pattern, password or similar lock is set. The
        // two escaped strings are the confirmation screen's title and description.
        if (km != null && km.isDeviceSecure()) {
            Intent intent = km.createConfirmDeviceCredentialIntent("\u786e\u8ba4\u8eab\u4efd", "\u60a8\u5fc5\u987b\u786e\u8ba4\u8eab\u4efd\u540e\u624d\u80fd\u7ee7\u7eed");
            // The outcome returns to this activity's onActivityResult with request code 5.
            activity.startActivityForResult(intent, 5);
        } else {
            // No secure lock screen: tell the user and run failureAct when the dialog is dismissed
            MaterialAlertDialogBuilder dialog =
                    new MaterialAlertDialogBuilder(activity);
            dialog.setMessage("\u65e0\u6cd5\u7ee7\u7eed\uff0c\u56e0\u4e3a\u8bbe\u5907\u4e0d\u652f\u6301\u6216\u6ca1\u6709\u8bbe\u7f6e\u5c4f\u5e55\u9501\u5b9a\u3002")
                    .setPositiveButton(R.string.done, failureAct)
                    .setCancelable(false)
                    .show();
        }
    }
}
