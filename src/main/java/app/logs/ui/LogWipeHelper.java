/*
 * Deletes the app's log file once the user passes a fingerprint dialog. It then reports the
 * outcome and updates the given settings preference.
 */
package app.logs.ui;

import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;

import cn.jalnevan.passport.R;

import com.google.android.material.snackbar.Snackbar;

import app.passport.reset.FingerprintAuthDialog;
import app.passport.core.util.AppLogger;

public class LogWipeHelper {
    public static void wipeLogs(final FragmentActivity activity, final Preference preference) {
        // Nothing happens until onSuccess, so cancelling leaves both the log file and the
        // preference untouched.
        new FingerprintAuthDialog(activity, new FingerprintAuthDialog.AuthCallback() {
            @Override
            public void onSuccess() {
                // If delete returns false, a toast reports the failure and the preference keeps
                // its summary and enabled state.
                if (!AppLogger.logFile().delete()) {
                    Toast.makeText(activity, R.string.error_while_wiping, Toast.LENGTH_LONG).show();
                    return;
                }
                Snackbar
                        .make(
                                activity.findViewById(android.R.id.content),
                                R.string.log_has_been_wiped,
                                Snackbar.LENGTH_LONG
                        )
                        .show();
                // preference may be null. When present, it is marked as having no logs and then
                // disabled.
                if (preference != null) {
                    preference.setSummary(R.string.no_logs);
                }
                if (preference != null) {
                    preference.setEnabled(false);
                }
            }

            @Override
            public void onCancel() {
            }
        }).show();
    }
}
