package cn.jalnevan.passport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

import cn.jalnevan.passport.ui.activities.LockActivity;

/**
 * The start run (README): the launcher entry as a user opens it, behind PassportApp's check in its
 * evaluation mode. First start: the lock screen hands over to the intro, where the master password
 * is set; the next start unlocks with it and opens the main screen. A picture of each screen goes
 * to target/screens (or -Dscreens.dir). Not a test of its own: run it with mvn -B test -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
    private static final String MASTER_PASSWORD = "correct horse";

    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        LockActivity lock = Robolectric.buildActivity(LockActivity.class, launcher).setup().get();
        save(lock, "1-lock-first-start");

        Intent introIntent = shadowOf(lock).getNextStartedActivity();
        Activity intro = Robolectric.buildActivity(IntroActivity.class, introIntent).setup().get();
        save(intro, "2-intro");
        while (intro.findViewById(R.id.pwSet) == null) {
            intro.findViewById(R.id.mi_button_next).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        ((TextInputLayout) intro.findViewById(R.id.pw0)).getEditText().setText(MASTER_PASSWORD);
        ((TextInputLayout) intro.findViewById(R.id.pw1)).getEditText().setText(MASTER_PASSWORD);
        intro.findViewById(R.id.pwSet).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        save(intro, "3-intro-password-set");

        LockActivity again = Robolectric.buildActivity(LockActivity.class, launcher).setup().get();
        save(again, "4-lock");
        if (again.pw == null) again.findViewById(R.id.tv_tip_change_verify_way).performClick();
        save(again, "5-lock-password");
        ((EditText) again.findViewById(R.id.et_pw)).setText(MASTER_PASSWORD);
        again.unlockWithPassword();
        Intent main = shadowOf(again).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> next = (Class<? extends Activity>) Class.forName(main.getComponent().getClassName());
        Activity passport = Robolectric.buildActivity(next, main).setup().get();
        save(passport, "6-main");
    }

    private static void save(Activity activity, String name) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView().getRootView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File(System.getProperty("screens.dir", "target/screens"));
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
