/*
 * Setup page whose buttons each open a system settings screen and then show a long toast saying
 * which entry to enable there. The screens are accessibility settings, application settings and,
 * from API 23, the overlay-permission screen. The page also hides the ll_no_fingerprint row below
 * API 23 or when FingerprintHelper reports fingerprint as unavailable. It keeps no state: the
 * layout is inflated in onCreateView and every listener is wired in onViewCreated.
 */
package cn.jalnevan.fragment.intro;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import cn.jalnevan.passport.R;
import cn.jalnevan.utils.FingerprintHelper;

public class SetupFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_setup, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Accessibility settings come up as a general list, so the toast tells the user which
        // entry to find and enable.
        view.findViewById(R.id.btn_config).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
                Toast.makeText(getActivity().getApplicationContext(), "找到“Passport”并启用", Toast.LENGTH_LONG).show();
            }
        });
        // Default-app settings are reached through the application settings screen, and the toast
        // points to the assistant-app entry there.
        view.findViewById(R.id.btn_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(Settings.ACTION_APPLICATION_SETTINGS));
                Toast.makeText(getActivity().getApplicationContext(), "在默认程序中的辅助应用找到“Passport”并启用", Toast.LENGTH_LONG).show();
            }
        });
        // Either condition hides the row. Below API 23 it is hidden even if the helper would
        // report fingerprint as available.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || FingerprintHelper.isFingerprintUnavailable()) {
            view.findViewById(R.id.ll_no_fingerprint).setVisibility(View.GONE);
        }
        // Below API 23 (M) overlays are granted at install and no screen handles the overlay
        // permission action, so the button is disabled there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            view.findViewById(R.id.btn_config_overlay).setEnabled(false);
        }
        // The listener is attached on every API level, but a disabled button gets no clicks, so
        // the overlay intent is only started from API 23 on.
        view.findViewById(R.id.btn_config_overlay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION));
                Toast.makeText(getActivity().getApplicationContext(), "在其中找到“Passport”并打开权限", Toast.LENGTH_LONG).show();
            }
        });
    }
}
