/*
 * Builds the first-run intro on the library's intro activity. A welcome slide comes first. A
 * LoginFragment slide follows only when no "password" preference is stored, and a SetupFragment
 * slide is always last. Skipping is disabled. A snackbar asking for a password appears when the
 * library blocks navigation at position 1.
 */
package cn.jalnevan.passport;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import com.google.android.material.snackbar.Snackbar;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import cn.jalnevan.passport.fragment.intro.LoginFragment;
import cn.jalnevan.passport.fragment.intro.SetupFragment;

import com.heinrichreimersoftware.materialintro.app.OnNavigationBlockedListener;
import com.heinrichreimersoftware.materialintro.slide.FragmentSlide;
import com.heinrichreimersoftware.materialintro.slide.SimpleSlide;

public class IntroActivity extends com.heinrichreimersoftware.materialintro.app.IntroActivity {

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setSkipEnabled(false);

        // With translucent status and navigation bars, slides draw behind both. Setting the
        // frame's second child to fit system windows pads that child clear of the bars.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

        ((FrameLayout) findViewById(R.id.mi_frame)).getChildAt(1).setFitsSystemWindows(true);

        addSlide(new SimpleSlide.Builder()
                .background(R.color.color_primary)
                .image(R.drawable.ic_launcher)
                .title(R.string.app_name)
                .description(R.string.welcome)
                .build());

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        String pw = sp.getString("password", null);
        // The slide count depends on this preference. With no stored password, position 1 is the
        // login slide. Otherwise it is the setup slide, and the blocked-navigation snackbar
        // appears there too.
        if (pw == null) {
            addSlide(new FragmentSlide.Builder()
                    .background(R.color.color_set_pw_bg)
                    .fragment(new LoginFragment())
                    .build());
        }

        addSlide(new FragmentSlide.Builder()
                .fragment(new SetupFragment())
                .background(R.color.color_accent)
                .build());

        addOnNavigationBlockedListener(new OnNavigationBlockedListener() {
            // Only position 1 produces a message; blocked navigation anywhere else stays silent.
            @Override public void onNavigationBlocked(int position, int direction) {
                View view = findViewById(android.R.id.content);
                if (position == 1) {
                    Snackbar.make(view, "请设置好您的密码", Snackbar.LENGTH_LONG).show();
                }
            }
        });
    }
}
