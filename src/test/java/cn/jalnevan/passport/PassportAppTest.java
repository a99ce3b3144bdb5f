package cn.jalnevan.passport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.List;

import cn.jalnevan.passport.ui.activities.LockActivity;

@RunWith(RobolectricTestRunner.class)
public class PassportAppTest {

    @Test
    @LazyApplication(LazyApplication.LazyLoad.ON)
    public void aBuildWithoutTheOfficialSignatureIsRefused() {
        PassportApp.securityLevel = PassportApp.SecurityLevel.Force;
        assertThrows(IllegalAccessError.class, RuntimeEnvironment::getApplication);
    }

    @Test
    public void theLauncherOpensTheLockScreenWhichStartsTheIntroOnFirstStart() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
        assertEquals(1, found.size());
        assertEquals("cn.jalnevan.passport.VerifyActivityEntry", found.get(0).activityInfo.name);
        assertEquals(LockActivity.class.getName(), found.get(0).activityInfo.targetActivity);

        LockActivity lock = Robolectric.buildActivity(LockActivity.class, launcher).setup().get();
        assertEquals(IntroActivity.class.getName(), shadowOf(lock).getNextStartedActivity().getComponent().getClassName());
    }
}
