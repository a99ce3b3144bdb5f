/*
 * Guides first-time setup by sending the user to system settings screens. Each button opens one
 * settings page and shows a long toast telling the user where to enable Passport. The
 * accessibility button opens the accessibility list, and the default-assistant button opens the
 * application settings. The overlay button opens the draw-over-other-apps permission page. A
 * fingerprint warning block stays visible only when the device can use fingerprints but
 * FingerPrintUtil reports them unavailable.
 */
package cn.jalnevan.passport.fragment.intro;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import cn.jalnevan.passport.R;
import cn.jalnevan.passport.utils.FingerPrintUtil;

public class SetupFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_setup, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // 辅助功能
        view.findViewById(R.id.btn_config).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS);
                // Starts the settings activity before showing the toast, so the toast appears on
                // top of the opened settings page.
                startActivity(intent);
                // Uses the application context, so the toast stays valid while the user moves into
                // another app's settings screen.
                Toast.makeText(getActivity().getApplicationContext(),
                        "找到“Passport”并启用", Toast.LENGTH_LONG)
                        .show();
            }
        });

        // 默认辅助应用
        view.findViewById(R.id.btn_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_SETTINGS);
                startActivity(intent);
                Toast.makeText(getActivity().getApplicationContext(),
                        "在默认程序中的辅助应用找到“Passport”并启用", Toast.LENGTH_LONG)
                        .show();
            }
        });

        // 指纹识别
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || FingerPrintUtil.isAvailable())
            view.findViewById(R.id.ll_no_fingerprint).setVisibility(View.GONE);

        // 系统级悬浮窗
        view.findViewById(R.id.btn_config_overlay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This intent opens the system page where the app can be allowed to draw over
                // other apps.
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                startActivity(intent);
                Toast.makeText(getActivity().getApplicationContext(),
                        "在其中找到“Passport”并打开权限", Toast.LENGTH_LONG)
                        .show();
            }
        });
    }

}
